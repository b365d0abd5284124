/*
 * Stand-in for the maker's license-manager library (not served by any registry): a login fault.
 */
package com.quaterio.license.exception;

/**
 * Nobody is logged in.
 */
public class InvalidLoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLoginException(String message) {
		super(message);
	}
}
