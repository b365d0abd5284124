/*
 * Handles login callbacks by opening the license server settings dialog first, but only when the
 * properties enable it and either the server URL or the public key is empty. It then opens the
 * login dialog with all local user names and the callbacks. Both dialogs run through syncExec on
 * the default display, so the calling thread waits for each in turn.
 */
package com.quaterio.license.auth.ui;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseServerProperties;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.eclipse.swt.widgets.Display;

/**
 * Default implementation of callback handler
 * 
 *
 */
public class ExtendedLoginDialogFactory implements CallbackHandler {


	@Override
	public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		boolean showLicenseServerSettingsDialog = LicenseManager.INSTANCE.getProperties().showLicenseServerSettingsDialog;
		
		if(showLicenseServerSettingsDialog && (LicenseServerProperties.INSTANCE.getServerUrl().length() == 0 || LicenseServerProperties.INSTANCE.getPublicKey().length() == 0)) {

			// syncExec blocks, so the user names below are read only after this dialog closes.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					String serverUrl = LicenseServerProperties.INSTANCE.getServerUrl();
					String publicKey = LicenseServerProperties.INSTANCE.getPublicKey();
					LicenseServerSettingsDialog dialog = new LicenseServerSettingsDialog(Display.getDefault().getActiveShell(), serverUrl, publicKey); 

					dialog.open();
				}

			});
		}

		// Read on the calling thread before switching to the display thread; the final array is
		// captured by the runnable.
		final String[] users = LicenseManager.INSTANCE.getLocalLicenseService().getAllLocalUserNames();

		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				ExtendedLoginDialog dlg = new ExtendedLoginDialog(users);

				// The dialog receives the callbacks so it can fill them from the user's input.
				dlg.setCallbacks(callbacks);

				dlg.open();
			}

		});
	}
}
