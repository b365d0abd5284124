/*
 * Implements a JAAS login module that checks a user name and password against the local license
 * service. login hands a state callback, a name callback, a password callback and the module
 * itself to the callback handler. It repeats this until either licenses have been granted or
 * cancel has set the CANCEL state. The handler is expected to call back into authenticate or
 * cancel. commit then adds the licensed user and its licenses to the subject, while abort and
 * logout clear them.
 */
package com.quaterio.license.auth;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.auth.ui.Messages;
import com.quaterio.license.licenseservice.LocalLicenseService;
import com.quaterio.security.auth.ui.AuthCallback;
import com.quaterio.security.auth.ui.LoginStateCallback;
import com.quaterio.security.auth.ui.PasswordCallback;
import com.quaterio.security.auth.ui.exceptions.LoginCanceledException;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Login Module
 *
 */
public class LicenseLoginModule implements LoginModule, AuthCallback {
	/**
	 * In this class only INIT and CANCEL are ever assigned; login maps the other values to message
	 * types.
	 */
	private enum LoginState {
		INIT,
		RETRY,
		ALREADY_LOGGED_IN,
		ERROR,
		CANCEL
	};

	private static final Logger LOGGER = Logger.getLogger(LicenseLoginModule.class.getName());
	private CallbackHandler callbackHandler;
	private Subject subject;

	private NameCallback nameCallback;
	private PasswordCallback passwordCallback;
	protected LoginState state = LoginState.INIT;
	private LoginStateCallback loginStateCallback;

	/**
	 * A non-null value means login has succeeded; subclasses can set it before login runs its
	 * loop.
	 */
	protected GrantedLicenses grantedLicenses;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
	}

	@Override
	public boolean login() throws LoginException {
		int messageType;
		// RETRY maps to 1, ERROR to 2 and ALREADY_LOGGED_IN to 3, while INIT and CANCEL map to 0.
		switch (state) {
		case RETRY:
			messageType = 1;
			break;
		case ALREADY_LOGGED_IN:
			messageType = 3;
			break;
		case ERROR:
			messageType = 2;
			break;
		default:
			messageType = 0;
			break;
		}

		// authenticate reads these callbacks, so it may only be called after login has created
		// them.
		loginStateCallback = new LoginStateCallback(messageType);
		nameCallback = new NameCallback(Messages.get().LoginDialog_Username);
		passwordCallback = new PasswordCallback(Messages.get().LoginDialog_Password, false);
		try {
			do{
				// This is checked before each handler round, so licenses set earlier make login
				// return true without prompting.
				if(grantedLicenses != null)
					return true;
				LOGGER.finer("Hand over the login to the callback handler");
				callbackHandler.handle(new Callback[]{loginStateCallback, nameCallback, passwordCallback, this});
				LOGGER.finer("Callback handler returned. Login successful: "+(grantedLicenses != null));
			}while(state != LoginState.CANCEL);

			throw new LoginCanceledException();
		} catch (Throwable e) {
			LoginException loginException = new LoginException();
			loginException.initCause(e);
			throw loginException;
		}
	}

	@Override
	public boolean commit() throws LoginException {
		// The user principal and the licenses credential are added only on success, and the return
		// value tells whether there was a success.
		if(grantedLicenses != null){
			subject.getPrincipals().add(grantedLicenses.getUser());
			subject.getPrivateCredentials().add(grantedLicenses);
		}
		if(grantedLicenses != null)
			return true;
		else
			return false;
	}

	@Override
	public boolean abort() throws LoginException {
		// Clears the licenses and a cancel so a later login prompts again instead of returning
		// immediately.
		grantedLicenses = null;
		state = LoginState.INIT;
		return true;
	}

	@Override
	public boolean logout() throws LoginException {
		// Only the licenses are cleared; the state and the subject's entries are left as they are.
		grantedLicenses = null;
		return true;
	}


	@Override
	public boolean authenticate() {
		String username = nameCallback.getName();
		// A null password is treated as the empty string, and the same holds if decoding fails.
		String password = "";
		if(passwordCallback.getPassword() != null){
			try {
				password = new String(passwordCallback.getPassword(),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		LocalLicenseService licenseService = LicenseManager.INSTANCE.getLocalLicenseService();
		if(licenseService != null){
			GrantedLicenses grantedLicenses = licenseService.authenticate(username, password);

			if(grantedLicenses != null){
				this.grantedLicenses = grantedLicenses;
			}
			else
			{
				// A failed check sets message type 1 on the shared state callback, so the next
				// handler round shows the retry message.
				loginStateCallback.setMessageType(1);
			}
		}
		// The local variable is out of scope here, so this checks the field, which can also hold
		// licenses from an earlier success.
		if(grantedLicenses != null)
			return true;
		return false;
	}

	@Override
	public boolean cancel() {
		// login ends its loop after the current handler call returns, and then throws
		// LoginCanceledException.
		state = LoginState.CANCEL;
		return true;
	}

}
