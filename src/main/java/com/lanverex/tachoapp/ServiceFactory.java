/*
 * Builds each application service with its dependencies, fetching every shared dependency through
 * ServiceLocator getters, which in turn call back here to create missing ones, so asking for one
 * service can construct a whole chain. Settings come from config/settings.ini, UI strings from a
 * classpath properties file picked by the configured language, and each data source persists to
 * its own JSON file under data/. Platform checks through Environment decide the smart-card stack
 * and the autostart implementation, and both of those paths can return null. Card listeners,
 * status reporters, FXML loaders and maintenance managers have no ServiceLocator getter, so each
 * call yields a new one.
 */
package com.lanverex.tachoapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverex.tachoapp.autostart.AutoStart;
import com.lanverex.tachoapp.autostart.MacAutoStart;
import com.lanverex.tachoapp.autostart.WindowsAutoStart;
import com.lanverex.tachoapp.card.ApduCodec;
import com.lanverex.tachoapp.card.CardManager;
import com.lanverex.tachoapp.card.IdExtractor;
import com.lanverex.tachoapp.cfg.Cfg;
import com.lanverex.tachoapp.cfg.CfgSerializer;
import com.lanverex.tachoapp.datasource.CardDataSource;
import com.lanverex.tachoapp.datasource.ClientDataSource;
import com.lanverex.tachoapp.datasource.IdGenerator;
import com.lanverex.tachoapp.datasource.MapDataSource;
import com.lanverex.tachoapp.io.CardListener;
import com.lanverex.tachoapp.io.HandshakeServerConnection;
import com.lanverex.tachoapp.io.ServerConnection;
import com.lanverex.tachoapp.io.checksum.ChecksumCalculatorFactory;
import com.lanverex.tachoapp.io.checksum.Crc16KermitChecksumCalculatorFactory;
import com.lanverex.tachoapp.io.checksum.DigestChecksumCalculator;
import com.lanverex.tachoapp.io.codec.ProtobufPacketCodec;
import com.lanverex.tachoapp.io.codec.RawPacketCodec;
import com.lanverex.tachoapp.io.source.SocketSourceFactory;
import com.lanverex.tachoapp.task.TaskFactory;
import com.lanverex.tachoapp.task.manager.ExecutorSelector;
import com.lanverex.tachoapp.task.manager.TaskManager;
import com.lanverex.tachoapp.ui.StatusReporter;
import com.lanverex.tachoapp.util.CountDownLatchFactory;
import com.lanverex.tachoapp.util.Environment;
import com.lanverex.tachoapp.util.LocalMachine;
import com.lanverex.tachoapp.util.MaintenanceManager;
import com.lanverex.tachoapp.util.ProcessHelper;
import com.squareup.wire.Wire;

import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.Security;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Region;

import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

/**
 * Services factory.
 */
public class ServiceFactory {

	/**
	 * Loading goes through the cached serializer; ServiceLocator.cfg() keeps the result.
	 */
	public static Cfg createCfg() {
		return ServiceLocator.cfgSerializer().load();
	}

	public static CfgSerializer createCfgSerializer() {
		return new CfgSerializer(new File(TachoApp.CFG_FILE_PATH));
	}

	/**
	 * Takes the language code from the main section of the config, so this loads the config first
	 * if needed.
	 */
	public static ResourceBundle createLang() throws Exception {
		return createLang(ServiceLocator.cfg().getMain().getLanguage());
	}

	/**
	 * A locale such as "en" maps to /strings/strings_en.properties on the classpath, read as UTF-8
	 * through a Reader. If that resource is absent, getResourceAsStream returns null and the
	 * InputStreamReader constructor throws NullPointerException, which propagates to the caller.
	 */
	public static ResourceBundle createLang(String locale) throws Exception {
		try (InputStreamReader reader = new InputStreamReader(
						ServiceFactory.class.getResourceAsStream(
								String.format("/strings/strings_%s.properties", locale)
						),
						"UTF-8"
				)) {
			return new PropertyResourceBundle(reader);
		}
	}

	/**
	 * The path is relative to the working directory, e.g. CardDataSource.class yields
	 * data/CardDataSource.json.
	 */
	private static File dataFile(Class clazz) {
		return new File(String.format("data/%s.json", clazz.getSimpleName()));
	}

	public static ClientDataSource createClientDataSource() {
		return new ClientDataSource(
				ServiceLocator.genericExecutor(),
				new ObjectMapper(),
				ServiceLocator.idGenerator(),
				dataFile(ClientDataSource.class),
				ServiceLocator.lang()
		);
	}

	public static CardDataSource createCardDataSource() {
		return new CardDataSource(
				ServiceLocator.genericExecutor(),
				new ObjectMapper(),
				ServiceLocator.idGenerator(),
				dataFile(CardDataSource.class),
				ServiceLocator.lang()
		);
	}

	/**
	 * Needs the client and card data sources, so requesting it creates those as well.
	 */
	public static MapDataSource createMapDataSource() {
		return new MapDataSource(
				ServiceLocator.genericExecutor(),
				new ObjectMapper(),
				ServiceLocator.idGenerator(),
				dataFile(MapDataSource.class),
				ServiceLocator.clientDataSource(),
				ServiceLocator.cardDataSource()
		);
	}

	/**
	 * Eight core threads, shared by the data sources, card manager, server connection, executor
	 * selector and task manager.
	 */
	public static ScheduledExecutorService createGenericExecutor() {
		return new ScheduledThreadPoolExecutor(8, new ThreadPoolExecutor.CallerRunsPolicy());
	}

	public static IdGenerator createIdGenerator() {
		return new IdGenerator();
	}

	public static CardManager createCardManager() {
		try {
			TerminalFactory terminalFactory;
			// macOS and Linux register the JNA-based Smartcardio provider and request its PC/SC
			// terminal factory by provider name; every other system loads the WinSCard native
			// library and takes the JDK default factory.
			if (ServiceLocator.environment().isMacOsX() || ServiceLocator.environment().isLinuxOs()) {
				Security.addProvider(new Smartcardio());
				terminalFactory = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
			} else {
				Runtime.getRuntime().loadLibrary("WinSCard");
				terminalFactory = TerminalFactory.getDefault();
			}
			ServiceLocator.logger().debug("TerminalFactory = {}", terminalFactory);

			// IdExtractor receives an MD5 digest wrapped as a checksum calculator.
			return new CardManager(
					ServiceLocator.genericExecutor(),
					terminalFactory.terminals(),
					new ApduCodec(),
					new IdExtractor(new DigestChecksumCalculator(MessageDigest.getInstance("MD5")))
			);
		} catch (Exception e) {
			// Any failure here, such as a missing library, provider or digest, is logged and turns
			// into a null card manager.
			ServiceLocator.logger().error("Unable to create card manager.", e);
			return null;
		}
	}

	public static ServerConnection createServerConnection() {
		// Host and port come from the server section of the config; the raw codec gets the
		// checksum factory and the protobuf codec wraps a Wire instance.
		Cfg.Server cfg = ServiceLocator.cfg().getServer();
		ChecksumCalculatorFactory checksumCalculatorFactory = new Crc16KermitChecksumCalculatorFactory();
		return new HandshakeServerConnection(
				new SocketSourceFactory(cfg.getHost(), cfg.getPort()),
				ServiceLocator.genericExecutor(),
				new CountDownLatchFactory(),
				new RawPacketCodec(checksumCalculatorFactory),
				new ProtobufPacketCodec(new Wire()),
				ServiceLocator.taskManager(),
				ServiceLocator.taskFactory(),
				ServiceLocator.localMachine()
		);
	}

	public static ExecutorSelector createExecutorSelector() {
		return new ExecutorSelector(ServiceLocator.genericExecutor());
	}

	public static TaskManager createTaskManager() {
		return new TaskManager(ServiceLocator.genericExecutor(), ServiceLocator.executorSelector());
	}

	public static TaskFactory createTaskFactory() {
		return new TaskFactory();
	}

	public static CardListener createCardListener() {
		return new CardListener(
				ServiceLocator.serverConnection(),
				ServiceLocator.cardManager(),
				ServiceLocator.taskManager(),
				ServiceLocator.taskFactory(),
				ServiceLocator.mapDataSource(),
				ServiceLocator.clientDataSource(),
				ServiceLocator.cardDataSource()
		);
	}

	/**
	 * A path without a leading slash resolves inside this class's package; the bundle lets the
	 * FXML refer to localized strings.
	 */
	public static FXMLLoader createFXMLLoader(String fxml) {
		return new FXMLLoader(ServiceFactory.class.getResource(fxml), ServiceLocator.lang());
	}

	public static StatusReporter createStatusReporter(Region status) {
		return new StatusReporter(status, ServiceLocator.lang(), ServiceLocator.serverConnection());
	}

	public static LocalMachine createLocalMachine() {
		return new LocalMachine();
	}

	public static ProcessHelper createProcessHelper() {
		return new ProcessHelper();
	}

	public static Environment createEnvironment() {
		return new Environment();
	}

	/**
	 * Windows and macOS get an implementation; any other system gets null, which TachoApp reports
	 * as unsupported.
	 */
	public static AutoStart createAutoStart() {
		Environment environment = ServiceLocator.environment();
		if (environment.isWindowsOs()) {
			return new WindowsAutoStart(environment, ServiceLocator.processHelper());
		}
		if (environment.isMacOsX()) {
			return new MacAutoStart(environment);
		}
		return null;
	}

	public static MaintenanceManager createMaintenanceManager() {
		return new MaintenanceManager(ServiceLocator.cardDataSource());
	}

}
