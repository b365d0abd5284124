/*
 * Stand-in for the license model bundle (not served by any registry): the root of a license file.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Root of a license document: the user with its licenses, the feature tree and the authorization
 * levels, all contained here.
 */
public interface GrantedLicenses extends EObject
{
	AbstractUser getUser();

	/** The top-level features; sub-features hang below them. */
	EList<Feature> getFeatures();

	EList<AuthorizationLevel> getAuthorizationLevels();
}
