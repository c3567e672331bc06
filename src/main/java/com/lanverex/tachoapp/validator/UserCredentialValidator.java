/*
 * Checks new-client credentials: username and password must both be non-blank, and the username
 * must not already belong to a client. Blank fields suppress the lookup. An exception from the
 * data source is logged and turned into a generic error code rather than thrown to the caller.
 */
package com.lanverex.tachoapp.validator;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.datasource.ClientDataSource;
import com.lanverex.tachoapp.util.Credentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class UserCredentialValidator implements Validator<Credentials> {

    private static final Logger logger = ServiceLocator.logger();

    private final ClientDataSource dataSource;

    public UserCredentialValidator(ClientDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public ValidationResult validate(Credentials value) {
        String error = null;
        List<String> invalidFields = new ArrayList<>();

        // required checks
        Map<String, String> fieldValues = new HashMap<>();
        fieldValues.put("username", value.getUsername());
        fieldValues.put("password", value.getPassword());

        // When both are blank, the result has one code but two field names, in HashMap order.
        for (Map.Entry<String, String> entry : fieldValues.entrySet()) {
            if (StringUtils.isBlank(entry.getValue())) {
                error = "errorUsernameOrPasswordIsEmpty";
                invalidFields.add(entry.getKey());
            }
        }

        // already exists
        try {
            // Only the username is looked up for duplicates; the password plays no part in this
            // step.
            if (error == null && dataSource.findByUsername(value.getUsername()) != null) {
                error = "errorClientExists";
                invalidFields.add("username");
            }
        } catch (Exception e) {
            error = "errorUnexpected";
            logger.error("unexpected error.", e);
        }

        return new ValidationResult(error, invalidFields);
    }
}
