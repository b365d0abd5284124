/*
 * Stand-in for the license model bundle (not served by any registry): a licensable feature.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.Feature;

import org.eclipse.emf.common.util.EList;

/**
 * A feature of the feature tree.
 */
public class FeatureImpl extends ModelObjectImpl implements Feature
{
	public FeatureImpl()
	{
		super("Feature"); //$NON-NLS-1$
	}

	@Override
	public String getId()
	{
		return (String) get("id"); //$NON-NLS-1$
	}

	@Override
	public void setId(String value)
	{
		set("id", value); //$NON-NLS-1$
	}

	@Override
	public String getName()
	{
		return (String) get("name"); //$NON-NLS-1$
	}

	@Override
	public void setName(String value)
	{
		set("name", value); //$NON-NLS-1$
	}

	@Override
	public EList<String> getAvailableVersions()
	{
		return list("availableVersions"); //$NON-NLS-1$
	}

	@Override
	public EList<Feature> getSubFeature()
	{
		return list("subFeature"); //$NON-NLS-1$
	}
}
