/*
 * Runs the JavaFX application: start() logs the version and environment, applies process-wide
 * settings, runs card-data maintenance, applies the autostart option, builds the main window with
 * an optional tray icon, and only then starts the card listener, card manager and server
 * connection. When a tray icon is installed, closing the window hides it and the tray menu's Exit
 * item ends the application, while stop() ends the process through ProcessHelper.exit(0). The
 * config path constants here are what ServiceFactory uses to locate the settings file.
 */
package com.lanverex.tachoapp;

import com.lanverex.tachoapp.autostart.AutoStart;
import com.lanverex.tachoapp.util.Environment;
import com.lanverex.tachoapp.util.ProcessHelper;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

/**
 * Application entry point.
 */
public class TachoApp extends Application {

	public static final String APP_VERSION = "1.0.19";
	public static final String PROTOCOL_VERSION = "2015-07";

	public static final String CFG_DIR = "config";
	public static final String CFG_FILE = "settings.ini";
	/**
	 * Yields config/settings.ini, relative to the working directory.
	 */
	public static final String CFG_FILE_PATH = String.format("%s/%s", CFG_DIR, CFG_FILE); // todo unixowy separator

	/**
	 * Initialized when the class loads, so ServiceLocator's logger exists before start() runs.
	 */
	private static final Logger logger = ServiceLocator.logger();

	@Override
	public void start(final Stage stage) throws Exception {
		logger.info("Starting version {}...", APP_VERSION);
		logEnvironment();

		// Disable automatic GET RESPONSE handling for T=0 cards in smartcardio
		System.setProperty("sun.security.smartcardio.t0GetResponse", "false");

		// For all timestamps handling we use UTC time zone
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

		// Configure exception handler
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				logger.error(String.format("Unhandled exception in thread %s.", t), e);
			}
		});

		// Maintenance works on the card data source and runs before any UI or card service starts.
		performMaintenance();

		initAutoStart();
		initUi(stage);
		initServices();

		logger.info("Started successfully.");
	}

	private void logEnvironment() {
		Environment environment = ServiceLocator.environment();
		logger.info("Working directory is [{}].", environment.getWorkingDir());
		logger.info("User home directory is [{}].", environment.getUserHomeDir());
		logger.info("OS is [{}].", environment.getOs());
	}

	private void performMaintenance() {
		ServiceFactory.createMaintenanceManager().performMaintenance();
	}

	private void initAutoStart() {
		AutoStart autoStart = ServiceLocator.autoStart();
		if (autoStart == null) {
			logger.info("AutoStart unsupported.");
			return;
		}
		// The config flag is applied on every start, installing or removing autostart to match the
		// current setting.
		if (ServiceLocator.cfg().getMain().autoStart()) {
			autoStart.install();
		} else {
			autoStart.uninstall();
		}
	}

	private void initUi(final Stage stage) {
		try {
			logger.info("Building UI...");

			// initTray already disables implicit exit, so this repeats it after the tray icon is
			// added successfully, and turns it back on when there is no tray menu to exit from.
			if (initTray(stage)) {
				// Keep the application running when the last window is closed
				Platform.setImplicitExit(false);
			} else {
				Platform.setImplicitExit(true);
			}

			ResourceBundle lang = ServiceLocator.lang();
			// Passing the bundle lets main.fxml resolve its %key text references.
			Parent root = FXMLLoader.<Parent>load(getClass().getResource("/view/main.fxml"), lang);

			Scene scene = new Scene(root);
			scene.getStylesheets().add(getClass().getResource("/style.css").toExternalForm());

			stage.getIcons().add(new Image("/images/icon.png"));
			stage.setTitle(lang.getString("appName"));
			stage.setScene(scene);
			stage.show();

			logger.info("UI ready.");
		} catch (Exception e) {
			logger.error("Unable to initialize GUI.", e);
		}
	}

	/**
	 * Returns true only once the icon is in the system tray; on a false return no close handler is
	 * set, so closing the window follows the implicit-exit setting chosen in initUi.
	 */
	private boolean initTray(final Stage stage) {
		if (!SystemTray.isSupported()) {
			logger.info("System tray is unsupported.");
			return false;
		}

		final ResourceBundle lang = ServiceLocator.lang();

		// Implicit exit is disabled before the icon loads; if adding the tray icon fails, initUi
		// enables it again.
		Platform.setImplicitExit(false);

		java.awt.Image image = null;
		try {
			// A missing resource gives a null URL, which ImageIO.read rejects with an exception
			// caught below.
			image = ImageIO.read(getClass().getResource("/images/tray.png"));
		} catch (Exception e) {
			logger.error("Unable to load system tray icon.", e);
			return false;
		}

		ActionListener exitListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Platform.exit leads JavaFX to call stop(), which then ends the process.
				Platform.exit();
			}
		};
		ActionListener showListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// AWT menu events arrive on the AWT thread, so showing the stage is handed to the
				// JavaFX thread.
				Platform.runLater(() -> stage.show());
			}
		};

		PopupMenu menu = new PopupMenu();
		MenuItem showItem = new MenuItem(lang.getString("menuShow"));
		showItem.addActionListener(showListener);
		menu.add(showItem);
		MenuItem exitItem = new MenuItem(lang.getString("menuExit"));
		exitItem.addActionListener(exitListener);
		menu.add(exitItem);

		TrayIcon icon = new TrayIcon(image, lang.getString("appName"), menu);
		icon.setImageAutoSize(true);
		// Activating the icon itself also shows the window.
		icon.addActionListener(showListener);
		try {
			SystemTray.getSystemTray().add(icon);
		} catch (Exception e) {
			logger.error("Unable to add system tray icon.", e);
			return false;
		}

		// With implicit exit off, hiding instead of closing keeps the application running in the
		// tray.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				stage.hide();
			}
		});

		return true;
	}

	private void initServices() {
		// Attach card listener
		ServiceFactory.createCardListener().attach();

		// Start card manager
		ServiceLocator.cardManager().start();

		// Start connection to server
		ServiceLocator.serverConnection().start();
	}

	public static void main(String... args) {
		launch(args);
	}

	@Override
	public void stop() {
		try {
			// A failure in super.stop() is only logged, so the closing message and exit(0) still
			// run.
			super.stop();
		} catch (Exception e) {
			logger.error("Problems while closing.", e);
		}
		logger.info("Closing application version {}. bye bye.", APP_VERSION);
		ProcessHelper.exit(0);
	}

}
