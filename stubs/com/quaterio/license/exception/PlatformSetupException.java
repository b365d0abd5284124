/*
 * Stand-in for the maker's license-manager library (not served by any registry): a setup fault.
 */
package com.quaterio.license.exception;

/**
 * The license infrastructure is incomplete, e.g. no licensable units are configured.
 */
public class PlatformSetupException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlatformSetupException(String message) {
		super(message);
	}
}
