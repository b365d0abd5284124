package com.quaterio.license.auth;

import com.in2soft.licensemanager.v002.AbstractUser;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.auth.ui.LicenseDialog;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.licenseservice.LocalLicenseService;

import javax.security.auth.login.LoginException;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * This is a JAAS login module for password authentication. It will try to find a GrantedLicence
 * within the installed licenses for the current hardware id. If no such is found, then the user
 * will be asked for username and password.
 *
 */
public class LicenseAutoLoginModule extends LicenseLoginModule {

	/**
	 * Tries installed licenses first, without prompting; the dialog is shown only if no license
	 * matches this machine.
	 */
	@Override
	public boolean login() throws LoginException {
		LocalLicenseService licenseService = LicenseManager.INSTANCE.getLocalLicenseService();
		if(licenseService != null){
			HardwareIdService hardwareIdService = LicenseManager.INSTANCE.getService(HardwareIdService.class);
			if(hardwareIdService != null){
				// String.valueOf turns a null id into the text "null", so a null machine id only
				// matches a license whose hardware id is that text.
				String hardwareId = String.valueOf(hardwareIdService.getHardwareId());
				GrantedLicenses[] allInstalledLicenses = licenseService.getAllInstalledLicenses();
				if(allInstalledLicenses != null && allInstalledLicenses.length > 0){
					for(GrantedLicenses grantedLicenses : allInstalledLicenses){
						AbstractUser user = grantedLicenses.getUser();
						if(user != null){
							EList<License> allLicenses = user.getAllLicenses();
							if(allLicenses != null && !allLicenses.isEmpty()){
								for(License license : allLicenses){
									String licHardwareId = license.getHardwareid();
									/*
									 * either there is no hardware-id, then a license is
									 * already granted. Or the attached hardware-id matches the
									 * currently available one.
									 */
									if(licHardwareId == null || licHardwareId.equals(hardwareId)){
										// The first matching license wins, so the order returned
										// by getAllInstalledLicenses decides which one is used.
										this.grantedLicenses = grantedLicenses;
										return true;
									}
								}
							}
						}
					}
				}
			}
		}

		// One-element arrays let the anonymous runnable hand its result and exception back to this
		// method.
		final boolean[] returnValue = new boolean[1];
		final LoginException[] exception = new LoginException[1];
		final SafeRunnable licenseDialogRunnable = new SafeRunnable() {
			@Override
			public void run() throws Exception {
				LicenseDialog dialog = new LicenseDialog(Display.getDefault()!=null?Display.getDefault().getActiveShell():null);
				int status = dialog.open();
				if(status == Window.OK) {
					// Calls this login() again, so after the dialog the installed licenses are
					// rechecked and the dialog reopens while none match.
					returnValue[0] = login();
				}
				else {
					returnValue[0] = false;
				}
			}
			@Override
			public void handleException(Throwable e) {
				// LoginException is kept and rethrown on the calling thread; other failures get
				// SafeRunnable's default handling.
				if(e instanceof LoginException) {
					exception[0]= (LoginException) e;
				}
				else {
					super.handleException(e);
				}
			}
		};

		// On the UI thread the dialog runs directly; elsewhere syncExec blocks until it finishes,
		// so the arrays are filled before they are read.
		if(Display.getDefault().getThread() == Thread.currentThread()) {
			SafeRunnable.getRunner().run(licenseDialogRunnable);
		}
		else {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					SafeRunnable.getRunner().run(licenseDialogRunnable);
				}
			});
		}
		if(exception[0] != null)
			throw exception[0];
		return returnValue[0];

	}

}
