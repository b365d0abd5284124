/*
 * Stand-in for the maker's license-manager library (not served by any registry): the license server settings.
 */
package com.quaterio.license;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The license server URL and public key as saved in the settings, the user's file over the
 * shipped one. Saved values are read by the license manager at its next start.
 */
public class LicenseServerProperties {

	private static final Logger LOGGER = Logger.getLogger(LicenseServerProperties.class.getName());

	public static final LicenseServerProperties INSTANCE = new LicenseServerProperties();

	private LicenseServerProperties() {
	}

	/** The saved server URL, "" when unset. */
	public String getServerUrl() {
		return new LicenseManagerProperties().getProperty(LicenseManagerProperties.SERVER_URL, "");
	}

	/** The saved public key, "" when unset. */
	public String getPublicKey() {
		return new LicenseManagerProperties().getProperty(LicenseManagerProperties.PUBLIC_KEY, "");
	}

	public void setServerUrl(String serverUrl) {
		save(LicenseManagerProperties.SERVER_URL, serverUrl);
	}

	public void setPublicKey(String publicKey) {
		save(LicenseManagerProperties.PUBLIC_KEY, publicKey);
	}

	private void save(String key, String value) {
		LicenseManagerProperties properties = new LicenseManagerProperties();
		properties.setProperty(key, value);
		try {
			properties.save();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot save the license server settings", e);
		}
	}
}
