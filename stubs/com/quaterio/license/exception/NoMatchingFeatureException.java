/*
 * Stand-in for the maker's license-manager library (not served by any registry): a license fault.
 */
package com.quaterio.license.exception;

/**
 * No license is for the licensable unit.
 */
public class NoMatchingFeatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoMatchingFeatureException(String message) {
		super(message);
	}
}
