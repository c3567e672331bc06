package com.lanverex.tachoapp.ui;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.io.ServerConnection;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;

import org.slf4j.Logger;

/**
 * Keeps a status icon's style class and tooltip in step with the server connection state.
 */
public class StatusReporter {
  private static final Logger logger = ServiceLocator.logger();

  private final Region icon;
  private final ResourceBundle lang;

  /**
   * Creates instance of status reporter
   *
   * @param icon       status indicator icon node
   * @param lang       language strings localized by selected locale
   * @param connection connection to the server
   */
  public StatusReporter(Region icon, ResourceBundle lang, ServerConnection connection) {
    this.lang = lang;
    this.icon = icon;

    // start with "invalid" status
    updateNode(false);
    connection.addConnectionListener(new ServerConnection.AbstractConnectionListener() {
      @Override
      public void onConnectionStatusChange(boolean connected) {
        // Called from whatever thread the connection notifies on; the node is changed directly
        // without moving to the FX thread.
        updateNode(connected);
      }
    });
  }

  private void updateNode(boolean connectionOk) {
    List<String> classes = icon.getStyleClass();
    // Both classes are removed first so the icon never carries ok and error together; removing an
    // absent class is harmless.
    classes.removeAll(Arrays.asList("status-indicator-error", "status-indicator-ok"));

    String status = connectionOk ? "status-indicator-ok" : "status-indicator-error";
    classes.add(status);

    logger.debug("updateNode({}) -> {}", connectionOk, status);

    // A new tooltip is installed on every change, replacing the text for the current state.
    Tooltip.install(icon, new Tooltip(lang.getString(connectionOk ? "statusOk" : "statusErrorNotConnected")));
  }
}
