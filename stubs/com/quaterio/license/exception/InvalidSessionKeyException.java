/*
 * Stand-in for the maker's license-manager library (not served by any registry): a session key fault.
 */
package com.quaterio.license.exception;

/**
 * The session key does not verify.
 */
public class InvalidSessionKeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSessionKeyException(String message) {
		super(message);
	}
}
