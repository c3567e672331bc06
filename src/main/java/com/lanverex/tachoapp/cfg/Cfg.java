/*
 * Holds the application's settings in two mutable sections, main (language and an auto-start flag)
 * and server (host and port), grouped by a holder whose section references are fixed. String
 * setters convert text read from a settings file: the auto-start text becomes a boolean by
 * matching a fixed list of truthy words, and the port text becomes an int via Integer.parseInt.
 */
package com.lanverex.tachoapp.cfg;

import java.util.Arrays;
import java.util.List;

public class Cfg {
	
	/**
	 * The input is lowercased before the lookup, so "YES" or "On" also count as true; any other
	 * text, including an empty string, gives false.
	 */
	private static final List<String> truthyValues = Arrays.asList("true", "1", "on", "enabled", "yes");

	private final Main main;
	private final Server server;
	
	public Cfg(Main main, Server server) {
		this.main = main;
		this.server = server;
	}
	
	public Main getMain() {
		return main;
	}
	
	public Server getServer() {
		return server;
	}
	
	public static class Main {
		
		private String language;
		private boolean autoStart;
		
		public void setLanguage(String language) {
			this.language = language;
		}
		
		public String getLanguage() {
			return language;
		}
		
		public boolean autoStart() {
			return autoStart;
		}
		
		public void setAutoStart(boolean autoStart) {
			this.autoStart = autoStart;
		}
		
		public void setAutoStart(String autoStart) {
			setAutoStart(toBoolean(autoStart));
		}
	}
	
	public static class Server {
		
		private String host;
		private Integer port;
		
		public void setHost(String host) {
			this.host = host;
		}
		
		public String getHost() {
			return host;
		}
		
		public void setPort(Integer port) {
			this.port = port;
		}
		
		/**
		 * A non-numeric or null string makes parseInt throw NumberFormatException, and the
		 * previous port is kept.
		 */
		public void setPort(String port) throws Exception {
			this.port = Integer.parseInt(port);
		}
		
		public Integer getPort() {
			return port;
		}
	}
	
	/**
	 * Null gives false rather than throwing.
	 */
	private static boolean toBoolean(String value) {
		if (value == null) {
			return false;
		}
		
		synchronized (truthyValues) {
			return truthyValues.contains(value.toLowerCase());
		}
	}
}
