/*
 * Stand-in for the license server client bundle (not served by any registry): a server fault.
 */
package com.in2soft.licensemanager.soap.exceptions;

/**
 * The license server knows no such user.
 */
public class UnknownUserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnknownUserException()
	{
		super();
	}

	public UnknownUserException(String message)
	{
		super(message);
	}
}
