/*
 * Drives the card tab. It loads saved cards into an observable list that backs the filtered table,
 * then keeps that list in step with two event sources. Data-source events mark newly saved cards
 * as persisted or drop deleted ones. Card-manager events add placeholder rows for connected cards
 * that have no record, or flip the connected flag of saved ones. Each listener callback wraps its
 * work in Platform.runLater. Editing the first column's description saves the card, renumbering it
 * and restarting the server connection when the text changed.
 */
package com.lanverex.tachoapp.ui.card;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.card.CardManager;
import com.lanverex.tachoapp.card.Cards;
import com.lanverex.tachoapp.datasource.CardDataSource;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.ui.FilterHelper;
import com.lanverex.tachoapp.ui.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class CardTabController {
  private static final Logger logger = ServiceLocator.logger();

  public TableView<Card> table;
  public HBox filterFieldContainer;

  /**
   * Unsaved placeholder cards keyed by card ID. An entry lives from registerNewCard until the card
   * is first saved or disconnects.
   */
  private final Map<String, Card> newCards = new HashMap<>();
  private final ResourceBundle lang = ServiceLocator.lang();
  private final CardDataSource cardDataSource = ServiceLocator.cardDataSource();
  private final CardManager cardManager = ServiceLocator.cardManager();

  private final ObservableList<Card> cards = FXCollections.observableArrayList();

  public void initialize() {
    loadCards();
    initFilter();

    cardDataSource.addListener(new CardDataSource.Listener() {
      @Override
      public void onSave(Card entity, boolean isNew) {
        Platform.runLater(() -> {
          // After a first save, the card leaves newCards, so a later disconnect only clears its
          // connected flag instead of removing the row.
          if (isNew) {
            entity.setPersisted(true);
            newCards.remove(entity.getCardId());
            Util.redrawTableView(table);
          }
        });
      }

      @Override
      public void onDelete(Card entity) {
        Platform.runLater(() -> {
          cards.remove(entity);
          // If the card manager still knows this card ID, the deleted record comes straight back
          // as an unsaved placeholder row.
          if (cardManager.getCard(entity.getCardId()) != null) {
            registerNewCard(entity.getCardId());
          }
        });
      }
    });

    ServiceLocator.cardManager().addListener(new CardManager.Listener() {
      @Override
      public void onConnected(CardManager.TachoCard card) {
        Platform.runLater(() -> {
          Card entity = getCardByCardId(card.getId());
          // No saved record exists for this ID, so a placeholder row is shown instead of updating
          // an existing one.
          if (entity == null) {
            registerNewCard(card.getId());
          } else {
            entity.setConnected(true);
            Util.redrawTableView(table);
          }
        });
      }

      @Override
      public void onDisconnected(String id) {
        Platform.runLater(() -> {
          // Placeholders are checked first and removed entirely on disconnect. Saved cards stay in
          // the table and only lose the connected flag.
          Card entity = newCards.get(id);
          if (entity != null) {
            newCards.remove(id);
            cards.remove(entity);
          } else {
            entity = getCardByCardId(id);
            if (entity != null) {
              entity.setConnected(false);
              Util.redrawTableView(table);
            }
          }
        });
      }
    });

    table.setEditable(true);
    table.getSelectionModel().setCellSelectionEnabled(true);

    // The cast assumes the first column holds String descriptions. TextFieldTableCell makes that
    // column editable in place.
    TableColumn<Card, String> descriptionColumn = (TableColumn<Card, String>) table.getColumns().get(0);
    descriptionColumn.setCellFactory(TextFieldTableCell.forTableColumn());
    descriptionColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Card, String>>() {
      @Override
      public void handle(TableColumn.CellEditEvent<Card, String> event) {
        Card card = event.getTableView().getItems().get(event.getTablePosition().getRow());
        if (card != null) {
          try {
            String oldDescription = card.getDescription();
            String newDescription = StringUtils.trim(event.getNewValue());
            // A blank entry shows an error dialog and then throws. The catch block logs the error
            // and redraws the table, which puts the unchanged old description back on screen.
            if (StringUtils.isBlank(newDescription)) {
              Alert alert = new Alert(Alert.AlertType.ERROR);
              alert.setTitle(lang.getString("titleError"));
              alert.setHeaderText(null);
              alert.setContentText(lang.getString("errorCardDescriptionIsEmpty"));
              DialogPane pane = alert.getDialogPane();
              ((Button)pane.lookupButton(ButtonType.OK)).setText(lang.getString("buttonOk"));
              alert.show();
              throw new Exception("Card description is empty.");
            } else {
              // if description changed, we are going to change card number
              boolean descriptionChanged = !newDescription.equals(oldDescription);
              if (descriptionChanged) {
                // The new number comes from the cards that already carry the new description.
                // Because it is set before setDescription, the card being edited keeps its old
                // description during the lookup.
                card.setNumber(Cards.getNextNumber(cardDataSource.findByDescription(newDescription)));
              }
              card.setDescription(newDescription);

              cardDataSource.save(card);
              // if card description changed, we need to restart server connection
              if (descriptionChanged) {
                ServiceLocator.serverConnection().stop();
                ServiceLocator.serverConnection().start();
              }
            }
          } catch (Exception e) {
            logger.error("Error while saving card.", e);
            // update visible row value
            Util.redrawTableView(table);
          }
        }
      }
    });
  }

  /**
   * Builds a card that is marked connected but not saved, remembers it in newCards and shows it in
   * the table with the placeholder description.
   */
  private void registerNewCard(String cardId) {
    Card card = new Card();
    card.setCardId(cardId);
    card.setDescription(lang.getString("placeholderDescription"));
    card.setConnected(true);

    newCards.put(card.getCardId(), card);
    cards.add(card);
  }

  /**
   * Every loaded card is marked persisted before it is shown. If findAll throws, the clear is
   * never reached and the list keeps its previous contents.
   */
  private void loadCards() {
    try {
      Collection<Card> persisted = cardDataSource.findAll();
      for (Card card : persisted) {
        card.setPersisted(true);
      }

      cards.clear();
      cards.addAll(persisted);
    } catch (Exception e) {
      logger.error("Unable to load card data.", e);
    }
  }

  /**
   * Finds card record from persisted datasource by card ID.
   *
   * @param id card ID
   * @return card record or <code>null</code> if not found.
   */
  private Card getCardByCardId(String id) {
    // A lookup failure is logged and treated as "not found". In onConnected this means a
    // placeholder row is added for the card.
    try {
      return cardDataSource.findByCardId(id);
    } catch (Exception e) {
      logger.error("Unable to load card data.", e);
      return null;
    }
  }

  private void initFilter() {
    FilterHelper.init(filterFieldContainer, table, cards, new FilterHelper.FilterCheck<Card>() {
      @Override
      public boolean check(Card item, String lowercaseFilter) {
        // Cards without a description never match. Otherwise the match is a case-insensitive
        // substring test against the lowercased filter.
        String description = item.getDescription();
        if (description == null) {
          return false;
        }

        return description.toLowerCase().contains(lowercaseFilter);
      }
    });
  }
}
