/*
 * Stand-in for the maker's license-manager library (not served by any registry): its settings.
 */
package com.quaterio.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The license manager settings: the file licensemanager.properties shipped with this bundle are
 * the defaults, the user's own file of that name in {@link #getUserFolder()} gives the entries
 * over them. Only the user's entries are saved.
 */
public class LicenseManagerProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(LicenseManagerProperties.class.getName());

	static final String FILE_NAME = "licensemanager.properties";

	static final String SERVER_URL = "licenseServerUrl";

	static final String PUBLIC_KEY = "publicKey";

	/** The license server, null when none or no URL is set. */
	public URL serverUrl;

	/** The Base64 X.509 key that verifies licenses and session keys, "" when unset. */
	public String publicKey;

	public boolean showLicenseServerSettingsDialog;

	public boolean showLicenseUpdateButton;

	public boolean showReleaseLicenseButton;

	public boolean showPasswordField;

	public boolean showLanguageSelection;

	/**
	 * Reads the shipped settings and the user's file over them.
	 */
	public LicenseManagerProperties() {
		super(new Properties());
		try (InputStream in = LicenseManagerProperties.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
			if (in != null)
				defaults.load(in);
			else
				LOGGER.severe("No " + FILE_NAME + " shipped");
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Cannot read the shipped " + FILE_NAME, e);
		}
		File userFile = new File(getUserFolder(), FILE_NAME);
		if (userFile.isFile()) {
			try (InputStream in = new FileInputStream(userFile)) {
				load(in);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Cannot read " + userFile, e);
			}
		}
		update();
	}

	/**
	 * The folder of the user's settings, license store and kept time: the system property
	 * licensemanager.home, else .licensemanager in the user's home.
	 */
	public static File getUserFolder() {
		return new File(System.getProperty("licensemanager.home", System.getProperty("user.home") + "/.licensemanager"));
	}

	/** Sets the public fields from the current values. */
	void update() {
		String url = getProperty(SERVER_URL, "").trim();
		try {
			serverUrl = url.isEmpty() ? null : new URL(url);
		} catch (MalformedURLException e) {
			LOGGER.warning("The license server URL is malformed: " + url);
			serverUrl = null;
		}
		publicKey = getProperty(PUBLIC_KEY, "").trim();
		showLicenseServerSettingsDialog = Boolean.parseBoolean(getProperty("showLicenseServerSettingsDialog"));
		showLicenseUpdateButton = Boolean.parseBoolean(getProperty("showLicenseUpdateButton"));
		showReleaseLicenseButton = Boolean.parseBoolean(getProperty("showReleaseLicenseButton"));
		showPasswordField = Boolean.parseBoolean(getProperty("showPasswordField"));
		showLanguageSelection = Boolean.parseBoolean(getProperty("showLanguageSelection"));
	}

	/** Writes the user's entries to the user's settings file. */
	void save() throws IOException {
		File folder = getUserFolder();
		folder.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(folder, FILE_NAME))) {
			store(out, "License manager settings of this user");
		}
	}
}
