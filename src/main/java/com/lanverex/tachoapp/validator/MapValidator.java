/*
 * Checks that a client-to-card assignment names both a client and a card and does not already
 * exist, returning an error code plus the offending field names. Blank fields are reported first,
 * and the data source lookup runs only when both are present. Any exception during that lookup
 * yields a generic error instead of propagating.
 */
package com.lanverex.tachoapp.validator;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.datasource.MapDataSource;
import com.lanverex.tachoapp.model.Map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class MapValidator implements Validator<Map> {

    private static final Logger logger = ServiceLocator.logger();

    private final MapDataSource dataSource;

    public MapValidator(MapDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public ValidationResult validate(Map value) {
        String error = null;
        List<String> invalidFields = new ArrayList<>();

        // required checks
        java.util.Map<String, String> fieldValues = new HashMap<>();
        fieldValues.put("clientId", value.getClientId());
        fieldValues.put("cardId", value.getCardId());

        // HashMap order is unspecified, but both fields share one code, so only the order of
        // invalidFields can vary.
        for (java.util.Map.Entry<String, String> entry : fieldValues.entrySet()) {
            if (StringUtils.isBlank(entry.getValue())) {
                error = "errorClientOrCardNotSelected";
                invalidFields.add(entry.getKey());
            }
        }

        // already exists
        try {
            if (error == null && dataSource.findByClientAndCard(value.getClientId(), value.getCardId()) != null) {
                error = "errorAssignmentExists";
                invalidFields.add("clientId");
                invalidFields.add("cardId");
            }
        } catch (Exception e) {
            // Reached only when no earlier error was set, so the field list stays empty here.
            error = "errorUnexpected";
            logger.error("unexpected error.", e);
        }

        return new ValidationResult(error, invalidFields);
    }
}
