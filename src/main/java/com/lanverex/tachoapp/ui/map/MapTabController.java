/*
 * Drives the tab where clients are assigned to cards. initialize loads cards, clients and existing
 * assignments into observable lists, sets up autocompletion, filtering and the combo converters,
 * and subscribes to the three data sources so that later saves and deletes reach those lists. The
 * assign button builds a Map from the two combo selections and validates it. If validation fails
 * it marks the failing combos; otherwise it saves through mapDataSource, whose listener then adds
 * the entry to the table list. Listener updates are queued with Platform.runLater so they run on
 * the JavaFX application thread.
 */
package com.lanverex.tachoapp.ui.map;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.datasource.CardDataSource;
import com.lanverex.tachoapp.datasource.ClientDataSource;
import com.lanverex.tachoapp.datasource.MapDataSource;
import com.lanverex.tachoapp.model.Card;
import com.lanverex.tachoapp.model.Client;
import com.lanverex.tachoapp.model.Map;
import com.lanverex.tachoapp.ui.FilterHelper;
import com.lanverex.tachoapp.ui.MessageHelper;
import com.lanverex.tachoapp.ui.Util;
import com.lanverex.tachoapp.util.Objects;
import com.lanverex.tachoapp.validator.MapValidator;
import com.lanverex.tachoapp.validator.ValidationResult;
import com.lanverex.tachoapp.validator.ValidatorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.slf4j.Logger;

/**
 * Controller for map tab.
 */
public class MapTabController {

	private static final Logger logger = ServiceLocator.logger();

	public ComboBox<Card> cardCombo;
	public ComboBox<Client> clientCombo;
	public Button assignButton;
	public Button clearButton;
	public Text messageText;
	public TableView<Map> table;
	public HBox filterFieldContainer;

	/**
	 * Backs the table through FilterHelper; loadMap adds an entry only when both its client and
	 * its card can be found.
	 */
	private final ObservableList<Map> maps = FXCollections.observableArrayList();
	/**
	 * Items of cardCombo; each change here also rebuilds the card editor's autocompletion
	 * suggestions.
	 */
	private final ObservableList<Card> cards = FXCollections.observableArrayList();
	/**
	 * Items of clientCombo; each change here also rebuilds the client editor's autocompletion
	 * suggestions.
	 */
	private final ObservableList<Client> clients = FXCollections.observableArrayList();

	private final ResourceBundle lang = ServiceLocator.lang();

	private final ClientDataSource clientDataSource = ServiceLocator.clientDataSource();
	private final CardDataSource cardDataSource = ServiceLocator.cardDataSource();
	private final MapDataSource mapDataSource = ServiceLocator.mapDataSource();

	/**
	 * Created in initialize from messageText, so the button handlers depend on initialize having
	 * run first.
	 */
	private MessageHelper messageHelper;

	/**
	 * Called by JavaFX when initializing the controller.
	 */
	public void initialize() {
		messageHelper = new MessageHelper(messageText);

		// Attached before the load calls so that their initial clear and addAll already trigger
		// building the suggestions.
		initAutocompletion(cardCombo.getEditor(), cards);
		initAutocompletion(clientCombo.getEditor(), clients);

		loadMap();
		loadCards();
		loadClients();

		initFilter();

		table.setEditable(false);
		table.getSelectionModel().setCellSelectionEnabled(false);

		// Only new assignments are added, so an updated one stays as it was first listed.
		mapDataSource.addListener(new MapDataSource.Listener() {
			@Override
			public void onSave(Map entity, boolean isNew) {
				Platform.runLater(() -> {
					if (isNew) {
						maps.add(entity);
					}
				});
			}

			@Override
			public void onDelete(Map entity) {
				Platform.runLater(() -> maps.remove(entity));
			}
		});
		cardDataSource.addListener(new CardDataSource.Listener() {
			@Override
			public void onSave(Card entity, boolean isNew) {
				// An update removes the old entry and appends the saved one, so the entity moves
				// to the end of the list; finding the old entry relies on Card's equals.
				Platform.runLater(() -> {
					if (!isNew) {
						// replace the existing entry
						cards.remove(entity);
					}
					cards.add(entity);
				});
			}

			@Override
			public void onDelete(Card entity) {
				Platform.runLater(() -> cards.remove(entity));
			}
		});
		clientDataSource.addListener(new ClientDataSource.Listener() {
			@Override
			public void onSave(Client entity, boolean isNew) {
				// Same replace-by-remove-and-append as for cards, so an updated client moves to
				// the end of the combo list.
				Platform.runLater(() -> {
					if (!isNew) {
						// replace the existing entry
						clients.remove(entity);
					}
					clients.add(entity);
				});
			}

			@Override
			public void onDelete(Client entity) {
				Platform.runLater(() -> clients.remove(entity));
			}
		});

		cardCombo.setItems(cards);
		cardCombo.setConverter(new StringConverter<Card>() {
			@Override
			public String toString(Card object) {
				if (object == null) {
					return null;
				}
				return object.toString();
			}

			@Override
			public Card fromString(String string) {
				Card result = null;
				try {
					String cardInfo = StringUtils.trim(string);
					// Accepts only text ending in "[#number]". For "Driver card [#3]" the last '#'
					// is at index 13, the description is the trimmed text before the '[' at 12,
					// giving "Driver card", and the number is the text between '#' and the closing
					// bracket, giving "3". Null input, text in any other form, or a failing lookup
					// yields null.
					if (cardInfo.matches(".*?\\[#.+?\\]$")) {
						int prefixIndex = cardInfo.lastIndexOf('#');
						String description = StringUtils.trim(cardInfo.substring(0, prefixIndex - 1));
						String number = cardInfo.substring(prefixIndex + 1, cardInfo.length() - 1);
						result = cardDataSource.findByDescriptionAndNumber(description, number);
					}
				} catch (Exception e) {
					logger.error("Unexpected error.", e);
				}
				return result;
			}
		});

		clientCombo.setItems(clients);
		clientCombo.setConverter(new StringConverter<Client>() {
			@Override
			public String toString(Client object) {
				if (object == null) {
					return null;
				}
				return object.toString();
			}

			@Override
			public Client fromString(String string) {
				Client result = null;
				try {
					// Typed text is treated as a username after trimming; a lookup exception is
					// logged and leaves the value null.
					result = clientDataSource.findByUsername(StringUtils.trim(string));
				} catch (Exception e) {
					logger.error("Unexpected error.", e);
				}
				return result;
			}
		});

	}

	public void onAssignButtonAction(ActionEvent actionEvent) {
		// Clears only the error marks and the message, not the selections, so the user can correct
		// the input.
		clearAssignmentErrors();

		// The validated entity carries only ids; a missing selection becomes a null id for the
		// validator to report.
		Map map = new Map(
				clientCombo.getValue() == null ? null : clientCombo.getValue().getId(),
				cardCombo.getValue() == null ? null : cardCombo.getValue().getId()
		);

		MapValidator validator = ValidatorFactory.createMapValidator();
		ValidationResult validationResult = validator.validate(map);
		if (validationResult.isFailure()) {
			java.util.Map<String, Node> fieldMap = new HashMap<>();
			fieldMap.put("clientId", clientCombo);
			fieldMap.put("cardId", cardCombo);
			// Extras name the failing fields; names other than clientId and cardId are skipped,
			// while the shown message comes from the result code.
			for (String errorField : validationResult.getExtras()) {
				Node node = fieldMap.get(errorField);
				if (node != null) {
					Util.registerError(node);
				}
			}
			messageHelper.showError(lang.getString(validationResult.getCode()));
			return;
		}

		try {
			// Attaches the full objects as loadMap does, so the entry that the save listener adds
			// can show client and card info in the table and the filter.
			map.setClient(clientCombo.getValue());
			map.setCard(cardCombo.getValue());
			mapDataSource.save(map);
			// Clears the fields and the message before showing success; the reverse order would
			// erase the success message.
			onClearButtonAction(null);
			messageHelper.showSuccess(lang.getString("messageAssignmentAdded"));
		} catch (Exception e) {
			logger.error("Unexpected error while saving new assignment record.", e);
			messageHelper.showError(lang.getString("errorUnexpected"));
		}
	}

	public void onClearButtonAction(ActionEvent actionEvent) {
		Util.clearFieldValuesAndErrors(clientCombo, cardCombo);
		messageHelper.clear();
	}

	private void clearAssignmentErrors() {
		Util.clearErrors(clientCombo, cardCombo);
		messageHelper.clear();
	}

	private void loadMap() {
		try {
			maps.clear();
			Collection<Map> mapList = mapDataSource.findAll();
			for (Map m : mapList) {
				// Entries whose client or card lookup returns null are left out of the table. An
				// exception partway through keeps the entries already added.
				Client client = clientDataSource.findById(m.getClientId());
				Card card = cardDataSource.findById(m.getCardId());
				if (client != null && card != null) {
					m.setClient(client);
					m.setCard(card);
					maps.add(m);
				}
			}
		} catch (Exception e) {
			logger.error("Unable to load map data.", e);
		}
	}

	private void loadCards() {
		try {
			cards.clear();
			cards.addAll(cardDataSource.findAll());
		} catch (Exception e) {
			logger.error("Unable to load card data.", e);
		}
	}

	private void loadClients() {
		try {
			clients.clear();
			clients.addAll(clientDataSource.findAll());
		} catch (Exception e) {
			logger.error("Unable to load client data.", e);
		}
	}

	/**
	 * On each list change the whole suggestion list is rebuilt from the items' string forms and
	 * the field is rebound.
	 */
	private void initAutocompletion(final TextField field, final ObservableList<?> items) {
		final AutocompletionHelper autocompletion = new AutocompletionHelper(field);
		items.addListener(new ListChangeListener<Object>() {
			@Override
			public void onChanged(ListChangeListener.Change c) {
				autocompletion.setSuggestions(Objects.toString(items));
			}
		});
	}

	/**
	 * Initialize filter mechanism.
	 */
	private void initFilter() {
		FilterHelper.init(filterFieldContainer, table, maps, new FilterHelper.FilterCheck<Map>() {
			@Override
			public boolean check(Map item, String lowercaseFilter) {
				String clientInfo = item.getClientInfo();
				String cardInfo = item.getCardInfo();
				// Entries without client or card info never match the filter.
				if (clientInfo == null || cardInfo == null) {
					return false;
				}
				return clientInfo.toLowerCase().contains(lowercaseFilter) || cardInfo.toLowerCase().contains(lowercaseFilter);
			}
		});
	}

	/**
	 * Helper class to maintain autocompletion logic for text fields.
	 */
	private class AutocompletionHelper {

		private final TextField field;

		/**
		 * The helper's own list, refilled in place on every update.
		 */
		private final List<String> suggestions = new ArrayList<>();

		private AutoCompletionBinding<String> autoCompletion;

		public AutocompletionHelper(TextField field) {
			this.field = field;
		}

		public void setSuggestions(List<String> suggestions) {
			this.suggestions.clear();
			this.suggestions.addAll(suggestions);
			rebind();
		}

		private void rebind() {
			// Disposes the previous binding so a field never keeps more than one active
			// autocompletion.
			if (autoCompletion != null) {
				autoCompletion.dispose();
			}
			autoCompletion = TextFields.bindAutoCompletion(field, suggestions);
		}

	}

}
