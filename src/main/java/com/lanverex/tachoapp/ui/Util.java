/*
 * Static helpers that the tab controllers use to show or hide JavaFX nodes, enable or disable
 * them, clear input controls, add or remove the "error" and "warning" style classes, and force a
 * table to redraw its rows.
 */
package com.lanverex.tachoapp.ui;

import javafx.scene.Node;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;

public class Util {
  /**
   * Recreating the cells forces every row to re-render while the items stay, so edits to item
   * fields that fire no change events become visible.
   */
  public static <T> void redrawTableView(TableView<T> tableView) {
    tableView.refresh();
  }

  /**
   * Turning off "managed" as well as visibility means the layout gives the hidden node no space,
   * so neighbouring nodes close the gap.
   */
  public static void hideNodes(Node... nodes) {
    for (Node node : nodes) {
      node.setVisible(false);
      node.setManaged(false);
    }
  }

  public static void showNodes(Node... nodes) {
    for (Node node : nodes) {
      node.setManaged(true);
      node.setVisible(true);
    }
  }

  public static void clearFieldValuesAndErrors(TextInputControl... fields) {
    clearFieldValues(fields);
    clearErrors(fields);
  }

  public static void clearFieldValuesAndErrors(ComboBoxBase<?>... fields) {
    clearFieldValues(fields);
    clearErrors(fields);
  }

  public static void clearFieldValues(TextInputControl... fields) {
    for (TextInputControl control : fields) {
      control.clear();
    }
  }

  public static void clearFieldValues(ComboBoxBase<?>... fields) {
    for (ComboBoxBase<?> control : fields) {
      control.setValue(null);
    }
  }

  /**
   * removeAll drops every occurrence of each class, so a node that registerError marked several
   * times is fully cleared in one call.
   */
  public static void clearErrors(Node... nodes) {
    for (Node control : nodes) {
      control.getStyleClass().removeAll("error", "warning");
    }
  }

  /**
   * add does not check for an existing entry, so repeated calls put "error" into the style list
   * more than once.
   */
  public static void registerError(Node node) {
    node.getStyleClass().add("error");
  }

  public static void enableNodes(Node... nodes) {
    changeNodeDisabledState(false, nodes);
  }

  public static void disableNodes(Node... nodes) {
    changeNodeDisabledState(true, nodes);
  }

  private static void changeNodeDisabledState(boolean disabled, Node ... nodes) {
    for (Node n : nodes) {
      n.setDisable(disabled);
    }
  }
}
