/*
 * Service contract for obtaining the license request wizard.
 */
package com.quaterio.license.auth.ui.wizards;

import com.quaterio.license.Service;

import org.eclipse.jface.wizard.IWizard;

public interface RequestLicenseWizzardFactory extends Service {
	
	IWizard getRequestLicenseWizard();

}
