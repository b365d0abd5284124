/*
 * Stand-in for the license server client bundle (not served by any registry): a server fault.
 */
package com.in2soft.licensemanager.soap.exceptions;

/**
 * The account is deactivated.
 */
public class AbstractUserDeactivatedException extends AbstractUserStateException
{
	private static final long serialVersionUID = 1L;

	public AbstractUserDeactivatedException()
	{
		super();
	}

	public AbstractUserDeactivatedException(String message)
	{
		super(message);
	}
}
