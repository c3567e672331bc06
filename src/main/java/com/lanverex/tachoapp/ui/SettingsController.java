/*
 * Backs the settings dialog. initialize fills the fields from the current configuration, and
 * validate checks the host and port and marks the fields that fail. persist reloads the stored
 * configuration, writes the edited values back and installs or removes autostart. MainController
 * calls validate on Save and persist once the dialog returns OK.
 */
package com.lanverex.tachoapp.ui;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.autostart.AutoStart;
import com.lanverex.tachoapp.cfg.Cfg;
import com.lanverex.tachoapp.cfg.CfgSerializer;
import com.lanverex.tachoapp.validator.SettingsValidator;
import com.lanverex.tachoapp.validator.ValidationResult;
import com.lanverex.tachoapp.validator.ValidatorFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import org.slf4j.Logger;

public class SettingsController {
  private static final Logger logger = ServiceLocator.logger();
  private final AutoStart autoStart = ServiceLocator.autoStart();
  private final ResourceBundle lang = ServiceLocator.lang();

  /**
   * Insertion order fixes the combo box order; each key maps to a resource key built from it, for
   * example "dk" to languageDk.
   */
  private final Map<String, LanguageOption> languageOptions =
      initLanguageOptions("dk", "nl", "en", "fi", "de", "no", "pl", "se");

  public ComboBox<LanguageOption> optionMainLanguage;
  public TextField optionServerHost;
  public TextField optionServerPort;
  public Text messageText;
  public CheckBox optionAutoStart;

  public void initialize() {
    Cfg cfg = ServiceLocator.cfg();

    optionMainLanguage.setItems(FXCollections.observableArrayList(languageOptions.values()));
    // A stored language that is not in the list falls back to English.
    LanguageOption currentLanguage = languageOptions.get(cfg.getMain().getLanguage());
    if (currentLanguage == null) {
      currentLanguage = languageOptions.get("en");
    }
    optionMainLanguage.setValue(currentLanguage);

    optionServerHost.setText(cfg.getServer().getHost());
    optionServerPort.setText(cfg.getServer().getPort() + "");
    optionAutoStart.setSelected(cfg.getMain().autoStart());

    // Without an AutoStart service the checkbox is hidden, and persist skips install and
    // uninstall.
    if (autoStart == null) {
      Util.hideNodes(optionAutoStart);
    }
  }

  public boolean validate() {
    clearErrors();

    Map<String, String> values = new LinkedHashMap<>();
    values.put("ServerHost", optionServerHost.getText());
    values.put("ServerPort", optionServerPort.getText());

    SettingsValidator validator = ValidatorFactory.createSettingsValidator();
    ValidationResult result = validator.validate(values);

    if (result.isFailure()) {
      // Maps the field names returned in the result's extras back to their controls; unknown names
      // are ignored.
      Map<String, Node> fieldMap = new HashMap<>();
      fieldMap.put("ServerHost", optionServerHost);
      fieldMap.put("ServerPort", optionServerPort);

      for (String errorField : result.getExtras()) {
        Node node = fieldMap.get(errorField);
        if (node != null) {
          Util.registerError(node);
        }
      }
      // The result code doubles as the resource key for the message text.
      messageText.setText(lang.getString(result.getCode()));
      return false;
    }

    return true;
  }

  public boolean persist() {
    try {
      CfgSerializer serializer = ServiceLocator.cfgSerializer();
      // Loads the stored configuration fresh instead of using ServiceLocator.cfg(), so settings
      // not edited here keep their stored values.
      Cfg cfg = serializer.load();

      cfg.getMain().setLanguage(optionMainLanguage.getValue().getKey());
      cfg.getMain().setAutoStart(optionAutoStart.isSelected());
      cfg.getServer().setHost(optionServerHost.getText());
      cfg.getServer().setPort(optionServerPort.getText());

      // Autostart changes only after the configuration is written; a failed write returns false
      // without touching autostart.
      if (!serializer.persist(cfg)) {
        return false;
      }

      if (autoStart != null) {
        if (cfg.getMain().autoStart()) {
          autoStart.install();
        } else {
          autoStart.uninstall();
        }
      }

      return true;
    } catch (Exception e) {
      logger.error("Unable to persist configuration.", e);
    }
    return false;
  }

  private void clearErrors() {
    Util.clearErrors(optionServerHost, optionServerPort);
    messageText.setText("");
  }

  private Map<String, LanguageOption> initLanguageOptions(String... keys) {
    Map<String, LanguageOption> result = new LinkedHashMap<>();
    for (String key : keys) {
      result.put(key, new LanguageOption(key,
          lang.getString(String.format("language%s%s", Character.toUpperCase(key.charAt(0)), key.charAt(1)))));
    }
    return result;
  }

  private static class LanguageOption {
    private final String key;
    private final String label;

    public LanguageOption(String key, String label) {
      this.key = key;
      this.label = label;
    }

    public String getKey() {
      return key;
    }

    public String getLabel() {
      return label;
    }

    /**
     * The combo box displays toString, so it shows the label rather than the key.
     */
    @Override
    public String toString() {
      return getLabel();
    }
  }
}
