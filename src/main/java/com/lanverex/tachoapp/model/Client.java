/*
 * JavaFX observable model of a client with a client id, username and description, on top of
 * Entity's id. The three-argument constructor leaves the id null, and the no-arg constructor
 * leaves every field null. toString returns the username, which is null when unset.
 */
package com.lanverex.tachoapp.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Client extends Entity {

    private final StringProperty clientId = new SimpleStringProperty();
    private final StringProperty username = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();

    public Client(String id, String clientId, String username, String description) {
        setId(id);
        setClientId(clientId);
        setUsername(username);
        setDescription(description);
    }

    public Client(String clientId, String username, String description) {
        // Passes null as the Entity id; the other values are stored as given.
        this(null, clientId, username, description);
    }

    public Client() {
    }

    public final void setClientId(String value) {
        clientId.set(value);
    }

    public final String getClientId() {
        return clientId.get();
    }

    public StringProperty clientIdProperty() {
        return clientId;
    }

    public final void setUsername(String value) {
        username.set(value);
    }

    public final String getUsername() {
        return username.get();
    }

    public StringProperty usernameProperty() {
        return username;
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

    @Override
    public String toString() {
        // Returns null if no username has been set.
        return getUsername();
    }

}
