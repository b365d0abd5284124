/*
 * Stand-in for the license model bundle (not served by any registry): a profile definition.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A named set of feature authorizations (containment), also offered as a floating license.
 */
public interface ProfileDefinition extends EObject
{
	String getName();

	EList<FeatureAuthorization> getAuthorizedFeatures();
}
