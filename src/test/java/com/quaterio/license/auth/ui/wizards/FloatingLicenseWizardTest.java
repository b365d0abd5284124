package com.quaterio.license.auth.ui.wizards;

import static com.quaterio.license.auth.DialogDriver.all;
import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.message;
import static com.quaterio.license.auth.DialogDriver.open;
import static com.quaterio.license.auth.DialogDriver.useTemporaryHome;
import static com.quaterio.license.auth.DialogDriver.whenOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.quaterio.license.auth.ui.Messages;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

/**
 * The floating license wizard, as the license dialog's floating button opens it, while the
 * license server refuses to list the available licenses.
 */
public class FloatingLicenseWizardTest {

	@Test
	public void refusedListShowsTheConnectionErrorAndKeepsNextOffAndHelpOpensTheTrayOnce() throws Exception {
		useTemporaryHome();
		// the message shows once the server was asked for the list
		whenOpen(shell -> Messages.get().FloatingLicenseAvailableLicensesPage_ConnectionError.equals(message(shell)), shell -> {
			assertFalse(button(shell, Messages.get().Next).isEnabled());
			assertFalse(all(shell, Table.class).get(0).isVisible());
			// Help twice: the second must leave the tray open, not open another.
			shell.notifyListeners(SWT.Help, new Event());
			shell.notifyListeners(SWT.Help, new Event());
			assertNotNull(((FloatingLicenseWizardDialog) shell.getData()).getTray());
			click(button(shell, Messages.get().Cancel));
		});
		// Cancel is the only way out, as Next stays off.
		assertEquals(Window.CANCEL, open(new FloatingLicenseWizardDialog(null)));
	}
}
