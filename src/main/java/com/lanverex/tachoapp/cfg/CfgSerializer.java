/*
 * Reads and writes the settings as an INI file. load builds two copies of the bundled default INI
 * and overlays the user's file onto one of them. It then fills each Cfg field from that merged
 * copy, falling back to the untouched default copy when the merged value is blank or invalid.
 * persist writes the four values back under the main and server sections and returns false, after
 * logging, if the write fails. File read and write errors are logged rather than thrown.
 */
package com.lanverex.tachoapp.cfg;

import com.lanverex.tachoapp.ServiceFactory;
import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.TachoApp;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.ini4j.Ini;
import org.slf4j.Logger;

public class CfgSerializer {
	
	private static final Logger logger = ServiceLocator.logger();
	
	private final File file;
	
	public CfgSerializer(File file) {
		this.file = file;
	}
	
	public Cfg load() {
		Ini dflt = createDefault();
		// Two separate default copies are needed: merged gets overwritten by the user's file,
		// while dflt stays unchanged as the fallback source.
		Ini merged = createDefault();
		
		// load will fail if the specified file does not exist
		// instead of not loading anything (and catching an exception)
		// we just pass all arguments - at least defaults will be present
		try {
			merged.load(file);
		} catch (Exception e) {
			logger.error(String.format("Unable to load configuration from [%s].", file.getAbsolutePath()), e);
		}
		
		return new Cfg(createMainSection(merged, dflt), createServerSection(merged, dflt));
	}
	
	public boolean persist(Cfg cfg) {
		Ini ini = new Ini();
		
		ini.put("main", "language", cfg.getMain().getLanguage());
		// Stored as the literal text "true" or "false", which toBoolean reads back as the same
		// value on load.
		ini.put("main", "autoStart", cfg.getMain().autoStart()? "true" : "false");
		ini.put("server", "host", cfg.getServer().getHost());
		ini.put("server", "port", cfg.getServer().getPort());
		
		try {
			ini.store(file);
		} catch (Exception e) {
			logger.error(String.format("Unable to save configuration to [%s].", file.getAbsolutePath()), e);
			return false;
		}
		
		return true;
	}
	
	private Cfg.Main createMainSection(Ini merged, Ini dflt) {
		Cfg.Main section = new Cfg.Main();
		
		// If the file's language fails validation, the default's is tried; if that also fails, the
		// language stays null.
		if (!setLanguage(section, merged)) {
			// fallback to default
			setLanguage(section, dflt);
		}
		
		if (!setAutoStart(section, merged)) {
			// fallback to default
			setAutoStart(section, dflt);
		}
		
		return section;
	}
	
	private Cfg.Server createServerSection(Ini merged, Ini dflt) {
		Cfg.Server section = new Cfg.Server();
		
		if (!setHost(section, merged)) {
			// fallback to default
			setHost(section, dflt);
		}
		
		if (!setPort(section, merged)) {
			// fallback to default
			setPort(section, dflt);
		}
		
		return section;
	}
	
	private boolean setHost(Cfg.Server section, Ini ini) {
		String host = ini.get("server", "host");
		
		if (StringUtils.isBlank(host)) {
			return false;
		}
		
		section.setHost(host);
		return true;
	}
	
	/**
	 * A missing or non-numeric port makes setPort throw, so this returns false and
	 * createServerSection falls back to the default port.
	 */
	private boolean setPort(Cfg.Server section, Ini ini) {
		String port = ini.get("server", "port");
		
		try {
			section.setPort(port);
			return true;
		} catch (Exception e) {
			logger.error(String.format("Unable to parse server port [%s].", port), e);
			return false;
		}
	}
	
	private boolean setLanguage(Cfg.Main section, Ini ini) {
		String language = ini.get("main", "language");
		
		try {
			// The created object is discarded; the call only checks that a language can be created
			// for this value, and any exception rejects it.
			ServiceFactory.createLang(language);
			section.setLanguage(language);
			return true;
		} catch (Exception e) {
			logger.error("Unexpected error.", e);
		}
		
		return false;
	}
	
	private boolean setAutoStart(Cfg.Main section, Ini ini) {
		String value = ini.get("main", "autoStart");
		
		// Blank values count as absent so the default applies; non-blank text that is not a truthy
		// word still sets false.
		if (StringUtils.isBlank(value)) {
			return false;
		}
		
		section.setAutoStart(value);
		return true;
	}
	
	private Ini createDefault() {
		Ini ini = new Ini();
		// The defaults come from the classpath resource at the same relative path as the user's
		// file, with a leading "/" for an absolute lookup; on any failure the error is logged and
		// the Ini is returned with whatever it holds.
		try (InputStream defaults = CfgSerializer.class.getResourceAsStream("/" + TachoApp.CFG_FILE_PATH)) {
			ini.load(defaults);
		} catch (Exception e) {
			logger.error("Unable to load default configuration.", e);
		}
		
		return ini;
	}
}
