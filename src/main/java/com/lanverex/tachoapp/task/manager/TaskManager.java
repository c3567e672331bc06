/*
 * Runs tasks one at a time for each numbered queue, and retries failed ones with a growing delay.
 * submit routes a task to a QueueRunner that is created on first use for its queue id. The runner
 * schedules itself on the executor that ExecutorSelector picks, peeks the head task and starts it.
 * When the task's result arrives, the runner either drops the task or leaves it in place and
 * schedules a retry. Before each start, listeners keyed by task class are notified on the
 * manager's own executor, and both maps are guarded by synchronizing on themselves.
 */
package com.lanverex.tachoapp.task.manager;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.task.common.Task;
import com.lanverex.tachoapp.task.common.TaskError;
import com.lanverex.tachoapp.task.common.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

public class TaskManager {
  private static final Logger logger = ServiceLocator.logger();

  /**
   * Base retry delay in seconds; NEXT_CALL_FACTOR is how many tries share one delay step before
   * the delay grows by another NEXT_CALL_DELAY.
   */
  public static final int NEXT_CALL_DELAY = 15;
  public static final int NEXT_CALL_FACTOR = 10;

  protected final ScheduledExecutorService executor;
  protected final ExecutorSelector executorSelector;

  protected final Map<Integer, QueueRunner> queueRunners = new HashMap<>();
  /**
   * Keyed by the exact task class: onTaskBeforeStart looks up task.getClass(), so a listener
   * registered for a superclass or an interface is not called.
   */
  protected final Map<Class, List<Listener>> taskListeners = new HashMap<>();

  public TaskManager(ScheduledExecutorService executor, ExecutorSelector executorSelector) {
    this.executor = executor;
    this.executorSelector = executorSelector;
  }

  public void submit(Task task) {
    submit(task, task.getQueueId());
  }

  protected void submit(Task task, int queueId) {
    getQueueRunner(queueId).submit(task);
    logger.debug("Task [{}] added to queue {}", task.getClass().getSimpleName(), queueId);
  }

  /**
   * Ids that have no runner yet are skipped rather than created.
   */
  public void clearQueues(int... queueIds) {
    synchronized (queueRunners) {
      for (int queueId : queueIds) {
        QueueRunner runner = queueRunners.get(queueId);
        if (runner != null) {
          runner.clearQueue();
        }
      }
    }
  }

  /**
   * A null array makes ArrayUtils.contains return false for every key, so all queues are cleared;
   * only runners that already exist are touched.
   */
  public void clearAllQueuesExcept(int[] queueIds) {
    synchronized (queueRunners) {
      for (Map.Entry<Integer, QueueRunner> entry : queueRunners.entrySet()) {
        if (!ArrayUtils.contains(queueIds, entry.getKey())) {
          entry.getValue().clearQueue();
        }
      }
    }
  }

  public void addTaskListener(Class clazz, Listener l) {
    synchronized (taskListeners) {
      List<Listener> listeners = taskListeners.get(clazz);
      if (listeners == null) {
        listeners = new ArrayList<>();
        taskListeners.put(clazz, listeners);
      }
      listeners.add(l);
    }
  }

  public void removeTaskListener(Class clazz, Listener l) {
    synchronized (taskListeners) {
      List<Listener> listeners = taskListeners.get(clazz);
      if (listeners != null) {
        listeners.remove(l);
      }
    }
  }

  protected void onTaskBeforeStart(final Task task) {
    // The notification is queued rather than awaited, so listeners may run after task.begin() has
    // already been called.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Listeners run while holding the taskListeners lock, so add and remove calls from other
        // threads wait; a listener must not change the list for its own class from here, because
        // that list is being iterated.
        synchronized (taskListeners) {
          List<Listener> listeners = taskListeners.get(task.getClass());
          if (listeners != null) {
            for (Listener l : listeners) {
              l.onBeforeStart(task);
            }
          }
        }
      }
    });
  }

  /**
   * Creates and registers the runner on first use; holding the lock makes two threads that ask for
   * the same id share one runner.
   */
  protected QueueRunner getQueueRunner(Integer queueId) {
    synchronized (queueRunners) {
      QueueRunner runner = queueRunners.get(queueId);
      if (runner == null) {
        runner = new QueueRunner(queueId);
        queueRunners.put(queueId, runner);
      }
      return runner;
    }
  }

  protected class QueueRunner implements Runnable {
    private final Queue<Task> queue = new LinkedList<>();

    private int queueId;
    private String logPrefix;

    private volatile Task task;
    /**
     * Counts the starts of the current head task since it last left the queue or the queue was
     * cleared; this count drives the retry delay.
     */
    private long tries = 0;
    /**
     * Set by submit so an empty-queue run schedules one more pass instead of stopping.
     */
    private volatile boolean runAgain = false;
    private volatile boolean isRunning = false;

    public QueueRunner(int queueId) {
      this.queueId = queueId;
      this.logPrefix = String.format("Queue [%s]: ", queueId);
    }

    public boolean isRunning() {
      return isRunning;
    }

    public Task getTask() {
      return task;
    }

    public void clearQueue() {
      synchronized (queue) {
        queue.clear();
      }
      tries = 0;
    }

    @Override
    public void run() {
      runAgain = false;
      logger.debug(formatMessage("running."));
      try {
        // The queue lock makes finding the queue empty and stopping one step with submit's offer
        // and check, so a task offered meanwhile is either found here or schedules its own pass.
        synchronized (queue) {
          // peek, not poll: the task stays at the head until its result says it is done, which is
          // what lets a failed task be retried.
          task = queue.peek();
          if (task == null) {
            logger.debug(formatMessage("no tasks found."));
            if (!runAgain) {
              logger.debug(formatMessage("done."));
              isRunning = false;
            } else {
              scheduleNextRun();
            }
            return;
          }
        }

        final String taskTag = formatTaskInfo(task);
        // A retried task still holds the listener added on its first run; another one would
        // schedule a second retry each time, and a task that has a result calls it at once.
        if (!task.isTerminated()) task.addListener(new Task.AbstractListener() {
          @Override
          public void onStart() {
            logger.debug(formatMessage("task [%s] started.", taskTag));
            tries++;
          }

          @Override
          public void onResult(TaskResult taskResult) {
            logger.debug(formatMessage("task [%s] completed with result %s.", taskTag, taskResult));

            // A success or a fatal error leaves the delay at 0, which removes the task and resets
            // the count; a non-fatal error leaves the task at the head and retries it after the
            // computed delay.
            long delay = 0L;
            if (taskResult.isFailure()) {
              TaskError taskError = taskResult.getError();
              if (!taskError.isFatal()) {
                delay = calculateNextCallDelay(tries);
              }
            }

            if (delay == 0L) {
              synchronized (queue) {
                queue.poll();
              }
              tries = 0;
            }

            // Every result reschedules the runner, so the queue keeps going until run finds it
            // empty.
            scheduleNextRun(delay);
          }
        });

        onTaskBeforeStart(task);

        task.begin();
      } catch (Exception e) {
        logger.error(formatMessage("unexpected error."), e);
        // After a thrown exception the head task stays queued and is tried again in
        // NEXT_CALL_DELAY seconds.
        scheduleNextRun(NEXT_CALL_DELAY);
      }
    }

    public void submit(Task task) {
      // Under the queue lock, so two submits at once schedule one pass, not two.
      synchronized (queue) {
        queue.offer(task);
        runAgain = true;
        if (!isRunning) {
          scheduleNextRun();
        }
      }
    }

    protected void scheduleNextRun() {
      scheduleNextRun(0L);
    }

    protected void scheduleNextRun(long delay) {
      // Marked running before scheduling; submit checks it under the queue lock, so concurrent
      // submits do not schedule duplicate passes.
      isRunning = true;
      logger.debug(formatMessage("scheduling to run in [%s] seconds.", delay));
      // Each pass handles one task and then reschedules itself on the executor chosen for this
      // queue id, instead of looping.
      executorSelector.selectForTaskQueue(queueId).schedule(this, delay, TimeUnit.SECONDS);
    }

    /**
     * Grows in steps of NEXT_CALL_DELAY every NEXT_CALL_FACTOR tries, using integer division: 1
     * try gives (0+1)*15 = 15 s, 10 tries give (1+1)*15 = 30 s, and 25 tries give (2+1)*15 = 45 s.
     */
    protected long calculateNextCallDelay(long tries) {
      return (tries / NEXT_CALL_FACTOR + 1) * NEXT_CALL_DELAY;
    }

    protected String formatTaskInfo(Task task) {
      return task.getClass().getSimpleName();
    }

    protected String formatMessage(String format, Object... args) {
      return logPrefix + String.format(format, args);
    }
  }

  public interface Listener {
    void onBeforeStart(Task task);
  }

  /**
   * Empty implementation, so subclasses override only what they need.
   */
  public static abstract class AbstractListener implements Listener {
    @Override
    public void onBeforeStart(Task task) {
    }
  }
}
