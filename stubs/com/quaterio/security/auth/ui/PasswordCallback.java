// Stand-in for the maker's login callback library (not served by any registry): a password
// callback that holds the password as bytes.
package com.quaterio.security.auth.ui;

import javax.security.auth.callback.Callback;

/**
 * Asks for a password; the handler stores it as bytes (UTF-8).
 */
public class PasswordCallback implements Callback {

	private final String prompt;
	private final boolean echoOn;
	private byte[] password;

	public PasswordCallback(String prompt, boolean echoOn) {
		this.prompt = prompt;
		this.echoOn = echoOn;
	}

	public String getPrompt() {
		return prompt;
	}

	/**
	 * @return true if the password may be shown while typed
	 */
	public boolean isEchoOn() {
		return echoOn;
	}

	/**
	 * @return the entered password, null if none was set
	 */
	public byte[] getPassword() {
		return password;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}
}
