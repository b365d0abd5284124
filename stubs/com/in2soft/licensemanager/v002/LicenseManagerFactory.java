/*
 * Stand-in for the license model bundle (not served by any registry): the model factory.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.ecore.EFactory;

/**
 * Creates the model objects; {@link #create(org.eclipse.emf.ecore.EClass)} makes every type.
 */
public interface LicenseManagerFactory extends EFactory
{
	LicenseManagerFactory eINSTANCE = (LicenseManagerFactory) LicenseManagerPackage.eINSTANCE.getEFactoryInstance();

	Feature createFeature();

	FeatureAuthorization createFeatureAuthorization();

	Password createPassword();

	RegistrationRequest createRegistrationRequest();
}
