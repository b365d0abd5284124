/*
 * Stand-in for the license model bundle (not served by any registry): a granted feature.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.AuthorizationLevel;
import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.FeatureAuthorization;

/**
 * Grants a feature in a version and at a level.
 */
public class FeatureAuthorizationImpl extends ModelObjectImpl implements FeatureAuthorization
{
	public FeatureAuthorizationImpl()
	{
		super("FeatureAuthorization"); //$NON-NLS-1$
	}

	@Override
	public Feature getFeature()
	{
		return (Feature) get("feature"); //$NON-NLS-1$
	}

	@Override
	public void setFeature(Feature value)
	{
		set("feature", value); //$NON-NLS-1$
	}

	@Override
	public String getGrantedVersion()
	{
		return (String) get("grantedVersion"); //$NON-NLS-1$
	}

	@Override
	public void setGrantedVersion(String value)
	{
		set("grantedVersion", value); //$NON-NLS-1$
	}

	@Override
	public AuthorizationLevel getAuthorizationLevel()
	{
		return (AuthorizationLevel) get("authorizationLevel"); //$NON-NLS-1$
	}

	@Override
	public void setAuthorizationLevel(AuthorizationLevel value)
	{
		set("authorizationLevel", value); //$NON-NLS-1$
	}
}
