/*
 * Immutable description of a failure: whether it is fatal or recoverable, a numeric code and a
 * message. A null message is stored as "[empty]", and constructors without a code use
 * Errors.UNSPECIFIED. The static fatal and recoverable factories only fill in these defaults.
 */
package com.lanverex.tachoapp.task.common;

import com.lanverex.tachoapp.io.Errors;

public class TaskError {
    protected final Type type;
    protected final int code;
    protected final String message;

    public TaskError(Type type, int code, String message) {
        this.type = type;
        this.code = code;
        // Replacing null keeps getMessage and toString free of a literal null.
        this.message = message != null ? message : "[empty]";
    }

    public TaskError(Type type, int code) {
        this(type, code, null);
    }

    public TaskError(Type type, String message) {
        // UNSPECIFIED is the default code when none is given.
        this(type, Errors.UNSPECIFIED, message);
    }

    public TaskError(Type type) {
        this(type, Errors.UNSPECIFIED);
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public boolean isFatal() {
        return type == Type.FATAL;
    }

    public boolean isRecoverable() {
        return type == Type.RECOVERABLE;
    }

    @Override
    public String toString() {
        // Omits the code, e.g. a timeout prints as "[Recoverable Error: Timeout.]".
        return String.format("[%s Error: %s]", isFatal() ? "Fatal" : "Recoverable", message);
    }

    public static TaskError fatal(int code, String message) {
        return new TaskError(Type.FATAL, code, message);
    }

    public static TaskError fatal(String message) {
        return new TaskError(Type.FATAL, message);
    }

    public static TaskError fatal(int code) {
        return fatal(code, null);
    }

    /**
     * fatal(null) resolves to the String overload, giving code UNSPECIFIED and message "[empty]".
     */
    public static TaskError fatal() {
        return fatal(null);
    }

    public static TaskError recoverable(int code, String message) {
        return new TaskError(Type.RECOVERABLE, code, message);
    }

    public static TaskError recoverable(String message) {
        return new TaskError(Type.RECOVERABLE, message);
    }

    public static TaskError recoverable() {
        return recoverable(null);
    }

    public static TaskError recoverable(int code) {
        return recoverable(code, null);
    }

    public enum Type {
        RECOVERABLE,
        FATAL
    }
}
