/*
 * Stand-in for the maker's license-manager library (not served by any registry): a time fault.
 */
package com.quaterio.license.exception;

/**
 * The time could not be confirmed by the NTP server.
 */
public class InvalidTimeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Long ntpTime;

	/**
	 * @param ntpTime
	 *            the time the NTP server gave, in milliseconds, or null when it gave none
	 */
	public InvalidTimeException(String message, Long ntpTime) {
		super(message);
		this.ntpTime = ntpTime;
	}

	public Long getNtpTime() {
		return ntpTime;
	}
}
