/*
 * Observable link between a client and a card, stored by their ids, which Jackson serializes. The
 * attached Client and Card objects are set separately, are JsonIgnore, and supply the display
 * properties: the client's username and the card's derived info.
 */
package com.lanverex.tachoapp.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Map extends Entity {

    private final StringProperty clientId = new SimpleStringProperty();
    private final StringProperty cardId = new SimpleStringProperty();

    /**
     * No constructor sets these; the info getters and property accessors dereference them, so
     * setClient and setCard must be called first or a NullPointerException results.
     */
    private Client client;
    private Card card;

    public Map(String id, String clientId, String cardId) {
        setId(id);
        setClientId(clientId);
        setCardId(cardId);
    }

    public Map(String clientId, String cardId) {
        this(null, clientId, cardId);
    }

    public Map() {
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

    public final void setCardId(String value) {
        cardId.set(value);
    }

    public final String getCardId() {
        return cardId.get();
    }

    public StringProperty cardIdProperty() {
        return cardId;
    }

    @JsonIgnore
    public final void setClient(Client client) {
        this.client = client;
    }

    @JsonIgnore
    public final String getClientInfo() {
        return client.usernameProperty().get();
    }

    @JsonIgnore
    public StringProperty clientInfoProperty() {
        // Returns the client's own property, so a binding follows later username changes on that
        // Client but not a later setClient call.
        return client.usernameProperty();
    }

    @JsonIgnore
    public final void setCard(Card card) {
        this.card = card;
    }

    @JsonIgnore
    public final String getCardInfo() {
        return card.infoProperty().get();
    }

    @JsonIgnore
    public StringProperty cardInfoProperty() {
        // Returns the card's derived info property, so a binding tracks description and number
        // edits on that Card but not a later setCard call.
        return card.infoProperty();
    }

}
