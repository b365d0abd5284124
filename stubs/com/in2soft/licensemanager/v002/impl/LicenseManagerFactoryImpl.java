/*
 * Stand-in for the license model bundle (not served by any registry): the model factory.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.LicenseManagerFactory;
import com.in2soft.licensemanager.v002.Password;
import com.in2soft.licensemanager.v002.RegistrationRequest;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the model objects, also for XML loading through {@link #create(EClass)}.
 */
public class LicenseManagerFactoryImpl extends EFactoryImpl implements LicenseManagerFactory
{
	@Override
	public EObject create(EClass eClass)
	{
		switch (eClass.getName())
		{
		case "AuthorizationLevel": return new AuthorizationLevelImpl(); //$NON-NLS-1$
		case "Feature": return new FeatureImpl(); //$NON-NLS-1$
		case "FeatureAuthorization": return new FeatureAuthorizationImpl(); //$NON-NLS-1$
		case "License": return new LicenseImpl(); //$NON-NLS-1$
		case "ProfileDefinition": return new ProfileDefinitionImpl(); //$NON-NLS-1$
		case "Profile": return new ProfileImpl(); //$NON-NLS-1$
		case "User": return new UserImpl(); //$NON-NLS-1$
		case "GrantedLicenses": return new GrantedLicensesImpl(); //$NON-NLS-1$
		case "Password": return new PasswordImpl(); //$NON-NLS-1$
		case "RegistrationRequest": return new RegistrationRequestImpl(); //$NON-NLS-1$
		default: throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public Feature createFeature()
	{
		return new FeatureImpl();
	}

	@Override
	public FeatureAuthorization createFeatureAuthorization()
	{
		return new FeatureAuthorizationImpl();
	}

	@Override
	public Password createPassword()
	{
		return new PasswordImpl();
	}

	@Override
	public RegistrationRequest createRegistrationRequest()
	{
		return new RegistrationRequestImpl();
	}
}
