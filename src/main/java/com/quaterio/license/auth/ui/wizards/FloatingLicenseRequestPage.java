/*
 * A wizard page that shows a single wrapping label holding the outcome of a floating license
 * request. The page starts incomplete. setContentMessage makes it complete and setErrorMessage
 * makes it incomplete again, and each call asks the container to refresh its buttons.
 * createControl must run before either setter, because both write to the label it creates.
 */
package com.quaterio.license.auth.ui.wizards;

import com.quaterio.license.auth.ui.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FloatingLicenseRequestPage extends WizardPage {

	private Label messageLabel;
	
	protected FloatingLicenseRequestPage() {
		super(Messages.get().FloatingLicenseRequestPage_Title);
		
		setTitle(Messages.get().FloatingLicenseRequestPage_Title);
		setMessage(Messages.get().FloatingLicenseRequestPage_Desc);
		// Starting incomplete keeps Finish disabled, because the wizard's canFinish checks this
		// last page and a result message has not arrived yet.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setLayout(new GridLayout(1, false));
		
		messageLabel = new Label(composite, SWT.WRAP);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		messageLabel.setLayoutData(gridData);
		
		setControl(composite);
	}
	
	/**
	 * Any message set here, success or failure alike, marks the page complete and so enables
	 * Finish.
	 */
	public void setContentMessage(String msg) {
		messageLabel.setText(msg);
		setPageComplete(true);
		getWizard().getContainer().updateButtons();
	}
	
	@Override
	public void setErrorMessage(String newMessage) {
		messageLabel.setText(newMessage);
		setPageComplete(false);
		getWizard().getContainer().updateButtons();
	}
}
