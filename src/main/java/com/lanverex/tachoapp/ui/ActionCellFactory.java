/*
 * Builds table cells that show action controls for each row's entity. Each cell fills an HBox
 * through appendActionNodes, which by default adds a delete icon. Clicking the icon opens a yes/no
 * confirmation, and choosing OK deletes the entity through the data source that the subclass
 * supplies via dataSource().
 */
package com.lanverex.tachoapp.ui;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.datasource.JsonDataSource;
import com.lanverex.tachoapp.model.Entity;

import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.util.Callback;

import org.slf4j.Logger;

public abstract class ActionCellFactory<E extends Entity> implements Callback<TableColumn<E, E>, TableCell<E, E>> {
  private static final Logger logger = ServiceLocator.logger();
  protected static final ResourceBundle lang = ServiceLocator.lang();

  /**
   * Set while the base class is being constructed, so a subclass's dataSource() runs before that
   * subclass's own fields are assigned and must not depend on them.
   */
  protected final JsonDataSource<E> dataSource = dataSource();

  @Override
  public TableCell<E, E> call(TableColumn<E, E> param) {
    return new TableCell<E, E>() {
      @Override
      protected void updateItem(final E item, boolean empty) {
        // Returns early when the cell is handed the same item again, which keeps the graphic
        // already built and skips the rebuild.
        if (item == getItem()) {
          return;
        }

        super.updateItem(item, empty);

        // Empty or null rows get no graphic, so a reused cell does not keep showing another row's
        // buttons.
        if (item == null || empty) {
          setGraphic(null);
          return;
        }

        HBox container = new HBox();
        List<Node> children = container.getChildren();

        appendActionNodes(children, item);

        // When a subclass appends nothing, no graphic is set, so an empty styled container is
        // never shown.
        if (children.size() == 0) {
          setGraphic(null);
        } else {
          container.getStyleClass().add("action-container");
          setGraphic(container);
        }
      }
    };
  }

  /**
   * Override to add or replace actions; the nodes are placed left to right in the order they are
   * added.
   */
  protected void appendActionNodes(List<Node> nodes, E entity) {
    nodes.add(createDeleteButton(entity));
  }

  protected abstract JsonDataSource<E> dataSource();

  protected Region createDeleteButton(final E entity) {
    Region button = new Region();
    button.getStyleClass().addAll("icon-region", "delete-button");
    Tooltip.install(button, new Tooltip(lang.getString("buttonDelete")));

    button.setOnMouseClicked(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(lang.getString("titleConfirmation"));
        alert.setHeaderText(null);
        alert.setContentText(lang.getString("confirmationDeleteEntity"));

        DialogPane pane = alert.getDialogPane();
        ((Button) pane.lookupButton(ButtonType.OK)).setText(lang.getString("buttonYes"));
        ((Button) pane.lookupButton(ButtonType.CANCEL)).setText(lang.getString("buttonNo"));

        // The result changes once the dialog closes; only OK triggers the delete, and a failing
        // delete is logged rather than shown to the user.
        alert.resultProperty().addListener(new ChangeListener<ButtonType>() {
          @Override
          public void changed(ObservableValue<? extends ButtonType> observable, ButtonType oldValue,
                              ButtonType newValue) {
            if (newValue == ButtonType.OK) {
              try {
                dataSource.delete(entity);
              } catch (Exception e) {
                logger.error("Unexpected error.", e);
              }
            }
          }
        });

        // show() does not block, which is why the outcome is handled by the result listener.
        alert.show();
      }
    });

    return button;
  }
}
