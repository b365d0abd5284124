/*
 * Stand-in for the maker's license-manager library (not served by any registry): floating licenses.
 * The license server parts are refused, as the license server refuses every request.
 */
package com.quaterio.license.floatinglicense;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.soap.exceptions.RegistrationRequestRejectedException;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.Profile;
import com.in2soft.licensemanager.v002.ProfileDefinition;
import com.in2soft.licensemanager.v002.User;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.Service;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.licenseservice.LocalLicenseService;

import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.common.util.EList;

/**
 * Floating licenses: the installed licenses with a float expiry. They are those of the logged-in
 * user, or of all installed users while nobody is logged in.
 */
public class FloatingLicenseService implements IFloatingLicenseService, Service {

	private static final String REFUSED = "The license server refuses the request";

	public List<License> getInstalledFloatingLicenses() {
		List<License> floating = new ArrayList<License>();
		for (GrantedLicenses licenses : installed()) {
			for (License license : licenses.getUser().getAllLicenses()) {
				if (license.getExpirationFloat() != null)
					floating.add(license);
			}
		}
		return floating;
	}

	/**
	 * Removes the floating licenses from the installed ones and registers what is left.
	 */
	@Override
	public GrantedLicenses releaseAllFloatingLicenses() {
		List<License> floating = getInstalledFloatingLicenses();
		GrantedLicenses[] installed = installed();
		LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
		for (GrantedLicenses licenses : installed) {
			licenses.getUser().getAllLicenses().removeAll(floating);
			if (licenses.getUser() instanceof User) {
				for (Profile profile : ((User) licenses.getUser()).getProfiles())
					profile.getContainedLicenses().removeAll(floating);
			}
			localLicenseService.registerLicense(licenses);
		}
		return installed.length > 0 ? installed[0] : null;
	}

	/** Would list the floating licenses the server has free; refused. */
	public EList<ProfileDefinition> getAllAvailableNetworkLicenses() throws IOException, AbstractUserStateException {
		throw new RegistrationRequestRejectedException(REFUSED);
	}

	/** Would borrow the profiles' licenses until the given time (null: the server's default); refused. */
	public GrantedLicenses occupyFloatingLicense(List<ProfileDefinition> profileDefinitions, Date expiration)
			throws IOException, AbstractUserStateException {
		throw new RegistrationRequestRejectedException(REFUSED);
	}

	/** Would extend the float expiry of the installed floating licenses; refused. */
	public void prolongAllFloatingLicense() throws IOException, AbstractUserStateException {
		throw new RegistrationRequestRejectedException(REFUSED);
	}

	private GrantedLicenses[] installed() {
		LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
		try {
			return new GrantedLicenses[] { localLicenseService.getInstalledLicenses() };
		} catch (InvalidLoginException | SignatureException | IOException e) {
			return localLicenseService.getAllInstalledLicenses();
		}
	}
}
