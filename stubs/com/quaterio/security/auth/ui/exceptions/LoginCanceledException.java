// Stand-in for the maker's login callback library (not served by any registry): thrown when the
// user cancels the login.
package com.quaterio.security.auth.ui.exceptions;

/**
 * The user cancelled the login.
 */
public class LoginCanceledException extends Exception {

	private static final long serialVersionUID = 1L;
}
