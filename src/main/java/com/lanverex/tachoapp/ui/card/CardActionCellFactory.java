/*
 * Supplies the card table's action cells. It names the card data source for the shared action-cell
 * base, and for saved cards only it puts a connection status icon in front of the inherited action
 * nodes.
 */
package com.lanverex.tachoapp.ui.card;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.datasource.JsonDataSource;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.ui.ActionCellFactory;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;

public class CardActionCellFactory extends ActionCellFactory<Card> {
  @Override
  protected JsonDataSource<Card> dataSource() {
    return ServiceLocator.cardDataSource();
  }

  @Override
  protected void appendActionNodes(List<Node> nodes, Card entity) {
    // Cards that are not persisted, such as placeholder rows for newly seen cards, get no status
    // icon and no actions.
    if (entity.isPersisted()) {
      nodes.add(createStatusNode(entity));
      super.appendActionNodes(nodes, entity);
    }
  }

  /**
   * Creates status icon region node based on connection state.
   *
   * @param entity card entity object
   * @return status icon node
   */
  protected Node createStatusNode(Card entity) {
    // card status icon
    Region status = new Region();
    // The connected flag picks both the style class and the tooltip text, so icon and tooltip
    // always agree.
    status.getStyleClass().addAll("icon-region", "card-status",
        entity.isConnected() ? "card-status-connected" : "card-status-disconnected");
    Tooltip.install(status, new Tooltip(entity.isConnected()
        ? lang.getString("statusCardConnected")
        : lang.getString("statusCardDisconnected")));
    return status;
  }
}
