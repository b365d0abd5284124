/*
 * Stand-in for the license model bundle (not served by any registry): a profile of a user.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.Profile;
import com.in2soft.licensemanager.v002.ProfileDefinition;

import org.eclipse.emf.common.util.EList;

/**
 * A profile and the licenses it covers.
 */
public class ProfileImpl extends ModelObjectImpl implements Profile
{
	public ProfileImpl()
	{
		super("Profile"); //$NON-NLS-1$
	}

	@Override
	public ProfileDefinition getProfileDefinition()
	{
		return (ProfileDefinition) get("profileDefinition"); //$NON-NLS-1$
	}

	@Override
	public EList<License> getContainedLicenses()
	{
		return list("containedLicenses"); //$NON-NLS-1$
	}
}
