/*
 * Stand-in for the license model bundle (not served by any registry): a license request.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.RegistrationRequest;

import java.util.Date;

import org.eclipse.emf.common.util.EList;

/**
 * The data of a license request.
 */
public class RegistrationRequestImpl extends ModelObjectImpl implements RegistrationRequest
{
	public RegistrationRequestImpl()
	{
		super("RegistrationRequest"); //$NON-NLS-1$
	}

	@Override
	public void setFirstname(String value)
	{
		set("firstname", value); //$NON-NLS-1$
	}

	@Override
	public void setLastname(String value)
	{
		set("lastname", value); //$NON-NLS-1$
	}

	@Override
	public void setEmail(String value)
	{
		set("email", value); //$NON-NLS-1$
	}

	@Override
	public void setCompany(String value)
	{
		set("company", value); //$NON-NLS-1$
	}

	@Override
	public void setAddress(String value)
	{
		set("address", value); //$NON-NLS-1$
	}

	@Override
	public void setPhone(String value)
	{
		set("phone", value); //$NON-NLS-1$
	}

	@Override
	public void setFax(String value)
	{
		set("fax", value); //$NON-NLS-1$
	}

	@Override
	public void setLocale(String value)
	{
		set("locale", value); //$NON-NLS-1$
	}

	@Override
	public void setContactpserson(String value)
	{
		set("contactperson", value); //$NON-NLS-1$
	}

	@Override
	public void setCreation(Date value)
	{
		set("creation", value); //$NON-NLS-1$
	}

	@Override
	public void setPassword(String value)
	{
		set("password", value); //$NON-NLS-1$
	}

	@Override
	public void setHardwareid(String value)
	{
		set("hardwareid", value); //$NON-NLS-1$
	}

	@Override
	public EList<Feature> getFeatures()
	{
		return list("features"); //$NON-NLS-1$
	}
}
