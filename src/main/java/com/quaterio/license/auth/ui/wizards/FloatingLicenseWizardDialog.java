/*
 * A wizard dialog that hosts its own FloatingLicenseWizard, relabels the standard buttons with
 * localized texts and offers a help tray. The shell's help request opens that tray, and
 * createHelpContents builds its contents. That method fills in the help text only when the hosted
 * wizard is a FloatingLicenseWizard; for any other wizard the tray shows an empty label.
 */
package com.quaterio.license.auth.ui.wizards;

import com.quaterio.license.auth.ui.Messages;

import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FloatingLicenseWizardDialog extends WizardDialog {

	public FloatingLicenseWizardDialog(Shell parentShell) {
		// Each dialog builds a new wizard, so pages and their state are never shared between
		// dialogs.
		super(parentShell, new FloatingLicenseWizard());
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The buttons exist only after super has created them, so the relabelling must come after
		// this call.
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.FINISH_ID).setText(Messages.get().Finish);
		getButton(IDialogConstants.BACK_ID).setText(Messages.get().Back);
		getButton(IDialogConstants.NEXT_ID).setText(Messages.get().Next);
		getButton(IDialogConstants.CANCEL_ID).setText(Messages.get().Cancel);
	}
	
	@Override
	public void create() {
		super.create();
		// The listener is added after super.create, because the shell exists only then; a help
		// request opens the tray built by createHelpContents, unless it is open already.
		getShell().addHelpListener(new HelpListener() {
			public void helpRequested(HelpEvent e) {
				if (getTray() == null)
					openTray(new DialogTray() {
						protected Control createContents(Composite parent) {
							return createHelpContents(parent);
						}
					});
			}
		});
	}
	
	/**
	 * This builds the tray body: a composite holding one wrapping label, with text only for the
	 * floating license wizard.
	 */
	protected Control createHelpContents(Composite parent) {
		Composite helpComposite = new Composite(parent, SWT.NONE);
		helpComposite.setLayout(new GridLayout());
		helpComposite.setLayoutData(GridDataFactory.fillDefaults().create());
        Label helpLabel = new Label(helpComposite, SWT.WRAP);
        GridData labelGridData = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
        // The width hint makes the label wrap at about 200 pixels instead of widening the tray to
        // fit one long line.
        labelGridData.widthHint = 200;
		helpLabel.setLayoutData(labelGridData);
        String helpString = "";
		IWizard wizard = getWizard();
		// For other wizard types the label is left without text.
		if(!(wizard instanceof FloatingLicenseWizard))
			return helpComposite;
		
		// Unlike the button labels, this help text is a fixed English literal and not taken from
		// Messages. The newline splits it into two paragraphs.
		helpString = helpString.concat("Please select a set of profiles and click \"Next\". The selected licenses will be added to your local license and can immediatly be used. \n"+
		"Please note, that these licenses have a limited validity period. The application will automatically prolong the licenses if the license server is available");
		
		helpLabel.setText(helpString);
		
		return helpComposite;
		
	}
}
