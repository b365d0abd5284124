/*
 * Stand-in for the license server client bundle (not served by any registry): a server fault.
 */
package com.in2soft.licensemanager.soap.exceptions;

/**
 * The license server refused a request because of the state of the account.
 */
public class AbstractUserStateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AbstractUserStateException()
	{
		super();
	}

	public AbstractUserStateException(String message)
	{
		super(message);
	}
}
