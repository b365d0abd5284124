/*
 * Stand-in for the license server client bundle (not served by any registry): a server fault.
 */
package com.in2soft.licensemanager.soap.exceptions;

/**
 * The registration request of the account was rejected.
 */
public class RegistrationRequestRejectedException extends AbstractUserStateException
{
	private static final long serialVersionUID = 1L;

	public RegistrationRequestRejectedException()
	{
		super();
	}

	public RegistrationRequestRejectedException(String message)
	{
		super(message);
	}
}
