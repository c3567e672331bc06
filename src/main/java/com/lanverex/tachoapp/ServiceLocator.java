/*
 * Keeps one lazily created instance of each shared service in a static field and creates it on
 * first request by calling the matching ServiceFactory method. Every getter checks the field for
 * null and then assigns inside a block locked on a class object specific to that service. Because
 * factories call back into these getters for their dependencies, the first request can build a
 * chain, e.g. mapDataSource() may create the executor, id generator, strings bundle, config and
 * the client and card data sources. A factory result of null leaves the field null, so creation is
 * attempted again on the next call.
 */
package com.lanverex.tachoapp;

import com.lanverex.tachoapp.autostart.AutoStart;
import com.lanverex.tachoapp.card.CardManager;
import com.lanverex.tachoapp.cfg.Cfg;
import com.lanverex.tachoapp.cfg.CfgSerializer;
import com.lanverex.tachoapp.datasource.CardDataSource;
import com.lanverex.tachoapp.datasource.ClientDataSource;
import com.lanverex.tachoapp.datasource.IdGenerator;
import com.lanverex.tachoapp.datasource.MapDataSource;
import com.lanverex.tachoapp.io.ServerConnection;
import com.lanverex.tachoapp.task.TaskFactory;
import com.lanverex.tachoapp.task.manager.ExecutorSelector;
import com.lanverex.tachoapp.task.manager.TaskManager;
import com.lanverex.tachoapp.util.Environment;
import com.lanverex.tachoapp.util.LocalMachine;
import com.lanverex.tachoapp.util.ProcessHelper;

import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Services locator.
 */
public class ServiceLocator {

	/**
	 * Each field stays null until its getter first runs; nothing in this class resets it.
	 */
	private static Cfg cfg;
	private static Logger logger;
	private static ResourceBundle lang;
	private static ScheduledExecutorService genericExecutor;
	private static IdGenerator idGenerator;
	private static ServerConnection serverConnection;
	private static ExecutorSelector executorSelector;
	private static TaskManager taskManager;
	private static TaskFactory taskFactory;
	private static CardManager cardManager;
	private static CfgSerializer cfgSerializer;
	private static LocalMachine localMachine;
	private static ProcessHelper processHelper;
	private static Environment environment;
	private static AutoStart autoStart;

	private static ClientDataSource clientDataSource;
	private static CardDataSource cardDataSource;
	private static MapDataSource mapDataSource;

	public static Cfg cfg() {
		if (cfg == null) {
			// Each service locks on its own class object, so creating two different services does
			// not wait on one shared lock here.
			synchronized (Cfg.class) {
				cfg = ServiceFactory.createCfg();
			}
		}
		return cfg;
	}

	public static Logger logger() {
		if (logger == null) {
			synchronized (Logger.class) {
				// The logger name is the simple name of TachoApp; factories and lang() log
				// failures through it.
				logger = LoggerFactory.getLogger(TachoApp.class.getSimpleName());
			}
		}
		return logger;
	}

	public static ResourceBundle lang() {
		if (lang == null) {
			synchronized (ResourceBundle.class) {
				// A missing or unreadable strings file is logged and leaves lang null, so callers
				// may get null and the next call tries again.
				try {
					lang = ServiceFactory.createLang();
				} catch (Exception e) {
					ServiceLocator.logger().error("Unexpected error.", e);
				}
			}
		}
		return lang;
	}

	public static ClientDataSource clientDataSource() {
		if (clientDataSource == null) {
			synchronized (ClientDataSource.class) {
				clientDataSource = ServiceFactory.createClientDataSource();
			}
		}
		return clientDataSource;
	}

	public static CardDataSource cardDataSource() {
		if (cardDataSource == null) {
			synchronized (CardDataSource.class) {
				cardDataSource = ServiceFactory.createCardDataSource();
			}
		}
		return cardDataSource;
	}

	public static MapDataSource mapDataSource() {
		if (mapDataSource == null) {
			synchronized (MapDataSource.class) {
				mapDataSource = ServiceFactory.createMapDataSource();
			}
		}
		return mapDataSource;
	}

	public static ScheduledExecutorService genericExecutor() {
		if (genericExecutor == null) {
			synchronized (ScheduledExecutorService.class) {
				genericExecutor = ServiceFactory.createGenericExecutor();
			}
		}
		return genericExecutor;
	}

	public static IdGenerator idGenerator() {
		if (idGenerator == null) {
			synchronized (IdGenerator.class) {
				idGenerator = ServiceFactory.createIdGenerator();
			}
		}
		return idGenerator;
	}

	/**
	 * Building the connection also pulls in config, executor, executor selector, task manager,
	 * task factory and local machine.
	 */
	public static ServerConnection serverConnection() {
		if (serverConnection == null) {
			synchronized (ServerConnection.class) {
				serverConnection = ServiceFactory.createServerConnection();
			}
		}
		return serverConnection;
	}

	public static ExecutorSelector executorSelector() {
		if (executorSelector == null) {
			synchronized (ExecutorSelector.class) {
				executorSelector = ServiceFactory.createExecutorSelector();
			}
		}
		return executorSelector;
	}

	/**
	 * Creating the task manager first creates the executor selector, which shares the generic
	 * executor.
	 */
	public static TaskManager taskManager() {
		if (taskManager == null) {
			synchronized (TaskManager.class) {
				taskManager = ServiceFactory.createTaskManager();
			}
		}
		return taskManager;
	}

	public static TaskFactory taskFactory() {
		if (taskFactory == null) {
			synchronized (TaskFactory.class) {
				taskFactory = ServiceFactory.createTaskFactory();
			}
		}
		return taskFactory;
	}

	/**
	 * createCardManager returns null on failure, so later calls retry creation, including the
	 * provider registration or library load.
	 */
	public static CardManager cardManager() {
		if (cardManager == null) {
			synchronized (CardManager.class) {
				cardManager = ServiceFactory.createCardManager();
			}
		}
		return cardManager;
	}

	public static CfgSerializer cfgSerializer() {
		if (cfgSerializer == null) {
			synchronized (CfgSerializer.class) {
				cfgSerializer = ServiceFactory.createCfgSerializer();
			}
		}
		return cfgSerializer;
	}

	public static LocalMachine localMachine() {
		if (localMachine == null) {
			synchronized (LocalMachine.class) {
				localMachine = ServiceFactory.createLocalMachine();
			}
		}
		return localMachine;
	}

	public static ProcessHelper processHelper() {
		if (processHelper == null) {
			synchronized (ProcessHelper.class) {
				processHelper = ServiceFactory.createProcessHelper();
			}
		}
		return processHelper;
	}

	/**
	 * Card-manager and autostart creation both consult this to pick platform code.
	 */
	public static Environment environment() {
		if (environment == null) {
			synchronized (Environment.class) {
				environment = ServiceFactory.createEnvironment();
			}
		}
		return environment;
	}

	/**
	 * Stays null on systems other than Windows and macOS, so each call there re-runs the platform
	 * check.
	 */
	public static AutoStart autoStart() {
		if (autoStart == null) {
			synchronized (AutoStart.class) {
				autoStart = ServiceFactory.createAutoStart();
			}
		}
		return autoStart;
	}

}
