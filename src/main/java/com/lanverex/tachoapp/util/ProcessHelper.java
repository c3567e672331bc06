package com.lanverex.tachoapp.util;

import com.lanverex.tachoapp.ServiceLocator;

/**
 * Helper methods for running/controlling processes.
 */
public class ProcessHelper {

	/**
	 * Exit the JVM immediately.
	 * @param exitCode exit code
	 */
	public static void exit(int exitCode) {
		System.exit(exitCode);
	}

	/**
	 * If we're running on Microsoft Windows, {@link #exit(int)} will be invoked with given exit code.
	 * @param exitCode exit code
	 */
	public static void exitOnWindows(int exitCode) {
		// Exits on Windows only; on other systems the call returns and the caller continues.
		if (ServiceLocator.environment().isWindowsOs()) {
			exit(exitCode);
		}
	}

	/**
	 * Pause current thread.
	 * @param millis thread sleep time
	 */
	public void sleep(long millis) {
		try {
			// An interrupt ends the sleep early and clears the thread's interrupted status, which
			// is not restored.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// interruption is ignored
		}
	}

	/**
	 * Pause current thread.
	 * @param seconds thread sleep time
	 */
	public void sleepSeconds(long seconds) {
		// The product overflows for seconds above about 9.2e15; for 3 it gives 3000 ms.
		sleep(seconds * 1000);
	}

	/**
	 * Create a new thread with optional name.
	 * @param target thread's runnable
	 * @param name thread's name
	 * @return instance of {@link Thread}
	 */
	public Thread createThread(Runnable target, String name) {
		// Thread rejects a null name, so without one the thread keeps its default name.
		return name == null ? new Thread(target) : new Thread(target, name);
	}

	/**
	 * Create a new thread.
	 * @param target thread's runnable
	 * @return instance of {@link Thread}
	 */
	public Thread createThread(Runnable target) {
		return createThread(target, null);
	}

	/**
	 * Create, run and return a new thread.
	 * @param target thread's runnable
	 * @param name thread's name
	 * @return instance of {@link Thread}
	 */
	public Thread runInThread(Runnable target, String name) {
		Thread t = createThread(target, name);
		t.start();
		return t;
	}

	/**
	 * Create, run and return a new thread.
	 * @param target thread's runnable
	 * @return instance of {@link Thread}
	 */
	public Thread runInThread(Runnable target) {
		return runInThread(target, null);
	}

	/**
	 * Run a command in a new process and wait for it to finish.
	 * @param command command to run
	 * @return exit code of the process
	 * @throws Exception if the process can't be started or waiting is interrupted
	 */
	public int executeCommand(String... command) throws Exception {
		// Blocks until the process exits. Its output is discarded, so it cannot fill a pipe and
		// stall.
		return new ProcessBuilder().command(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

}
