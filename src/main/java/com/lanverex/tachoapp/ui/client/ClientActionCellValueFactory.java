/*
 * Binds the generic action-cell value factory to the Client type.
 */
package com.lanverex.tachoapp.ui.client;

import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.ui.ActionCellValueFactory;

public class ClientActionCellValueFactory extends ActionCellValueFactory<Client> {
}
