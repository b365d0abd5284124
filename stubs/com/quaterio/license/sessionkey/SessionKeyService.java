/*
 * Stand-in for the maker's license-manager library (not served by any registry): session keys.
 */
package com.quaterio.license.sessionkey;

import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.Service;
import com.quaterio.license.decryption.DecryptionService;
import com.quaterio.license.exception.InvalidSessionKeyException;
import com.quaterio.license.hardwareid.HardwareIdService;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;

import org.eclipse.emf.common.util.EList;

/**
 * Session keys. A session key is the Base64 SHA256withRSA signature, checked with the configured
 * public key, of the UTF-8 text: the application key, a line break, the hardware id, a line break,
 * then one line "feature id;granted version;authorization level id" per authorization (a missing
 * value is empty).
 */
public class SessionKeyService implements Service {

	/**
	 * Accepts the session key for the application key and authorizations.
	 *
	 * @throws InvalidSessionKeyException
	 *             when the session key does not verify
	 */
	public void setSessionKey(String applicationKey, EList<FeatureAuthorization> authorizations, String sessionKey)
			throws InvalidSessionKeyException {
		StringBuilder text = new StringBuilder().append(applicationKey).append('\n')
				.append(LicenseManager.INSTANCE.getService(HardwareIdService.class).getHardwareId()).append('\n');
		if (authorizations != null) {
			for (FeatureAuthorization authorization : authorizations) {
				text.append(authorization.getFeature() != null ? authorization.getFeature().getId() : "").append(';')
						.append(authorization.getGrantedVersion() != null ? authorization.getGrantedVersion() : "").append(';')
						.append(authorization.getAuthorizationLevel() != null ? authorization.getAuthorizationLevel().getId() : "")
						.append('\n');
			}
		}
		try {
			LicenseManager.INSTANCE.getService(DecryptionService.class)
					.verify(text.toString().getBytes(StandardCharsets.UTF_8), sessionKey);
		} catch (SignatureException e) {
			throw new InvalidSessionKeyException("The session key does not verify: " + e.getMessage());
		}
	}
}
