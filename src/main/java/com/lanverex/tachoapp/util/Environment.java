package com.lanverex.tachoapp.util;

/**
 * Class that provides details about current environment.
 */
public class Environment {

	/**
	 * Checks if current environment is Microsoft Windows.
	 * @return {@code true} if current OS in microsoft windows, {@code false} otherwise
	 */
	public boolean isWindowsOs() {
		return checkOsType("Windows");
	}

	/**
	 * Checks if current environment is OS X.
	 * @return {@code true} if current OS is OS X, {@code false} otherwise
	 */
	public boolean isMacOsX() {
		return checkOsType("Mac OS X");
	}

	/**
	 * Checks if current environment is Linux.
	 * @return {@code true} if current OS is Linux, {@code false} otherwise
	 */
	public boolean isLinuxOs() {
		return checkOsType("Linux");
	}

	/**
	 * Returns the path of the current working directory.
	 * @return path of current working directory or {@code null}
	 */
	public String getWorkingDir() {
		return System.getProperty("user.dir");
	}

	/**
	 * Returns path of currently signed user's home directory.
	 * @return path of home directory or {@code null}
	 */
	public String getUserHomeDir() {
		return System.getProperty("user.home");
	}

	/**
	 * Returns operating system name.
	 * @return OS name or {@code null}
	 */
	public String getOs() {
		return System.getProperty("os.name");
	}

	/**
	 * Checks if current OS instance is of given type. Checking is performed using Java's {@code startsWith} method.
	 * @param type OS type's name
	 * @return {@code true} if current instance starts with {@code type}, {@code false} otherwise
	 */
	private boolean checkOsType(String type) {
		// The match is a prefix test, so "Windows 10" counts as Windows. A missing os.name
		// property gives false for every type.
		String os = getOs();
		return os != null && os.startsWith(type);
	}

}
