package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.all;
import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.type;
import static com.quaterio.license.auth.DialogDriver.useTemporaryHome;
import static com.quaterio.license.auth.DialogDriver.whenOpen;
import static org.junit.Assert.assertEquals;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxyStorage;
import com.quaterio.network.proxy.ui.NetworkSettingsDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * J10: the license dialog's proxy button opens the network settings, whose manual proxy is stored
 * and applied to the JVM.
 */
public class NetworkSettingsTest {

	/** A failure inside a step: it closes the dialogs and the test throws it again. */
	private static Throwable failure;

	@Test
	public void proxyButtonStoresAndAppliesAManualProxy() throws Throwable {
		useTemporaryHome();
		Window.setExceptionHandler(t -> {
			failure = t;
			for (Shell shell : Display.getDefault().getShells())
				shell.dispose();
		});
		// nothing is installed: the box that says so is closed first
		whenOpen(box -> box.getData() instanceof MessageDialog, box -> box.close());
		whenOpen(shell -> shell.getData() instanceof LicenseDialog, shell -> {
			whenOpen(settings -> settings.getData() instanceof NetworkSettingsDialog, settings -> {
				Button manual = keyed(settings, Button.class, "manualProxyButton");
				keyed(settings, Button.class, "directProxyButton").setSelection(false);
				click(manual);
				type(keyed(settings, Text.class, "proxyHostText"), "localhost");
				keyed(settings, Spinner.class, "proxyPortSpinner").setSelection(3128);
				click(button(settings, IDialogConstants.OK_LABEL));
				click(button(shell, Messages.get().Cancel));
			});
			click(all(shell, Button.class).stream()
					.filter(button -> Messages.get().LoginDialog_NetworkSettings.equals(button.getToolTipText())).findFirst().get());
		});
		new LicenseDialog(null).open();
		if (failure != null)
			throw failure;
		ProxyConfiguration stored = new ProxyStorage().loadProxyConfiguration();
		assertEquals("localhost:3128", stored.getHost() + ":" + stored.getPort());
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
	}

	/** The control of that type with that key. */
	private static <T extends Control> T keyed(Composite root, Class<T> type, String key) {
		for (T control : all(root, type)) {
			if (key.equals(control.getData("org.eclipse.swtbot.widget.key")))
				return control;
		}
		throw new AssertionError("No " + key);
	}
}
