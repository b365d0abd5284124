package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.keyed;
import static com.quaterio.license.auth.DialogDriver.open;
import static com.quaterio.license.auth.DialogDriver.type;
import static com.quaterio.license.auth.DialogDriver.useTemporaryHome;
import static com.quaterio.license.auth.DialogDriver.whenOpen;
import static org.junit.Assert.assertEquals;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxyStorage;
import com.quaterio.network.proxy.ui.NetworkSettingsDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * The license dialog's proxy button opens the network settings, whose manual proxy is stored
 * and applied to the JVM.
 */
public class NetworkSettingsTest {

	@Test
	public void proxyButtonStoresAndAppliesAManualProxy() throws Exception {
		useTemporaryHome();
		// nothing is installed: the box that says so is closed first
		whenOpen(box -> box.getData() instanceof MessageDialog, box -> box.close());
		open(new LicenseDialog(null), shell -> {
			// Set up before the button is clicked, so the steps run once the settings shell shows;
			// pressing Cancel on the license dialog from there lets open return.
			whenOpen(settings -> settings.getData() instanceof NetworkSettingsDialog, settings -> {
				click(keyed(settings, Button.class, "manualProxyButton"));
				type(keyed(settings, Text.class, "proxyHostText"), "localhost");
				keyed(settings, Spinner.class, "proxyPortSpinner").setSelection(3128);
				click(button(settings, IDialogConstants.OK_LABEL));
				click(button(shell, Messages.get().Cancel));
			});
			click(button(shell, Messages.get().LoginDialog_NetworkSettings));
		});
		// A new ProxyStorage reads back what the settings dialog stored, not state held by the
		// dialog.
		ProxyConfiguration stored = new ProxyStorage().loadProxyConfiguration();
		assertEquals("localhost:3128", stored.getHost() + ":" + stored.getPort());
		// The JVM system properties show that the proxy was also applied, not only stored.
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
	}
}
