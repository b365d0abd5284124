/*
 * Final wizard page that shows one wrapping text label, which RequestLicenseWizard fills with the
 * submission result while also replacing the page message.
 */
package com.quaterio.license.auth.ui.wizards;

import com.quaterio.license.auth.ui.Messages;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SummaryPage extends WizardPage implements IWizardPage {

	private Label messageLabel;

	/**
	 * One localized string serves as the page name, title and initial message; the wizard later
	 * overwrites the message.
	 */
	public SummaryPage() {
		super(Messages.get().SummaryPage_Registration_Finished);
		setTitle(Messages.get().SummaryPage_Registration_Finished);
		setMessage(Messages.get().SummaryPage_Registration_Finished);
	}

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		area.setLayout(new GridLayout(1, false));
		
		// SWT.WRAP together with the filling grid data lets long error texts break across lines
		// inside the page.
		messageLabel = new Label(area, SWT.WRAP);
		GridData messageData = new GridData(SWT.FILL, SWT.FILL, true, true);
		messageLabel.setLayoutData(messageData);
		
		setControl(area);
	}
	
	/**
	 * messageLabel exists only after createControl has run, so calling this earlier throws a
	 * NullPointerException.
	 */
	public void setContentMessage(String message) {
		messageLabel.setText(message);
	}

}
