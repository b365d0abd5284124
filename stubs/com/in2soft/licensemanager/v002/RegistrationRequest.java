/*
 * Stand-in for the license model bundle (not served by any registry): a license request.
 */
package com.in2soft.licensemanager.v002;

import java.util.Date;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The user data, hardware id and requested features (containment) of a license request.
 */
public interface RegistrationRequest extends EObject
{
	void setFirstname(String value);

	void setLastname(String value);

	void setEmail(String value);

	void setCompany(String value);

	void setAddress(String value);

	void setPhone(String value);

	void setFax(String value);

	void setLocale(String value);

	/** Sets the contact person. */
	void setContactpserson(String value);

	void setCreation(Date value);

	/** Sets the encoded password text. */
	void setPassword(String value);

	void setHardwareid(String value);

	EList<Feature> getFeatures();
}
