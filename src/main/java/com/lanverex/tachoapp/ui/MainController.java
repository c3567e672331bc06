/*
 * Sets up the main window's status bar, status indicator and settings button. On the first click
 * the settings content is loaded from FXML, and it is reused afterwards together with its
 * SettingsController. The Save button must pass validation before the dialog can close, and a
 * confirmed dialog persists the settings and reports the outcome in an alert.
 */
package com.lanverex.tachoapp.ui;

import com.lanverex.tachoapp.ServiceFactory;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.TachoApp;

import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

import org.controlsfx.control.StatusBar;
import org.slf4j.Logger;

public class MainController {
  private static final Logger logger = ServiceLocator.logger();
  private final ResourceBundle lang = ServiceLocator.lang();

  public Region settingsButton;
  public Region statusIndicator;
  public StatusBar statusBar;

  /**
   * Both stay null until the first successful load; a failed load leaves them null, so the next
   * click tries again.
   */
  private SettingsController settingsController;
  private Parent dialogContent;

  public void initialize() {
    statusBar.setText(TachoApp.APP_VERSION);

    ServiceFactory.createStatusReporter(statusIndicator);

    Tooltip.install(settingsButton, new Tooltip(lang.getString("titleSettings")));
    settingsButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        if (dialogContent == null) {
          FXMLLoader loader = ServiceFactory.createFXMLLoader("/view/settings.fxml");
          try {
            dialogContent = loader.load();
            // The loaded content carries its own stylesheet because it is shown inside a separate
            // dialog window.
            dialogContent.getStylesheets().add(getClass().getResource("/style.css").toExternalForm());
            settingsController = loader.getController();
          } catch (Exception e) {
            logger.error("Unexpected error while loading settings dialog.", e);
            return;
          }
        }

        // A new dialog is built on every click but reuses the same content node and controller, so
        // values typed earlier and never saved remain in the fields.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(lang.getString("titleSettings"));

        DialogPane pane = dialog.getDialogPane();
        pane.setContent(dialogContent);
        pane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        ((Button) pane.lookupButton(ButtonType.CANCEL)).setText(lang.getString("buttonCancel"));

        Button okButton = (Button) pane.lookupButton(ButtonType.OK);
        okButton.setText(lang.getString("buttonSave"));
        // An event filter runs before the button's own handling, so consuming the event when
        // validation fails keeps the dialog open with the errors shown.
        okButton.addEventFilter(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
          @Override
          public void handle(ActionEvent event) {
            if (!settingsController.validate()) {
              event.consume();
            }
          }
        });

        dialog.resultProperty().addListener(new ChangeListener<ButtonType>() {
          @Override
          public void changed(ObservableValue<? extends ButtonType> observable,
                              ButtonType oldValue, ButtonType newValue) {
            // Cancel or closing the dialog leaves the settings untouched; only OK reaches persist.
            if (newValue == ButtonType.OK) {
              // The restart notice appears only if saving succeeded; otherwise an error is shown.
              boolean saved = settingsController.persist();

              Alert alert = new Alert(saved ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
              alert.setTitle(lang.getString("titleSettings"));
              alert.setHeaderText(null);
              alert.setContentText(lang.getString(saved ? "infoSettingsRestart" : "errorUnexpected"));

              DialogPane pane = alert.getDialogPane();
              ((Button) pane.lookupButton(ButtonType.OK)).setText(lang.getString("buttonOk"));
              alert.show();
            }
          }
        });

        // Does not block; the result listener handles the outcome.
        dialog.show();
      }
    });
  }
}
