/*
 * Stand-in for the license model bundle (not served by any registry): a profile of a user.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A profile: its definition (containment) and the user's licenses it covers (cross references).
 */
public interface Profile extends EObject
{
	ProfileDefinition getProfileDefinition();

	EList<License> getContainedLicenses();
}
