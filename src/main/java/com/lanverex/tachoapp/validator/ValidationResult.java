/*
 * Carries a validator's outcome as an error code, where null means success, and an optional list
 * of field names tied to that code.
 */
package com.lanverex.tachoapp.validator;

import java.util.Collections;
import java.util.List;

public class ValidationResult {

    private final String code;
    private final List<String> extras;

    public ValidationResult(String code, List<String> extras) {
        this.code = code;
        this.extras = extras;
    }

    public ValidationResult(String code) {
        this(code, null);
    }

    public ValidationResult() {
        this(null);
    }

    public String getCode() {
        return code;
    }

    /**
     * Never returns null, so callers can iterate without checking hasExtras first.
     */
    public List<String> getExtras() {
        return extras == null ? Collections.emptyList() : extras;
    }

    public boolean isSuccess() {
        return code == null;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean hasExtras() {
        return extras != null && !extras.isEmpty();
    }
}
