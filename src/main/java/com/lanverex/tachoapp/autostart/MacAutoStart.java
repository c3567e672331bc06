/*
 * Installs a per-user launchd agent. It reads the bundled plist resource, puts the working
 * directory in place of its %APP_DIR% placeholder, and writes the result under the user's
 * Library/LaunchAgents folder. Uninstall deletes that file.
 */
package com.lanverex.tachoapp.autostart;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.util.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class MacAutoStart implements AutoStart {

	private static final Logger logger = ServiceLocator.logger();
	
	private static final String CHARSET = "UTF-8";

	private final String PLIST_FILE = "com.lanverex.tachoapp.plist";

	private final String PLIST_PATH;

	private final Environment environment;
	
	public MacAutoStart(Environment environment) {
		this.environment = environment;
		// The path is fixed at construction, e.g. home /Users/x gives
		// /Users/x/Library/LaunchAgents/com.lanverex.tachoapp.plist.
		PLIST_PATH = String.format("%s/Library/LaunchAgents/%s", environment.getUserHomeDir(), PLIST_FILE);
	}
	
	public boolean install() {
		// Removes any earlier file first and ignores the result, so a missing file does not stop
		// the install.
		uninstall();
		try {
			logger.info("Copying [{}] to [{}]...", PLIST_FILE , PLIST_PATH );
			String contents = IOUtils.toString(getClass().getResource("/" + PLIST_FILE ), CHARSET);
			contents = contents.replace("%APP_DIR%", environment.getWorkingDir());
			FileUtils.copyInputStreamToFile(new ByteArrayInputStream(contents.getBytes(CHARSET)), new File(PLIST_PATH));
			logger.info("[launchd] entry created successfully.");
			return true;
		} catch (Exception e) {
			logger.error("Error while copying .plist file.", e);
			return false;
		}
	}

	public boolean uninstall() {
		// Returns false both when the file was absent and when it could not be deleted.
		return new File(PLIST_PATH).delete();
	}

}
