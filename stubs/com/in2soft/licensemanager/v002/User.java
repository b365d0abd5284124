/*
 * Stand-in for the license model bundle (not served by any registry): a person with profiles.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.common.util.EList;

/**
 * A named person; profiles group some of its licenses.
 */
public interface User extends AbstractUser
{
	String getFirstname();

	String getLastname();

	/** The profiles of this user (containment). */
	EList<Profile> getProfiles();
}
