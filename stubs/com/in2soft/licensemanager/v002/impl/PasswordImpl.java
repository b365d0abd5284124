/*
 * Stand-in for the license model bundle (not served by any registry): password encoding.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.Password;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Keeps the typed password in a plain field, so it is never saved, and encodes it one way.
 */
public class PasswordImpl extends ModelObjectImpl implements Password
{
	/** Fixed salt text put before the password when the encoding is seeded. */
	private static final String SEED = "licensemanager.v002:"; //$NON-NLS-1$

	private String password;

	public PasswordImpl()
	{
		super("Password"); //$NON-NLS-1$
	}

	@Override
	public void setPassword(String value)
	{
		password = value;
	}

	/**
	 * SHA-256 of (seeded ? SEED : "") + password in UTF-8, as lower-case hex in ASCII bytes; a null
	 * password counts as empty.
	 */
	@Override
	public byte[] getPasswordEncoded(boolean seeded)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			String text = (seeded ? SEED : "") + (password == null ? "" : password); //$NON-NLS-1$ //$NON-NLS-2$
			byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(hash).getBytes(StandardCharsets.US_ASCII);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java runtime provides SHA-256.
			throw new IllegalStateException(e);
		}
	}
}
