/*
 * Stand-in for the maker's license-manager library (not served by any registry): the installed licenses.
 */
package com.quaterio.license.licenseservice;

import com.in2soft.licensemanager.v002.AbstractUser;
import com.in2soft.licensemanager.v002.AuthorizationLevel;
import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.LicenseManagerFactory;
import com.in2soft.licensemanager.v002.Password;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.Service;
import com.quaterio.license.Validity;
import com.quaterio.license.decryption.DecryptionService;
import com.quaterio.license.exception.ExpirationException;
import com.quaterio.license.exception.HardwareIdException;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.NoMatchingFeatureException;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.exception.VersionMismatchException;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;
import com.quaterio.license.storage.LicenseStorageService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.metadata.Version;
import org.osgi.framework.Bundle;

/**
 * The installed licenses, which are those in the user's license store, each verified again when
 * read; a registered copy of a stored user's licenses stands in place of the stored one. Also
 * checks licenses against licensable units and knows who is logged in.
 */
public class LocalLicenseService implements Service {

	private static final Logger LOGGER = Logger.getLogger(LocalLicenseService.class.getName());

	/** Registered licenses by user name. */
	private final Map<String, GrantedLicenses> registered = new LinkedHashMap<String, GrantedLicenses>();

	private GrantedLicenses loggedIn;

	public synchronized GrantedLicenses[] getAllInstalledLicenses() {
		Map<String, GrantedLicenses> installed = new LinkedHashMap<String, GrantedLicenses>();
		File[] files = LicenseStorageService.getStoreFolder().listFiles();
		if (files != null) {
			Arrays.sort(files);
			DecryptionService decryptionService = LicenseManager.INSTANCE.getService(DecryptionService.class);
			for (File file : files) {
				try {
					GrantedLicenses licenses = decryptionService.loadLicensesFromFile(file);
					if (licenses.getUser() != null && licenses.getUser().getName() != null)
						installed.put(licenses.getUser().getName(), licenses);
				} catch (IOException | SignatureException e) {
					LOGGER.log(Level.WARNING, "Ignoring the stored license " + file, e);
				}
			}
		}
		for (Map.Entry<String, GrantedLicenses> entry : registered.entrySet()) {
			if (installed.containsKey(entry.getKey()))
				installed.put(entry.getKey(), entry.getValue());
		}
		return installed.values().toArray(new GrantedLicenses[installed.size()]);
	}

	public String[] getAllLocalUserNames() {
		List<String> names = new ArrayList<String>();
		for (GrantedLicenses licenses : getAllInstalledLicenses())
			names.add(licenses.getUser().getName());
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Logs the user in when the encoded password equals that of the installed user.
	 *
	 * @return the user's licenses, or null when no installed user matches
	 */
	public synchronized GrantedLicenses authenticate(String username, String password) {
		Password typed = LicenseManagerFactory.eINSTANCE.createPassword();
		typed.setPassword(password);
		String encoded = new String(typed.getPasswordEncoded(true), StandardCharsets.UTF_8);
		for (GrantedLicenses licenses : getAllInstalledLicenses()) {
			AbstractUser user = licenses.getUser();
			if (user.getName().equals(username) && encoded.equals(user.getPassword())) {
				loggedIn = licenses;
				return licenses;
			}
		}
		return null;
	}

	/** The licenses of the logged-in user. */
	public synchronized GrantedLicenses getInstalledLicenses() throws SignatureException, IOException, InvalidLoginException {
		if (loggedIn == null)
			throw new InvalidLoginException("Nobody is logged in");
		return loggedIn;
	}

	public synchronized String getUsername() throws InvalidLoginException {
		if (loggedIn == null)
			throw new InvalidLoginException("Nobody is logged in");
		return loggedIn.getUser().getName();
	}

	/**
	 * Puts the licenses in place of the stored ones of the same user (and of the logged-in ones
	 * when they are that user's); licenses of a user without stored licenses are not installed.
	 */
	public synchronized void registerLicense(GrantedLicenses licenses) {
		if (licenses == null || licenses.getUser() == null || licenses.getUser().getName() == null)
			return;
		String name = licenses.getUser().getName();
		registered.put(name, licenses);
		if (loggedIn != null && name.equals(loggedIn.getUser().getName()))
			loggedIn = licenses;
	}

	/** Verifies and registers the content of a license file. */
	public void registerLicense(String license) throws SignatureException, IOException {
		registerLicense(LicenseManager.INSTANCE.getService(DecryptionService.class)
				.loadLicenses(license.getBytes(StandardCharsets.UTF_8)));
	}

	public boolean hasFloatingLicense() {
		return !LicenseManager.INSTANCE.getFloatingLicenseService().getInstalledFloatingLicenses().isEmpty();
	}

	/**
	 * Returns the licenses for the unit's feature that are valid on this hardware id, now and for
	 * the unit's version. When there are none, the fault of the last license for the feature is
	 * thrown, or NoMatchingFeatureException when none is for it.
	 */
	public Set<License> findLicenses(ILicensableUnit unit, Collection<License> licenses)
			throws PlatformSetupException, NoMatchingFeatureException, HardwareIdException, ExpirationException,
			VersionMismatchException {
		HardwareIdService hardwareIdService = LicenseManager.INSTANCE.getService(HardwareIdService.class);
		if (unit == null || unit.getId() == null || hardwareIdService == null)
			throw new PlatformSetupException("No licensable unit or hardware id service");
		String hardwareId = String.valueOf(hardwareIdService.getHardwareId());
		Date now = new Date();
		Set<License> found = new LinkedHashSet<License>();
		License rejected = null;
		for (License license : licenses) {
			FeatureAuthorization authorization = license.getFeatureAuthorization();
			if (authorization == null || authorization.getFeature() == null
					|| !unit.getId().equals(authorization.getFeature().getId()))
				continue;
			try {
				check(license, unit, hardwareId, now);
				found.add(license);
			} catch (HardwareIdException | ExpirationException | VersionMismatchException e) {
				rejected = license;
			}
		}
		if (found.isEmpty()) {
			if (rejected == null)
				throw new NoMatchingFeatureException("No license for " + unit.getId());
			check(rejected, unit, hardwareId, now);
		}
		return found;
	}

	private static void check(License license, ILicensableUnit unit, String hardwareId, Date now)
			throws HardwareIdException, ExpirationException, VersionMismatchException {
		FeatureAuthorization authorization = license.getFeatureAuthorization();
		if (license.getHardwareid() != null && !license.getHardwareid().equals(hardwareId))
			throw new HardwareIdException(authorization, license.getExpiration());
		if ((license.getExpiration() != null && license.getExpiration().before(now))
				|| (license.getExpirationFloat() != null && license.getExpirationFloat().before(now)))
			throw new ExpirationException(authorization);
		Version requested = version(unit.getVersion());
		Version granted = version(authorization.getGrantedVersion());
		if (granted.compareTo(requested) < 0)
			throw new VersionMismatchException(authorization, requested, granted);
	}

	/** The version, 0.0.0 when it is missing or malformed. */
	private static Version version(String version) {
		try {
			if (version != null && !version.trim().isEmpty())
				return Version.create(version.trim());
		} catch (IllegalArgumentException e) {
			LOGGER.fine("Malformed version " + version);
		}
		return Version.create("0.0.0");
	}

	/** The validity of the licenses for all units: the fault of the first unit without a valid license. */
	public Validity getValidity(Collection<ILicensableUnit> units, Collection<License> licenses) throws PlatformSetupException {
		if (units == null || units.isEmpty())
			throw new PlatformSetupException("No licensable units are configured");
		for (ILicensableUnit unit : units) {
			try {
				findLicenses(unit, licenses);
			} catch (NoMatchingFeatureException e) {
				return Validity.NO_LICENSE;
			} catch (HardwareIdException e) {
				return Validity.INVALID_LICENSE;
			} catch (ExpirationException e) {
				return Validity.EXPIRED;
			} catch (VersionMismatchException e) {
				return Validity.NO_APPROPRIATE_LICENSE;
			}
		}
		return Validity.VALID;
	}

	/**
	 * The highest authorization level id that the logged-in user's valid licenses grant for the
	 * bundle's units, -1 when they grant none.
	 */
	public int getAuthorisationLevel(Bundle bundle) throws PlatformSetupException, InvalidLoginException {
		List<License> licenses;
		synchronized (this) {
			if (loggedIn == null)
				throw new InvalidLoginException("Nobody is logged in");
			licenses = new ArrayList<License>(loggedIn.getUser().getAllLicenses());
		}
		LicensableUnitProvider provider = LicenseManager.INSTANCE.getService(LicensableUnitProvider.class);
		Set<ILicensableUnit> units = provider != null ? provider.getLicensableUnits(bundle) : null;
		if (units == null || units.isEmpty())
			throw new PlatformSetupException("No licensable units for " + bundle.getSymbolicName());
		int level = -1;
		for (ILicensableUnit unit : units) {
			try {
				for (License license : findLicenses(unit, licenses)) {
					AuthorizationLevel granted = license.getFeatureAuthorization().getAuthorizationLevel();
					if (granted != null)
						level = Math.max(level, granted.getId());
				}
			} catch (NoMatchingFeatureException | HardwareIdException | ExpirationException | VersionMismatchException e) {
				LOGGER.fine("No valid license for " + unit + ": " + e.getMessage());
			}
		}
		return level;
	}
}
