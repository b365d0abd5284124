/*
 * Stand-in for the maker's license-manager library (not served by any registry): the license store.
 */
package com.quaterio.license.storage;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.license.Service;
import com.quaterio.license.decryption.DecryptionService;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SignatureException;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * The user's license store: the folder licenses of the user folder, holding each verified license
 * file as it came, one per user (a newer one replaces the user's older one).
 */
public class LicenseStorageService implements Service {

	/** The folder of the stored license files. */
	public static File getStoreFolder() {
		return new File(LicenseManagerProperties.getUserFolder(), "licenses");
	}

	/**
	 * @throws IOException
	 *             when the file cannot be read or holds no licenses
	 * @throws SignatureException
	 *             when its signature does not verify
	 * @throws StorageException
	 *             when the store cannot be written
	 */
	public void storeLicense(File file) throws IOException, SignatureException, StorageException {
		store(Files.readAllBytes(file.toPath()));
	}

	/** Stores the content of a license file; see {@link #storeLicense(File)}. */
	public void storeLicense(String license) throws IOException, SignatureException, StorageException {
		store(license.getBytes(StandardCharsets.UTF_8));
	}

	private void store(byte[] content) throws IOException, SignatureException, StorageException {
		GrantedLicenses licenses = LicenseManager.INSTANCE.getService(DecryptionService.class).loadLicenses(content);
		String user = licenses.getUser() != null ? licenses.getUser().getName() : null;
		String name = URLEncoder.encode(user != null ? user : "", StandardCharsets.UTF_8) + ".lic";
		try {
			Files.createDirectories(getStoreFolder().toPath());
			Files.write(new File(getStoreFolder(), name).toPath(), content);
		} catch (IOException e) {
			throw new StorageException(StorageException.INTERNAL_ERROR, e);
		}
	}
}
