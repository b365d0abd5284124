/*
 * Stand-in for the license server client bundle (not served by any registry): a server fault.
 */
package com.in2soft.licensemanager.soap.exceptions;

/**
 * The given password is wrong.
 */
public class InvalidPasswordException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidPasswordException()
	{
		super();
	}

	public InvalidPasswordException(String message)
	{
		super(message);
	}
}
