package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.message;
import static com.quaterio.license.auth.DialogDriver.open;
import static com.quaterio.license.auth.DialogDriver.useTemporaryHome;
import static com.quaterio.license.auth.DialogDriver.whenOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.quaterio.license.auth.Activator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The license dialog as a product configures it through the extension point, here with a
 * contribution that names no product title and suppresses the message boxes.
 */
public class LicenseDialogExtensionTest {

	@BeforeClass
	public static void contribute() throws Exception {
		useTemporaryHome();
		Object token = new Object();
		// The same token serves as master and user token, so the addContribution call below may
		// add to this registry.
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		String plugin = "<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin><extension-point id=\"" + ExtensionPoint.ID
				+ "\" name=\"License dialogs\"/><extension point=\"" + ExtensionPoint.ID
				+ "\"><LicenseDialog SuppressMessages=\"true\"/></extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(plugin.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor(Activator.PLUGIN_ID), false, null, null, token);
		// Made the default before any LicenseDialog is built, so the dialog reads this
		// contribution.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	@Test
	public void withoutProductTitleKeepsItsTitleAndShowsNoMessageBox() {
		LicenseDialog dialog = new LicenseDialog(null);
		String[] seen = new String[2];
		// Registered before open so it sees the first shell that appears; with messages suppressed
		// that shell must be the dialog itself, which its data shows.
		whenOpen(shell -> {
			assertSame("no message box opens first", dialog, shell.getData());
			seen[0] = shell.getText();
			seen[1] = message(shell);
			dialog.close();
		});
		open(dialog);
		assertEquals(Messages.get().LicenseDialog_NoLicenseMessage, seen[1]);
		assertEquals(Messages.get().LicenseDialog_Title, seen[0]);
	}
}
