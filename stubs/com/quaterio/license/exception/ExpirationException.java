/*
 * Stand-in for the maker's license-manager library (not served by any registry): a license fault.
 */
package com.quaterio.license.exception;

import com.in2soft.licensemanager.v002.FeatureAuthorization;

/**
 * The license, or its floating part, has expired.
 */
public class ExpirationException extends Exception {

	private static final long serialVersionUID = 1L;

	public final FeatureAuthorization featureAuthorization;

	public ExpirationException(FeatureAuthorization featureAuthorization) {
		super("The license has expired");
		this.featureAuthorization = featureAuthorization;
	}
}
