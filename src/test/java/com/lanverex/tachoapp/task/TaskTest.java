/*
 * Exercises the task framework without the UI: GenericRequestResponseTask against a real
 * ServerConnection and ServerPeer, a timeout, the FatalModifier, TaskManager retries, and a
 * listener added while a task finishes. Tests share one four-thread executor through an
 * ExecutorSelector, and begin catches a task's result in a future.
 */
package com.lanverex.tachoapp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanverex.tacho.auth.protocol.schema.client.InfoRequest;
import com.lanverex.tachoapp.Fx;
import com.lanverex.tachoapp.ServerPeer;
import com.lanverex.tachoapp.io.ServerConnection;
import com.lanverex.tachoapp.io.checksum.Crc16KermitChecksumCalculatorFactory;
import com.lanverex.tachoapp.io.codec.ProtobufPacketCodec;
import com.lanverex.tachoapp.io.codec.RawPacketCodec;
import com.lanverex.tachoapp.io.packet.BasePacket;
import com.lanverex.tachoapp.io.packet.Packet;
import com.lanverex.tachoapp.io.source.SocketSourceFactory;
import com.lanverex.tachoapp.task.common.BaseTask;
import com.lanverex.tachoapp.task.common.Task;
import com.lanverex.tachoapp.task.common.TaskError;
import com.lanverex.tachoapp.task.common.TaskResult;
import com.lanverex.tachoapp.task.manager.ExecutorSelector;
import com.lanverex.tachoapp.task.manager.TaskManager;
import com.lanverex.tachoapp.task.modifier.FatalModifier;
import com.lanverex.tachoapp.task.modifier.NoopModifier;
import com.lanverex.tachoapp.util.CountDownLatchFactory;
import com.squareup.wire.Wire;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The task rules the server jobs rest on: generic responses mapped to results, the timeout, the
 * fatal modifier, and the task manager retrying a recoverable failure but dropping a fatal one.
 */
public class TaskTest {

	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
	private final ExecutorSelector selector = new ExecutorSelector(executor);

	/**
	 * The listener is added before begin, so a task that finishes at once cannot finish unseen;
	 * only the first result completes the future.
	 */
	private static CompletableFuture<TaskResult> begin(Task task) {
		CompletableFuture<TaskResult> result = new CompletableFuture<>();
		task.addListener(new Task.AbstractListener() {
			@Override
			public void onResult(TaskResult taskResult) {
				result.complete(taskResult);
			}
		});
		task.begin();
		return result;
	}

	@Test
	public void genericResponsesAreMappedToResults() throws Exception {
		try (ServerPeer peer = new ServerPeer()) {
			// A connection of its own on a socket to the peer, with a separate one-thread
			// scheduler, keeps this test off the program's shared connection.
			ServerConnection connection = new ServerConnection(new SocketSourceFactory("localhost", peer.port()), executor,
					new ScheduledThreadPoolExecutor(1), new CountDownLatchFactory(),
					new RawPacketCodec(new Crc16KermitChecksumCalculatorFactory()), new ProtobufPacketCodec(new Wire()));
			connection.start();
			Fx.waitFor(connection::isAvailable, "the link");
			Packet request = Packet.clientInfoRequest(new InfoRequest("user", "secret"));

			CompletableFuture<TaskResult> ok = begin(new GenericRequestResponseTask(selector, new NoopModifier(), connection, request));
			peer.next(BasePacket.CLIENT_INFO_REQUEST);
			// A response for another packet id comes first and must be ignored; only the one
			// naming CLIENT_INFO_REQUEST ends the task, with success.
			peer.send(Packet.genericResponseError(BasePacket.AUTH_ID, 7));
			peer.send(Packet.genericResponseOk(BasePacket.CLIENT_INFO_REQUEST));
			assertTrue(ok.get(10, TimeUnit.SECONDS).isSuccess());

			CompletableFuture<TaskResult> refused = begin(new GenericRequestResponseTask(selector, new NoopModifier(), connection, request));
			peer.next(BasePacket.CLIENT_INFO_REQUEST);
			peer.send(Packet.genericResponseError(BasePacket.CLIENT_INFO_REQUEST, 5));
			TaskError error = refused.get(10, TimeUnit.SECONDS).getError();
			// Under NoopModifier an error answer becomes a recoverable TaskError keeping the
			// server's code 5.
			assertTrue(error.isRecoverable());
			assertEquals(5, error.getCode());

			CompletableFuture<TaskResult> fatal = begin(new GenericRequestResponseTask(selector, new FatalModifier(), connection, request));
			peer.next(BasePacket.CLIENT_INFO_REQUEST);
			peer.send(Packet.genericResponseError(BasePacket.CLIENT_INFO_REQUEST, 5));
			error = fatal.get(10, TimeUnit.SECONDS).getError();
			// FatalModifier turns the same answer into a fatal error, still with code 5.
			assertTrue(error.isFatal());
			assertEquals(5, error.getCode());
		}
	}

	@Test
	public void unansweredTaskTimesOut() throws Exception {
		TaskResult result = begin(new BaseTask(selector, new NoopModifier()) {
			@Override
			protected void doExecute() {
				// Registers a timeout and never answers, so the timeout alone ends the task, with
				// a recoverable error whose message is Timeout.
				registerDefaultTimeout(1);
			}

			@Override
			public int getQueueId() {
				return 3;
			}
		}).get(10, TimeUnit.SECONDS);
		assertTrue(result.getError().isRecoverable());
		assertEquals("Timeout.", result.getError().getMessage());
	}

	@Test
	public void managerRetriesRecoverableFailuresAndDropsFatalOnes() throws Exception {
		// runs every retry at once instead of after its delay
		ScheduledThreadPoolExecutor noDelay = new ScheduledThreadPoolExecutor(2) {
			@Override
			public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
				// Every schedule call runs at once, so the manager's retry delays do not slow the
				// test.
				return super.schedule(command, 0, unit);
			}
		};
		TaskManager manager = new TaskManager(noDelay, new ExecutorSelector(noDelay));
		// The fatal task would fail 99 times; flaky fails twice with a recoverable error and
		// succeeds on attempt 3.
		CountingTask fatal = new CountingTask(new ExecutorSelector(noDelay), TaskError.fatal(), 99);
		CountingTask flaky = new CountingTask(new ExecutorSelector(noDelay), TaskError.recoverable(), 2);
		CompletableFuture<TaskResult> done = new CompletableFuture<>();
		flaky.addListener(new Task.AbstractListener() {
			@Override
			public void onResult(TaskResult taskResult) {
				// Only a success completes done; failed attempts are ignored here.
				if (taskResult.isSuccess()) {
					done.complete(taskResult);
				}
			}
		});
		manager.submit(fatal);
		manager.submit(flaky);

		done.get(10, TimeUnit.SECONDS);
		// The fatal failure is not retried, the recoverable one is retried until attempt 3
		// succeeds, and fatal's stored result stays a failure.
		assertEquals(1, fatal.attempts.get());
		assertEquals(3, flaky.attempts.get());
		assertFalse(fatal.result().isSuccess());
	}

	@Test
	public void listenerAddedAsTheTaskFinishesGetsTheResult() throws Exception {
		CountingTask task = new CountingTask(selector, TaskError.recoverable(), 0);
		CompletableFuture<TaskResult> got = new CompletableFuture<>();
		// The adder must block on the listeners monitor held by the test, so the task finishes
		// before the add completes.
		Thread adder = new Thread(() -> task.addListener(new Task.AbstractListener() {
			@Override
			public void onResult(TaskResult taskResult) {
				got.complete(taskResult);
			}
		}));
		// the task finishes while the add is under way
		synchronized (task.listenerLock()) {
			adder.start();
			Fx.waitFor(() -> adder.getState() == Thread.State.BLOCKED, "the add to wait for the lock");
			// The task succeeds on this thread while the adder still waits for the lock.
			task.doExecute();
		}
		// A listener added after the result is set must still receive it.
		assertTrue(got.get(10, TimeUnit.SECONDS).isSuccess());
	}

	/** Fails with the given error until its attempt number reaches failures + 1. */
	private static class CountingTask extends BaseTask {
		/**
		 * Counts every doExecute call, retries included; the tests read it after the run.
		 */
		final AtomicInteger attempts = new AtomicInteger();
		private final TaskError error;
		private final int failures;

		CountingTask(ExecutorSelector selector, TaskError error, int failures) {
			super(selector, new NoopModifier());
			this.error = error;
			this.failures = failures;
		}

		@Override
		protected void doExecute() {
			// Attempts 1 to failures fail with the given error, later ones succeed, so failures 0
			// succeeds at once and failures 2 on attempt 3.
			if (attempts.incrementAndGet() <= failures) {
				onFailure(error);
			} else {
				onResult(TaskResult.success());
			}
		}

		/**
		 * taskResult and listeners are BaseTask fields; exposing them lets the tests read the
		 * final result and lock the listener collection.
		 */
		TaskResult result() {
			return taskResult;
		}

		Object listenerLock() {
			return listeners;
		}

		@Override
		public int getQueueId() {
			return 3;
		}
	}
}
