/*
 * Stand-in for the maker's license-manager library (not served by any registry): a license fault.
 */
package com.quaterio.license.exception;

import com.in2soft.licensemanager.v002.FeatureAuthorization;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * The license grants a lower version than the licensable unit asks for.
 */
public class VersionMismatchException extends Exception {

	private static final long serialVersionUID = 1L;

	public final FeatureAuthorization featureAuthorization;

	public final Version requestedVersion;

	public final Version grantedVersion;

	public VersionMismatchException(FeatureAuthorization featureAuthorization, Version requestedVersion, Version grantedVersion) {
		super("Version " + requestedVersion + " is asked for, " + grantedVersion + " is granted");
		this.featureAuthorization = featureAuthorization;
		this.requestedVersion = requestedVersion;
		this.grantedVersion = grantedVersion;
	}
}
