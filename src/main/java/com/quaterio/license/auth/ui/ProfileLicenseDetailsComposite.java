package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.Profile;
import com.quaterio.license.licenseableunit.ILicensableUnit;

import java.util.Collection;

import org.eclipse.swt.widgets.Composite;

/**
 * The Class ProfileLicenseDetailsComposite extends from Composite.
 */
public abstract class ProfileLicenseDetailsComposite extends Composite{

	/**
	 * Instantiates a new profile license details composite.
	 *
	 * @param parent the parent
	 * @param style the style
	 */
	public ProfileLicenseDetailsComposite(Composite parent, int style) {
		// Subclasses render licenses or profiles; each show method is expected to replace what was
		// shown before.
		super(parent, style);
	}

	/**
	 * Show license details.
	 *
	 * @param licenses the licenses
	 * @param licensableUnits the licensable units
	 */
	public abstract void showLicenseDetails(Collection<License> licenses, Collection<ILicensableUnit> licensableUnits);
	
	/**
	 * Show profile details.
	 *
	 * @param profiles the profiles
	 * @param licenses the licenses
	 * @param licensableUnits the list of Licensable units
	 */
	public abstract void showProfileDetails(Collection<Profile> profiles, Collection<License> licenses, Collection<ILicensableUnit> licensableUnits);
	
	/**
	 * Clear the details page.
	 */
	public abstract void clear();
}
