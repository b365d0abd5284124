/*
 * Stand-in for the license model bundle (not served by any registry): a licensable feature.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A feature of the feature tree; its container is the parent feature or the GrantedLicenses.
 */
public interface Feature extends EObject
{
	String getId();

	void setId(String value);

	String getName();

	void setName(String value);

	EList<String> getAvailableVersions();

	/** The child features (containment). */
	EList<Feature> getSubFeature();
}
