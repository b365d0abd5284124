/*
 * Stand-in for the maker's license-manager library (not served by any registry): its entry point.
 */
package com.quaterio.license;

import com.quaterio.license.floatinglicense.FloatingLicenseService;
import com.quaterio.license.licenseservice.LocalLicenseService;
import com.quaterio.license.licenseservice.RemoteLicenseService;

import java.util.Properties;

/**
 * Entry point of the license manager: its services and settings.
 */
public interface LicenseManager {

	LicenseManager INSTANCE = LicenseManagerImpl.INSTANCE;

	/**
	 * Returns the service of the given type: one registered in the OSGi service registry first,
	 * else the license manager's own, or null when there is none.
	 */
	<T extends Service> T getService(Class<T> type);

	LocalLicenseService getLocalLicenseService();

	RemoteLicenseService getRemoteLicenseService();

	FloatingLicenseService getFloatingLicenseService();

	LicenseManagerProperties getProperties();

	/**
	 * Takes the given settings and saves them to the user's settings file.
	 */
	void setProperties(Properties properties);
}
