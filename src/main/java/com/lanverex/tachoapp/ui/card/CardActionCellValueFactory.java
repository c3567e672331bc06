/*
 * Binds the generic action-cell value factory to the Card type.
 */
package com.lanverex.tachoapp.ui.card;

import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.ui.ActionCellValueFactory;

public class CardActionCellValueFactory extends ActionCellValueFactory<Card> {
}
