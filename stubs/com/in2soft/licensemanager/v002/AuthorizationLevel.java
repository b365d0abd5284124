/*
 * Stand-in for the license model bundle (not served by any registry): an authorization level.
 */
package com.in2soft.licensemanager.v002;

import org.eclipse.emf.ecore.EObject;

/**
 * A named level; a higher id grants more.
 */
public interface AuthorizationLevel extends EObject
{
	int getId();

	String getName();
}
