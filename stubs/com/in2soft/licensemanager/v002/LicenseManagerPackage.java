/*
 * Stand-in for the license model bundle (not served by any registry): the model's EPackage.
 */
package com.in2soft.licensemanager.v002;

import com.in2soft.licensemanager.v002.impl.LicenseManagerPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The license model; touching {@link #eINSTANCE} registers it under {@link #eNS_URI}.
 */
public interface LicenseManagerPackage extends EPackage
{
	String eNAME = "v002"; //$NON-NLS-1$

	String eNS_URI = "http:///com/in2soft/licensemanager/v002.ecore"; //$NON-NLS-1$

	String eNS_PREFIX = "v002"; //$NON-NLS-1$

	LicenseManagerPackage eINSTANCE = LicenseManagerPackageImpl.init();

	/**
	 * The features named by the code.
	 */
	interface Literals
	{
		EAttribute FEATURE__NAME = (EAttribute) LicenseManagerPackageImpl.feature("Feature", "name"); //$NON-NLS-1$ //$NON-NLS-2$

		EAttribute FEATURE__AVAILABLE_VERSIONS = (EAttribute) LicenseManagerPackageImpl.feature("Feature", "availableVersions"); //$NON-NLS-1$ //$NON-NLS-2$

		EReference FEATURE_AUTHORIZATION__FEATURE = (EReference) LicenseManagerPackageImpl.feature("FeatureAuthorization", "feature"); //$NON-NLS-1$ //$NON-NLS-2$

		EAttribute FEATURE_AUTHORIZATION__GRANTED_VERSION = (EAttribute) LicenseManagerPackageImpl.feature("FeatureAuthorization", "grantedVersion"); //$NON-NLS-1$ //$NON-NLS-2$

		EReference FEATURE_AUTHORIZATION__AUTHORIZATION_LEVEL = (EReference) LicenseManagerPackageImpl.feature("FeatureAuthorization", "authorizationLevel"); //$NON-NLS-1$ //$NON-NLS-2$

		EAttribute AUTHORIZATION_LEVEL__NAME = (EAttribute) LicenseManagerPackageImpl.feature("AuthorizationLevel", "name"); //$NON-NLS-1$ //$NON-NLS-2$

		EReference GRANTED_LICENSES__AUTHORIZATION_LEVELS = (EReference) LicenseManagerPackageImpl.feature("GrantedLicenses", "authorizationLevels"); //$NON-NLS-1$ //$NON-NLS-2$

		EAttribute PROFILE_DEFINITION__NAME = (EAttribute) LicenseManagerPackageImpl.feature("ProfileDefinition", "name"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
