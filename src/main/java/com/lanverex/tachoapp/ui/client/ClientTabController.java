/*
 * Drives the client tab, which has a filtered, editable table of saved clients and a form that
 * adds a client after the server accepts its username and password. Adding a client disables the
 * form, validates the trimmed credentials, and then submits a user-info request task. The task's
 * result callback runs on the FX thread, saves a Client with the returned client ID, reports
 * success or error and re-enables the form. After the initial load, rows are added and removed
 * only by the data-source listener, so a successful save appears through onSave. Editing the
 * description column saves the client and stores null when the description is blank.
 */
package com.lanverex.tachoapp.ui.client;

import com.lanverex.tacho.auth.protocol.schema.client.Info;
import com.lanverex.tacho.auth.protocol.schema.client.InfoRequest;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.datasource.ClientDataSource;
import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.task.GenericRequestResponseTask;
import com.lanverex.tachoapp.task.TaskFactory;
import com.lanverex.tachoapp.task.common.Task;
import com.lanverex.tachoapp.task.common.TaskResult;
import com.lanverex.tachoapp.task.manager.TaskManager;
import com.lanverex.tachoapp.ui.FilterHelper;
import com.lanverex.tachoapp.ui.MessageHelper;
import com.lanverex.tachoapp.ui.Util;
import com.lanverex.tachoapp.util.Credentials;
import com.lanverex.tachoapp.validator.UserCredentialValidator;
import com.lanverex.tachoapp.validator.ValidationResult;
import com.lanverex.tachoapp.validator.ValidatorFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ClientTabController {
  private static final Logger logger = ServiceLocator.logger();

  public TableView<Client> table;
  public Text messageText;
  public TextField usernameField;
  public TextField passwordField;
  public Button addButton;
  public Button clearButton;
  public ProgressIndicator clientAddIndicator;

  public HBox filterFieldContainer;

  /**
   * Backing list for the filtered table. It is filled by loadClients and then changed only by the
   * data-source listener.
   */
  private final ObservableList<Client> clients = FXCollections.observableArrayList();
  private final ResourceBundle lang = ServiceLocator.lang();
  private final ClientDataSource clientDataSource = ServiceLocator.clientDataSource();
  private final TaskFactory taskFactory = ServiceLocator.taskFactory();
  private final TaskManager taskManager = ServiceLocator.taskManager();

  /**
   * Created in initialize, so every method that shows or clears messages depends on initialize
   * having run first.
   */
  private MessageHelper messageHelper;

  @SuppressWarnings("unchecked")
  public void initialize() {
    messageHelper = new MessageHelper(messageText);

    loadClients();
    initFilter();

    table.setEditable(true);
    table.getSelectionModel().setCellSelectionEnabled(true);

    clientDataSource.addListener(new ClientDataSource.Listener() {
      @Override
      public void onSave(Client entity, boolean isNew) {
        Platform.runLater(() -> {
          if (isNew) {
            // The saved entity itself gets the placeholder description before it is shown. The
            // client created in onAddButtonAction is passed a null third constructor argument.
            entity.setDescription(lang.getString("placeholderDescription"));
            clients.add(entity);
          }
        });
      }

      @Override
      public void onDelete(Client entity) {
        Platform.runLater(() -> clients.remove(entity));
      }
    });

    // The cast assumes the second column holds String descriptions.
    TableColumn<Client, String> descriptionColumn = (TableColumn<Client, String>) table.getColumns().get(1);
    descriptionColumn.setCellFactory(TextFieldTableCell.forTableColumn());
    descriptionColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Client, String>>() {
      @Override
      public void handle(TableColumn.CellEditEvent<Client, String> event) {
        Client client = event.getTableView().getItems().get(event.getTablePosition().getRow());
        if (client != null) {
          String oldDescription = client.getDescription();
          String newDescription = StringUtils.trim(event.getNewValue());
          // Trimming a blank string gives an empty one, so both checks agree. For example, "   "
          // and null are both stored as null, and the placeholder text is shown only once the save
          // succeeds.
          boolean descriptionIsBlank = StringUtils.isBlank(event.getNewValue());
          client.setDescription(descriptionIsBlank ? null : newDescription);
          try {
            clientDataSource.save(client);

            if (descriptionIsBlank) {
              client.setDescription(lang.getString("placeholderDescription"));
            }
          } catch (Exception e) {
            logger.error("Error while saving client.", e);

            // Restores the in-memory description, because it was already changed before save
            // failed.
            client.setDescription(oldDescription);
            // update visible row value
            Util.redrawTableView(table);
          }
        }
      }
    });
  }

  /**
   * Steps: clear old errors, disable the form, capture the credentials, validate, show progress,
   * build the request and submit the task. Every failure path must re-enable the form.
   */
  public void onAddButtonAction(ActionEvent actionEvent) {
    clearClientAddErrors();
    disableClientAddControls();

    // save current user credentials before task executed, as UI may change at any time
    Credentials credentials = new Credentials(
        StringUtils.trim(usernameField.getText()),
        StringUtils.trim(passwordField.getText())
    );

    // validateClient re-enables the controls itself when it fails, so the early return leaves the
    // form usable.
    if (!validateClient(credentials)) {
      return;
    }

    showProgressIndicator();

    InfoRequest infoRequest = new InfoRequest.Builder()
        .username(credentials.getUsername())
        .password(credentials.getPassword())
        .build();

    GenericRequestResponseTask requestTask = taskFactory.createUserInfoRequestTask(infoRequest);

    requestTask.addListener(new Task.AbstractListener() {
      @Override
      public void onResult(TaskResult taskResult) {
        Platform.runLater(() -> {
          String error = null;

          try {
            // check if task completed successfully
            if (!taskResult.isSuccess()) {
              // A failed task falls into the catch block and is reported as "errorUnexpected".
              throw new Exception("Task failed.");
            }

            Info info = (Info) taskResult.getValue();
            // Any nonzero status counts as failed authentication. Status 0 with a blank client ID
            // is thrown and reported as unexpected.
            if (info.status != 0) {
              // user authentication failed
              error = "errorUserAuthenticationFailed";
            } else {
              if (StringUtils.isNotBlank(info.clientId)) {
                Client client = new Client(info.clientId, credentials.getUsername(), null);
                clientDataSource.save(client);
                // clear fields to add another client
                onClearButtonAction(null);
              } else {
                throw new Exception("Client ID is blank.");
              }
            }
          } catch (Exception e) {
            logger.error("Unexpected error while saving new client record.", e);

            error = "errorUnexpected";
          }

          // hideProgressIndicator clears the message area, so it must run before the result
          // message is shown, or that message would be erased.
          hideProgressIndicator();

          if (error != null) {
            messageHelper.showError(lang.getString(error));
          } else {
            messageHelper.showSuccess(lang.getString("messageClientAdded"));
          }

          // Runs on every path, success or error, so the form never stays disabled after a reply.
          enableClientAddControls();
        });
      }
    });

    taskManager.submit(requestTask);
  }

  public void onClearButtonAction(ActionEvent actionEvent) {
    Util.clearFieldValuesAndErrors(usernameField, passwordField);

    messageHelper.clear();
  }

  /**
   * The validator's extra entries name the fields at fault. Each known name marks its input with
   * the error class, and unknown names are ignored. The result code doubles as the resource key
   * for the message.
   */
  private boolean validateClient(Credentials credentials) {
    UserCredentialValidator validator = ValidatorFactory.createUserCredentialValidator();
    ValidationResult validationResult = validator.validate(credentials);
    if (validationResult.isFailure()) {
      Map<String, Node> fieldMap = new HashMap<>();
      fieldMap.put("username", usernameField);
      fieldMap.put("password", passwordField);
      for (String errorField : validationResult.getExtras()) {
        Node node = fieldMap.get(errorField);
        if (node != null) {
          Util.registerError(node);
        }
      }

      messageHelper.showError(lang.getString(validationResult.getCode()));

      enableClientAddControls();
      return false;
    }

    return true;
  }

  private void clearClientAddErrors() {
    Util.clearErrors(usernameField, passwordField);

    messageHelper.clear();
  }

  private void enableClientAddControls() {
    Util.enableNodes(addButton, clearButton, usernameField, passwordField);
  }

  private void disableClientAddControls() {
    Util.disableNodes(addButton, clearButton, usernameField, passwordField);
  }

  /**
   * Shows the "authenticating" text and makes the spinner take layout space again.
   */
  private void showProgressIndicator() {
    messageHelper.showMessage(lang.getString("messageAuthenticating"));
    Util.showNodes(clientAddIndicator);
  }

  private void hideProgressIndicator() {
    messageHelper.clear();
    Util.hideNodes(clientAddIndicator);
  }

  /**
   * The list is cleared before findAll runs, so if loading fails the table is left empty.
   */
  private void loadClients() {
    try {
      clients.clear();
      clients.addAll(clientDataSource.findAll());
    } catch (Exception e) {
      logger.error("Unable to load client data.", e);
    }
  }

  private void initFilter() {
    FilterHelper.init(filterFieldContainer, table, clients, new FilterHelper.FilterCheck<Client>() {
      @Override
      public boolean check(Client item, String lowercaseFilter) {
        // A client missing either its username or its description never matches, even when the
        // other field contains the filter text.
        String username = item.getUsername();
        String description = item.getDescription();
        if (username != null && description != null) {
          return username.toLowerCase().contains(lowercaseFilter) ||
              description.toLowerCase().contains(lowercaseFilter);
        }

        return false;
      }
    });
  }
}
