/*
 * Lifecycle shared by all tasks. begin picks an executor by queue id and runs onStart then
 * doExecute on it. A subclass reports its outcome through onResult or onFailure: the first result
 * wins, passes through the ResultModifier, cancels the timeout and is posted to listeners as a job
 * on the same executor. The timeout is scheduled on that executor too and fails the task
 * recoverably unless a result cancels it first. Three separate monitors guard the listener list,
 * the result and the timeout future.
 */
package com.lanverex.tachoapp.task.common;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.task.manager.ExecutorSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public abstract class BaseTask implements Task {
    protected static final Logger logger = ServiceLocator.logger();

    public static final long TIMEOUT_SECONDS = 30;
    /**
     * Volatile so isTerminated sees a result set on another thread; null means still running.
     */
    protected volatile TaskResult taskResult;
    protected final ExecutorSelector executorSelector;
    protected final ResultModifier resultModifier;
    /**
     * Assigned only in begin, so onStart, onProgress, onResult and the timeout methods need begin
     * to have run first.
     */
    protected ScheduledExecutorService executor;
    protected final List<Listener> listeners = new ArrayList<>();
    protected Future<?> timeoutFuture;
    protected final Object lockTimeoutFuture = new Object();
    protected final Object lockState = new Object();

    public BaseTask(ExecutorSelector executorSelector, ResultModifier resultModifier) {
        this.executorSelector = executorSelector;
        this.resultModifier = resultModifier;
    }

    public void begin() {
        // Clearing the result lets a finished instance be begun again and accept a new result.
        taskResult = null;
        executor = executorSelector.selectForTaskQueue(getQueueId());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                onStart();
                doExecute();
            }
        });
    }

    @Override
    public boolean isTerminated() {
        return taskResult != null;
    }

    public void addListener(Listener listener) {
        // A listener added after the task has finished is called at once on the caller's thread,
        // not on the executor. The check and the add hold the lock that onResult takes to post the
        // result, so a task finishing in between cannot miss the new listener.
        //noinspection ConstantConditions
        synchronized (listeners) {
            if (taskResult != null) {
                listener.onResult(taskResult);
            } else {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(Listener listener) {
        //noinspection ConstantConditions
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void onFailure(TaskError taskError) {
        onResult(TaskResult.failure(taskError));
    }

    /**
     * Notifications are posted as separate executor jobs rather than called directly; when there
     * are no listeners, nothing is scheduled.
     */
    protected void onStart() {
        //noinspection ConstantConditions
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (Listener listener : listeners) {
                                listener.onStart();
                            }
                        }
                    }
                });
            }
        }
    }

    protected void onProgress(final long currentValue, final long maxValue) {
        //noinspection ConstantConditions
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (Listener listener : listeners) {
                                listener.onProgress(currentValue, maxValue);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The check and the set share lockState, so when a response and the timeout race, only the
     * first reaches listeners and the second returns here.
     */
    protected void onResult(TaskResult taskResult) {
        synchronized (lockState) {
            if (this.taskResult != null) return;
            // Listeners and isTerminated see the modified result, not the one passed in.
            this.taskResult = resultModifier.modify(taskResult);
        }
        // Stops a pending timeout job; if that job had already started, its failure is discarded
        // by the check above.
        cancelTimeout();
        //noinspection ConstantConditions
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (Listener listener : listeners) {
                                listener.onResult(BaseTask.this.taskResult);
                            }
                        }
                    }
                });
            }
        }
    }

    protected void cancelTimeout() {
        synchronized (lockTimeoutFuture) {
            if (timeoutFuture != null) {
                timeoutFuture.cancel(false);
                timeoutFuture = null;
            }
        }
    }

    protected void registerDefaultTimeout() {
        registerDefaultTimeout(TIMEOUT_SECONDS);
    }

    /**
     * Cancelling first keeps at most one timeout pending; when it expires, the task fails with a
     * recoverable "Timeout." error.
     */
    protected void registerDefaultTimeout(long timeoutInSeconds) {
        cancelTimeout();
        synchronized (lockTimeoutFuture) {
            timeoutFuture = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    onFailure(TaskError.recoverable("Timeout."));
                }
            }, timeoutInSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Only FatalError becomes a fatal error; any other exception is recoverable, and its message
     * becomes the error message.
     */
    protected void handleGenericException(Exception e) {
        logger.error("Error. handle generic.", e);
        onFailure(e instanceof FatalError ? TaskError.fatal(e.getMessage()) : TaskError.recoverable(e.getMessage()));
    }

    /**
     * This method is called after begin() and executionListener(s) are notified about the task start.
     * Time taking or blocking IO operations should be performed here.
     */
    protected abstract void doExecute();


    /**
     * Thrown from task code to mark an error as fatal when handleGenericException maps it.
     */
    protected static class FatalError extends Exception {
        public FatalError() {
        }

        public FatalError(String detailMessage) {
            super(detailMessage);
        }

        public FatalError(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public FatalError(Throwable throwable) {
            super(throwable);
        }
    }
}
