/*
 * Validates settings by stopping at the first blank entry, then requiring ServerPort to parse as
 * an integer above 1.
 */
package com.lanverex.tachoapp.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SettingsValidator implements Validator<Map<String, String>> {

    @Override
    public ValidationResult validate(Map<String, String> values) {
        String error = null;
        List<String> invalidFields = new ArrayList<>();

        // required
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (StringUtils.isBlank(entry.getValue())) {
                // Key ServerPort with value " " gives errorServerPortIsEmpty.
                error = String.format("error%sIsEmpty", entry.getKey());
                invalidFields.add(entry.getKey());
                break;
            }
        }

        // invalid
        try {
            // A missing key or text such as "abc" makes parseInt throw, so both land in the catch;
            // "1" fails, "2" passes.
            if (error == null && Integer.parseInt(values.get("ServerPort")) <= 1) throw new Exception();
        } catch (Exception e) {
            error = "errorServerPortIsInvalid";
            invalidFields.add("ServerPort");
        }

        return new ValidationResult(error, invalidFields);
    }
}
