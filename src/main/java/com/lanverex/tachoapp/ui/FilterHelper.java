/*
 * Wires a clearable quick-filter text field to a table. The items are wrapped in a FilteredList
 * and then in a SortedList bound to the table's comparator, and that sorted view becomes the
 * table's items. Each change to the text replaces the filter predicate.
 */
package com.lanverex.tachoapp.ui;

import com.lanverex.tachoapp.ServiceLocator;

import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.TextFields;

public class FilterHelper {
  private static ResourceBundle lang = ServiceLocator.lang();

  public static <E> void init(Pane filterContainer, TableView<E> table, ObservableList<E> items,
                              final FilterCheck<E> filterCheck) {
    TextField filterField = TextFields.createClearableTextField();
    filterField.setPromptText(lang.getString("fieldQuickFilter"));
    filterContainer.getChildren().add(filterField);

    // Starts by accepting every item, so the full list shows before anything is typed.
    final FilteredList<E> filteredList = new FilteredList<>(items, new Predicate<E>() {
      @Override
      public boolean test(E e) {
        return true;
      }
    });

    filterField.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
        filteredList.setPredicate(new Predicate<E>() {
          @Override
          public boolean test(E e) {
            // Blank or whitespace-only text shows all rows; otherwise the text is lower-cased
            // before FilterCheck sees it, so checks should compare it against lower-cased values.
            return StringUtils.isBlank(newValue) || filterCheck.check(e, newValue.toLowerCase());
          }
        });
      }
    });

    SortedList<E> sortedList = new SortedList<>(filteredList);
    // Binding to the table's comparator keeps header-click sorting working on the wrapped list.
    sortedList.comparatorProperty().bind(table.comparatorProperty());

    table.setItems(sortedList);
  }

  public static interface FilterCheck<E> {
    boolean check(E e, String filter);
  }
}
