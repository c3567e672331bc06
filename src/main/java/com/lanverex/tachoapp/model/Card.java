/*
 * JavaFX observable model of a card. The id, card id, description and number are plain properties.
 * The info property is derived and rebuilt as "description [#number]" whenever description or
 * number changes. The connected and persisted flags and info carry JsonIgnore, so Jackson skips
 * them and serializes only the stored fields.
 */
package com.lanverex.tachoapp.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Card extends Entity {

    private final StringProperty cardId = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty number = new SimpleStringProperty();
    private final StringProperty info = new SimpleStringProperty();
    /**
     * The connected and persisted flags start false, as SimpleBooleanProperty does by default.
     */
    private final BooleanProperty isConnected = new SimpleBooleanProperty();
    private final BooleanProperty isPersisted = new SimpleBooleanProperty();

    public Card(String id, String cardId, String description, String number) {
        // Calls this() first so the info listener is attached before the setters below fire it.
        this();
        setId(id);
        setCardId(cardId);
        setDescription(description);
        setNumber(number);
        setConnected(false);
        setPersisted(false);
    }

    public Card() {
        ChangeListener<String> infoUpdater = new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Reads both current values on each change, so a value not yet set formats as
                // "null", e.g. "Main [#null]" until the number is set, then "Main [#42]".
                info.set(String.format("%s [#%s]", getDescription(), getNumber()));
            }
        };

        // The listener fires only on an actual change, so setting an equal value leaves info as it
        // is.
        description.addListener(infoUpdater);
        number.addListener(infoUpdater);
    }

    public final void setCardId(String value) {
        cardId.set(value);
    }

    public final String getCardId() {
        return cardId.get();
    }

    public StringProperty cardIdProperty() {
        return cardId;
    }

    public final void setDescription(String value) {
        description.set(value);
    }

    public final String getDescription() {
        return description.get();
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public final void setNumber(String value) {
        number.set(value);
    }

    public final String getNumber() {
        return number.get();
    }

    public StringProperty numberProperty() {
        return number;
    }

    @JsonIgnore
    public final void setConnected(boolean value) {
        isConnected.set(value);
    }

    @JsonIgnore
    public final boolean isConnected() {
        return isConnected.get();
    }

    @JsonIgnore
    public BooleanProperty isConnectedProperty() {
        return isConnected;
    }

    @JsonIgnore
    public final void setPersisted(boolean value) {
        isPersisted.set(value);
    }

    @JsonIgnore
    public final boolean isPersisted() {
        return isPersisted.get();
    }

    @JsonIgnore
    public BooleanProperty isPersistedProperty() {
        return isPersisted;
    }

    @JsonIgnore
    public final void setInfo(String value) {
    }

    @JsonIgnore
    public final String getInfo() {
        return info.get();
    }

    @JsonIgnore
    public StringProperty infoProperty() {
        return info;
    }

    @Override
    public String toString() {
        // Returns null on a Card built with the no-arg constructor until description or number is
        // set.
        return getInfo();
    }

}
