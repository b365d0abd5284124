// Stand-in for the maker's login callback library (not served by any registry): tells the login
// dialog which message to show.
package com.quaterio.security.auth.ui;

import javax.security.auth.callback.Callback;

/**
 * Carries the message type of the login dialog: 0 login, 1 retry, 2 error, 3 already logged in.
 */
public class LoginStateCallback implements Callback {

	private int messageType;

	public LoginStateCallback(int messageType) {
		this.messageType = messageType;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
}
