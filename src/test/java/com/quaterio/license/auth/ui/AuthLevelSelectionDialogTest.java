/*
 * Opens the authorization level selection dialog with nobody logged in, checks that its combo
 * holds no item and that its message is shown, then presses Select, which must close it with
 * Window.OK.
 */
package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.all;
import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.message;
import static org.junit.Assert.assertEquals;

import com.quaterio.license.auth.DialogDriver;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Combo;
import org.junit.BeforeClass;
import org.junit.Test;

/** With nobody logged in the authorization level dialog lists no level and Select closes it. */
public class AuthLevelSelectionDialogTest {

	@BeforeClass
	public static void home() throws Exception {
		// Runs once before the test, so the dialog opens against the temporary home that
		// DialogDriver sets up.
		DialogDriver.useTemporaryHome();
	}

	@Test
	public void nobodyLoggedInListsNoLevel() {
		int result = DialogDriver.open(new AuthLevelSelectionDialog(null, DialogDriver.pluginBundle()), shell -> {
			assertEquals(0, all(shell, Combo.class).get(0).getItemCount());
			assertEquals(Messages.get().AuthLevelSelectionDialog_Message, message(shell));
			click(button(shell, Messages.get().AuthLevelSelectionDialog_Select));
		});
		// Select closes the dialog with OK even though the combo offered no level to choose.
		assertEquals(Window.OK, result);
	}
}
