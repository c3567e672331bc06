/*
 * Static helpers that build each validator, wiring the two data-backed ones to data sources from
 * ServiceLocator; a new instance is made on every call.
 */
package com.lanverex.tachoapp.validator;

import com.lanverex.tachoapp.ServiceLocator;

public class ValidatorFactory {

    public static UserCredentialValidator createUserCredentialValidator() {
        return new UserCredentialValidator(ServiceLocator.clientDataSource());
    }

    public static MapValidator createMapValidator() {
        return new MapValidator(ServiceLocator.mapDataSource());
    }

    public static SettingsValidator createSettingsValidator() {
        return new SettingsValidator();
    }


}
