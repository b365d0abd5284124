/*
 * Stand-in for the license model bundle (not served by any registry): a profile definition.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.ProfileDefinition;

import org.eclipse.emf.common.util.EList;

/**
 * A named set of feature authorizations.
 */
public class ProfileDefinitionImpl extends ModelObjectImpl implements ProfileDefinition
{
	public ProfileDefinitionImpl()
	{
		super("ProfileDefinition"); //$NON-NLS-1$
	}

	@Override
	public String getName()
	{
		return (String) get("name"); //$NON-NLS-1$
	}

	@Override
	public EList<FeatureAuthorization> getAuthorizedFeatures()
	{
		return list("authorizedFeatures"); //$NON-NLS-1$
	}
}
