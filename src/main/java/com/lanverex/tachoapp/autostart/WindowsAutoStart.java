/*
 * Registers or removes a value named TachoApp under the current user's Run registry key by running
 * reg commands through cmd.exe. The value points Windows at tacho.exe in the working directory.
 * Success means only that ProcessHelper.executeCommand did not throw.
 */
package com.lanverex.tachoapp.autostart;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.util.Environment;
import com.lanverex.tachoapp.util.ProcessHelper;

import org.slf4j.Logger;

public class WindowsAutoStart implements AutoStart {

	private static final Logger logger = ServiceLocator.logger();
	
	private static final String KEY_CONTAINER = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
	
	private static final String KEY = "TachoApp";
	
	private static final String START_CMD_TEMPLATE = "%s\\tacho.exe";
	
	private static final String INSTALL_TEMPLATE = "reg add \"%s\" /v \"%s\" /d \"%s\" /t REG_SZ /f";
	
	private static final String UNINSTALL_TEMPLATE = "reg delete \"%s\" /v \"%s\" /f";

	private final Environment environment;
	
	private final ProcessHelper processHelper;
	
	public WindowsAutoStart(Environment environment, ProcessHelper processHelper) {
		this.environment = environment;
		this.processHelper = processHelper;
	}
	
	public boolean install() {
		// Deletes any existing value first. The add also passes /f, so it overwrites without
		// prompting.
		uninstall();
		try {
			// With working dir C:\App, the value data becomes C:\App\tacho.exe, written as a
			// REG_SZ string.
			processHelper.executeCommand(
				cmd(String.format(INSTALL_TEMPLATE, KEY_CONTAINER, KEY, String.format(START_CMD_TEMPLATE, environment.getWorkingDir())))
			);
			return true;
		} catch (Exception e) {
			logger.error("Error while uninstalling autostart entry.", e);
			return false;
		}
	}

	public boolean uninstall() {
		try {
			// install calls this on every run, so a missing value is a normal case here.
			processHelper.executeCommand(
				cmd(String.format(UNINSTALL_TEMPLATE, KEY_CONTAINER, KEY))
			);
			return true;
		} catch (Exception e) {
			logger.error("Error while uninstalling autostart entry.", e);
			return false;
		}
	}

	/**
	 * Passes the whole command as one argument after /c, so cmd parses the quoted key, name and
	 * path.
	 */
	private String[] cmd(String command) {
		return new String[] {"cmd.exe", "/c", command};
	}
	
}
