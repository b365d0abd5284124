/*
 * Stand-in for the maker's license-manager library (not served by any registry): a license fault.
 */
package com.quaterio.license.exception;

import com.in2soft.licensemanager.v002.FeatureAuthorization;

import java.util.Date;

/**
 * The license is bound to another hardware id.
 */
public class HardwareIdException extends Exception {

	private static final long serialVersionUID = 1L;

	public final FeatureAuthorization featureAuthorization;

	/** The expiration date of the license. */
	public final Date expirationDate;

	public HardwareIdException(FeatureAuthorization featureAuthorization, Date expirationDate) {
		super("The license is bound to another hardware id");
		this.featureAuthorization = featureAuthorization;
		this.expirationDate = expirationDate;
	}
}
