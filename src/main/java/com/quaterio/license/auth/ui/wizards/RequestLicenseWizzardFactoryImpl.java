/*
 * Supplies a new RequestLicenseWizard on each call, so no page or request state is shared between
 * dialogs.
 */
package com.quaterio.license.auth.ui.wizards;

import org.eclipse.jface.wizard.IWizard;

public class RequestLicenseWizzardFactoryImpl implements
		RequestLicenseWizzardFactory {

	@Override
	public IWizard getRequestLicenseWizard() {
		return new RequestLicenseWizard();
	}

}
