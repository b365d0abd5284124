/*
 * Stand-in for the license model bundle (not served by any registry): the root of a license file.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.AbstractUser;
import com.in2soft.licensemanager.v002.AuthorizationLevel;
import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.GrantedLicenses;

import org.eclipse.emf.common.util.EList;

/**
 * Root of a license document.
 */
public class GrantedLicensesImpl extends ModelObjectImpl implements GrantedLicenses
{
	public GrantedLicensesImpl()
	{
		super("GrantedLicenses"); //$NON-NLS-1$
	}

	@Override
	public AbstractUser getUser()
	{
		return (AbstractUser) get("user"); //$NON-NLS-1$
	}

	@Override
	public EList<Feature> getFeatures()
	{
		return list("features"); //$NON-NLS-1$
	}

	@Override
	public EList<AuthorizationLevel> getAuthorizationLevels()
	{
		return list("authorizationLevels"); //$NON-NLS-1$
	}
}
