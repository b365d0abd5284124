/*
 * Stand-in for the license model bundle (not served by any registry): an account.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.AbstractUser;
import com.in2soft.licensemanager.v002.License;

import org.eclipse.emf.common.util.EList;

/**
 * An account; {@link #getName()} is the user name.
 */
public abstract class AbstractUserImpl extends ModelObjectImpl implements AbstractUser
{
	protected AbstractUserImpl(String className)
	{
		super(className);
	}

	@Override
	public String getName()
	{
		return (String) get("name"); //$NON-NLS-1$
	}

	@Override
	public String getPassword()
	{
		return (String) get("password"); //$NON-NLS-1$
	}

	@Override
	public String getEmail()
	{
		return (String) get("email"); //$NON-NLS-1$
	}

	@Override
	public String getCompany()
	{
		return (String) get("company"); //$NON-NLS-1$
	}

	@Override
	public String getContactperson()
	{
		return (String) get("contactperson"); //$NON-NLS-1$
	}

	@Override
	public boolean isEnabled()
	{
		return (Boolean) get("enabled"); //$NON-NLS-1$
	}

	@Override
	public EList<License> getAllLicenses()
	{
		return list("allLicenses"); //$NON-NLS-1$
	}
}
