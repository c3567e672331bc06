/*
 * Single-method contract that checks a value and reports the outcome.
 */
package com.lanverex.tachoapp.validator;

public interface Validator<T> {

    ValidationResult validate(T value);
}
