/*
 * Stand-in for the license model bundle (not served by any registry): one granted license.
 */
package com.in2soft.licensemanager.v002;

import java.util.Date;

import org.eclipse.emf.ecore.EObject;

/**
 * A license for one feature, optionally bound to a hardware id.
 */
public interface License extends EObject
{
	/** The hardware id the license is bound to, or null. */
	String getHardwareid();

	Date getExpiration();

	/** End of a floating (borrowed) license, or null. */
	Date getExpirationFloat();

	Date getMaintenance();

	/** The granted feature (containment). */
	FeatureAuthorization getFeatureAuthorization();
}
