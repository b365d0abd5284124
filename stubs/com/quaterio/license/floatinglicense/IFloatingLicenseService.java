/*
 * Stand-in for the maker's license-manager library (not served by any registry): floating licenses.
 */
package com.quaterio.license.floatinglicense;

import com.in2soft.licensemanager.v002.GrantedLicenses;

/**
 * Floating licenses, borrowed from the license server for a time.
 */
public interface IFloatingLicenseService {

	/**
	 * Gives the installed floating licenses back.
	 *
	 * @return the licenses left, or null when none are installed
	 */
	GrantedLicenses releaseAllFloatingLicenses();
}
