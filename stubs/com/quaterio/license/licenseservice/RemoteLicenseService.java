/*
 * Stand-in for the maker's license-manager library (not served by any registry): the license server.
 * This stand-in refuses every request and opens no connection.
 */
package com.quaterio.license.licenseservice;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.soap.exceptions.InvalidPasswordException;
import com.in2soft.licensemanager.soap.exceptions.RegistrationRequestRejectedException;
import com.in2soft.licensemanager.soap.exceptions.UnknownUserException;
import com.in2soft.licensemanager.v002.RegistrationRequest;
import com.quaterio.license.Service;

import java.io.IOException;
import java.security.SignatureException;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * The license server, which refuses every request.
 */
public class RemoteLicenseService implements Service {

	static final String REFUSED = "The license server refuses the request";

	/**
	 * Would send the request and return the demo license file; refused.
	 */
	public String sendRegistrationRequest(RegistrationRequest registrationRequest)
			throws IOException, AbstractUserStateException {
		throw new RegistrationRequestRejectedException(REFUSED);
	}

	/**
	 * Would fetch the logged-in user's licenses; refused.
	 */
	public void syncLicense() throws IOException, AbstractUserStateException {
		throw new RegistrationRequestRejectedException(REFUSED);
	}

	/**
	 * Would change the user's password, given encoded; refused.
	 */
	public void changePassword(String username, String oldPassword, String newPassword) throws IOException,
			InvalidPasswordException, UnknownUserException, SignatureException, StorageException {
		throw new UnknownUserException(REFUSED);
	}
}
