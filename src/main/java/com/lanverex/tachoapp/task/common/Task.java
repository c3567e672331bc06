package com.lanverex.tachoapp.task.common;

/**
 * Cross-thread abstract operation performing transaction communicating back to external listeners.
 * Should be used for: UI client operations
 * Data and state modifications in tcpConnection execution context should be carefully synchronized.
 */
public interface Task {
    void begin();

    /**
     * The client is notified of task events on the same executionContext
     */
    void addListener(Listener listener);

    void removeListener(Listener listener);

    int getQueueId();

    boolean isTerminated();

    /**
     * Lets a task change its final result, for example its error type, before it is stored and
     * sent to listeners.
     */
    public interface ResultModifier {
        TaskResult modify(TaskResult result);
    }

    public static interface Listener {
        void onStart();

        void onProgress(long currentValue, long maxValue);

        void onResult(TaskResult taskResult);
    }

    /**
     * Empty defaults, so a listener overrides only the callbacks it needs.
     */
    public abstract static class AbstractListener implements Listener {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long currentValue, long maxValue) {
        }

        @Override
        public void onResult(TaskResult taskResult) {
        }
    }
}
