/*
 * Stand-in for the license model bundle (not served by any registry): one granted license.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.License;

import java.util.Date;

/**
 * A license for one feature.
 */
public class LicenseImpl extends ModelObjectImpl implements License
{
	public LicenseImpl()
	{
		super("License"); //$NON-NLS-1$
	}

	@Override
	public String getHardwareid()
	{
		return (String) get("hardwareid"); //$NON-NLS-1$
	}

	@Override
	public Date getExpiration()
	{
		return (Date) get("expiration"); //$NON-NLS-1$
	}

	@Override
	public Date getExpirationFloat()
	{
		return (Date) get("expirationFloat"); //$NON-NLS-1$
	}

	@Override
	public Date getMaintenance()
	{
		return (Date) get("maintenance"); //$NON-NLS-1$
	}

	@Override
	public FeatureAuthorization getFeatureAuthorization()
	{
		return (FeatureAuthorization) get("featureAuthorization"); //$NON-NLS-1$
	}
}
