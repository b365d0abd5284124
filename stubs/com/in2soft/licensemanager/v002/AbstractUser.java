/*
 * Stand-in for the license model bundle (not served by any registry): a licensed account.
 */
package com.in2soft.licensemanager.v002;

import java.security.Principal;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * An account holding licenses; as a {@link Principal} it is named by its user name.
 */
public interface AbstractUser extends EObject, Principal
{
	/** The user name. */
	@Override
	String getName();

	/**
	 * The encoded password: the UTF-8 text of {@link Password#getPasswordEncoded(boolean)} with
	 * seeded = true, never the plain password.
	 */
	String getPassword();

	String getEmail();

	String getCompany();

	String getContactperson();

	/** False while the account is deactivated (the default). */
	boolean isEnabled();

	/** The licenses of this user (containment). */
	EList<License> getAllLicenses();
}
