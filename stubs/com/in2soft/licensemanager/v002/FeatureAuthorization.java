/*
 * Stand-in for the license model bundle (not served by any registry): a granted feature.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.ecore.EObject;

/**
 * Grants a feature (a cross reference) in a version and at an authorization level.
 */
public interface FeatureAuthorization extends EObject
{
	Feature getFeature();

	void setFeature(Feature value);

	String getGrantedVersion();

	void setGrantedVersion(String value);

	AuthorizationLevel getAuthorizationLevel();

	void setAuthorizationLevel(AuthorizationLevel value);
}
