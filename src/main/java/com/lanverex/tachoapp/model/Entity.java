/*
 * Base for the model classes: a single observable string id with a setter, getter and property
 * accessor; the no-arg constructor leaves the id null.
 */
package com.lanverex.tachoapp.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Entity {
    /**
     * Protected and final, so subclasses can read and bind to the property but cannot replace it.
     */
    protected final StringProperty id = new SimpleStringProperty();

    public Entity(String id) {
        setId(id);
    }

    public Entity() {
    }

    public final void setId(String value) {
        id.set(value);
    }

    public final String getId() {
        return id.get();
    }

    public StringProperty idProperty() {
        return id;
    }

}
