package com.lanverex.tachoapp.ui;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cell value factory of the action columns: each row's entity itself is the cell value, handed to
 * the {@link ActionCellFactory} cells.
 */
public class ActionCellValueFactory<E> implements Callback<TableColumn.CellDataFeatures<E, E>, ObservableValue<E>> {
  @Override
  public ObservableValue<E> call(TableColumn.CellDataFeatures<E, E> features) {
    // Wraps the row's entity in a read-only property, so the action cell receives the whole
    // entity, not one of its fields.
    return new ReadOnlyObjectWrapper<>(features.getValue());
  }
}
