// Stand-in for the maker's login callback library (not served by any registry): the callback a
// login module hands to its callback handler so the login dialog can trigger or cancel the login.
package com.quaterio.security.auth.ui;

import javax.security.auth.callback.Callback;

/**
 * Lets the callback handler ask the login module to check the entered credentials or to stop.
 */
public interface AuthCallback extends Callback {

	/**
	 * Checks the credentials of the other callbacks.
	 * 
	 * @return true if the login succeeded
	 */
	boolean authenticate();

	/**
	 * Cancels the login.
	 * 
	 * @return true if the login was cancelled
	 */
	boolean cancel();
}
