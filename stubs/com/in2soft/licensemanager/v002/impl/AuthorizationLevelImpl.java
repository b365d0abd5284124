/*
 * Stand-in for the license model bundle (not served by any registry): an authorization level.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.AuthorizationLevel;

/**
 * A named level.
 */
public class AuthorizationLevelImpl extends ModelObjectImpl implements AuthorizationLevel
{
	public AuthorizationLevelImpl()
	{
		super("AuthorizationLevel"); //$NON-NLS-1$
	}

	@Override
	public int getId()
	{
		return (Integer) get("id"); //$NON-NLS-1$
	}

	@Override
	public String getName()
	{
		return (String) get("name"); //$NON-NLS-1$
	}
}
