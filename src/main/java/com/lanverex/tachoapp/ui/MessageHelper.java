/*
 * Shows status text in a single Text node, styled as a plain message, an error or a success.
 * setMessage swaps the style class only when the kind changes, and clear empties the text but
 * keeps the current kind.
 */
package com.lanverex.tachoapp.ui;

import javafx.collections.ObservableList;
import javafx.scene.text.Text;

public class MessageHelper {
  private enum Type {
    MESSAGE("message-text"), FAILURE("error-text"), SUCCESS("success-text");

    private final String styleClass;

    Type(String styleClass) {
      this.styleClass = styleClass;
    }

    public String getStyleClass() {
      return styleClass;
    }
  }

  private final Text messageText;

  /**
   * Starts as MESSAGE without applying its style class, so the node's initial classes stay in
   * place until the first call with another kind.
   */
  private Type currentType = Type.MESSAGE;

  public MessageHelper(Text messageText) {
    this.messageText = messageText;
  }

  public void showSuccess(String message) {
    setMessage(Type.SUCCESS, message);
  }

  public void showError(String message) {
    setMessage(Type.FAILURE, message);
  }

  public void showMessage(String message) {
    setMessage(Type.MESSAGE, message);
  }

  public void clear() {
    setMessage(currentType, "");
  }

  private void setMessage(Type type, String message) {
    if (currentType != type) {
      ObservableList<String> classes = messageText.getStyleClass();
      // All style classes are removed, not only the previous kind's, so any other class on the
      // node is lost.
      classes.clear();
      classes.add(type.getStyleClass());
      currentType = type;
    }

    messageText.setText(message);
  }
}
