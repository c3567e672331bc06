/*
 * Outcome of a task: a success carries an optional value, and a failure carries a TaskError and no
 * value. Instances are built only through the static factories and are not changed afterwards.
 */
package com.lanverex.tachoapp.task.common;

public class TaskResult {
    private Object value;
    private TaskError taskError;

    private TaskResult(Object value, TaskError taskError) {
        this.value = value;
        this.taskError = taskError;
    }

    /**
     * @return null if error or no value is present
     */
    public Object getValue() {
        return value;
    }

    /**
     * Success depends only on the error being absent, so success() with a null value still counts
     * as a success.
     */
    public boolean isSuccess() {
        return taskError == null;
    }


    /**
     * @return null if not error
     */
    public TaskError getError() {
        return taskError;
    }

    public boolean isFailure() {
        return !isSuccess();
    }


    @Override
    public String toString() {
        // A failure is printed through TaskError.toString, which shows its type and message.
        if (isSuccess()) return "[Success]";
        else return taskError.toString();
    }

    public static TaskResult success() {
        return new TaskResult(null, null);
    }

    public static TaskResult success(Object value) {
        return new TaskResult(value, null);
    }

    public static TaskResult failure(TaskError taskError) {
        return new TaskResult(null, taskError);
    }

    public static TaskResult fatalFailure(int code, String message) {
        return new TaskResult(null, TaskError.fatal(code, message));
    }

    public static TaskResult recoverableFailure(int code, String message) {
        return new TaskResult(null, TaskError.recoverable(code, message));
    }

    /**
     * Failures without a code get the default code Errors.UNSPECIFIED from TaskError.
     */
    public static TaskResult recoverableFailure(String message) {
        return new TaskResult(null, TaskError.recoverable(message));
    }
}
