/*
 * Stand-in for the maker's license-manager library (not served by any registry): the outcome of a check.
 */
package com.quaterio.license;

/**
 * The outcome of a license check: a positive code is valid, a negative one names the fault.
 */
public enum Validity {
	VALID(1),
	/** A license for another hardware id. */
	INVALID_LICENSE(-1),
	EXPIRED(-2),
	/** No license for a unit. */
	NO_LICENSE(-5),
	/** Only licenses of a lower version than the unit asks for. */
	NO_APPROPRIATE_LICENSE(-6);

	private final int code;

	private Validity(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
