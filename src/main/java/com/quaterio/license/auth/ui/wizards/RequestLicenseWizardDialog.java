/*
 * Wizard dialog that shows a wizard in an application-modal shell with only a title, close box and
 * border. It replaces the Back, Next, Finish and Cancel labels with localized texts from Messages.
 */
package com.quaterio.license.auth.ui.wizards;

import com.quaterio.license.auth.ui.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A wizard presented in a dialog.
 */
public class RequestLicenseWizardDialog extends WizardDialog {
	
	public RequestLicenseWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
		// No resize, minimize or maximize flags are set, so the dialog keeps its computed size.
		setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);

		// Set custom labels
		if (id == IDialogConstants.BACK_ID) {
			button.setText(Messages.get().Back);
		} else if (id == IDialogConstants.NEXT_ID) {
			button.setText(Messages.get().Next);
		} else if (id == IDialogConstants.FINISH_ID) {
			button.setText(Messages.get().Finish);
		}

		// Ensure button is shown correctly on all displays
		setButtonLayoutData(button);
		
		return button;
	}
	
	
	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);

		// The cancel label is set after the base class has built the button bar, because getButton
		// can only return the button once it exists.
		Button cancel = getButton(IDialogConstants.CANCEL_ID);
		cancel.setText(Messages.get().Cancel);
		return contents;
	}
	
}
