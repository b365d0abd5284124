/*
 * Stand-in for the license model bundle (not served by any registry): a person.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.Profile;
import com.in2soft.licensemanager.v002.User;

import org.eclipse.emf.common.util.EList;

/**
 * A person with profiles.
 */
public class UserImpl extends AbstractUserImpl implements User
{
	public UserImpl()
	{
		super("User"); //$NON-NLS-1$
	}

	@Override
	public String getFirstname()
	{
		return (String) get("firstname"); //$NON-NLS-1$
	}

	@Override
	public String getLastname()
	{
		return (String) get("lastname"); //$NON-NLS-1$
	}

	@Override
	public EList<Profile> getProfiles()
	{
		return list("profiles"); //$NON-NLS-1$
	}
}
