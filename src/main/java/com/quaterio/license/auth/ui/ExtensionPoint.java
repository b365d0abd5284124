package com.quaterio.license.auth.ui;

/**
 * {@link ExtensionPoint} aggregates several constants that are being used to accept configuration
 * parameters from clients of the licensing suite. 
 *
 */
public class ExtensionPoint {

	/**
	 * Extension point id for the license management suite 
	 */
	public static final String ID = "com.quaterio.license.auth";

	/* ========================================================================= */
	/* Extension Point elements and attributes */
	/* ========================================================================= */

	/**
	 * Extension point element id for the {@link ExtendedLoginDialog}
	 */
	public static final String EXTENDED_LOGIN_DIALOG_ID = "ExtendedLoginDialog";

	/**
	 * Extension point element id for the {@link ExtendedLoginDialog}
	 */
	public static final String USERNAME_DROPDOWN = "UsernameDropDown";

	/**
	 * Extension point element attribute for the {@link ExtendedLoginDialog} to show the "Remember Me" button
	 */
	public static final String SHOW_REMEMBER_ME_BUTTON = "ShowRememberMeButton";

	/**
	 * Extension point element id for the {@link ExtendedLoginDialog}
	 */
	public static final String REMEMBER_PASSWORD = "RememberPassword";

	/**
	 * Extension point element id for the {@link ExtendedLoginDialog}
	 */
	public static final String REMEMBER_USERNAME = "RememberUsername";

	/** 
	 * Extension point element id for the {@link LicenseDialog}
	 */
	public static final String LOGIN_DIALOG_ID = "LicenseDialog";

	/**
	 * Extension point element attribute for the {@link LicenseDialog} to show the "Floating Licenses" button
	 */
	public static final String SHOW_FLOATING_LICENSES_BUTTON = "ShowFloatingLicenses";

	/**
	 * Extension point element attribute for the {@link LicenseDialog} to show the "Release License" button
	 */
	public static final String SHOW_RELEASE_LICENSE_BUTTON = "ShowReleaseLicenseButton";
}
