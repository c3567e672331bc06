/*
 * Supplies the client table's action cells by naming the client data source for the shared
 * action-cell base class.
 */
package com.lanverex.tachoapp.ui.client;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.datasource.JsonDataSource;
import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.ui.ActionCellFactory;

public class ClientActionCellFactory extends ActionCellFactory<Client> {
  @Override
  protected JsonDataSource<Client> dataSource() {
    return ServiceLocator.clientDataSource();
  }
}
