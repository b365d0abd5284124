/*
 * Stand-in for the license model bundle (not served by any registry): password encoding.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.ecore.EObject;

/**
 * Holds a typed password (never saved) and gives its one-way encoding.
 */
public interface Password extends EObject
{
	void setPassword(String value);

	/**
	 * The SHA-256 hash of the password as lower-case hex text in ASCII bytes; seeded mixes a
	 * fixed salt text in before the password.
	 */
	byte[] getPasswordEncoded(boolean seeded);
}
