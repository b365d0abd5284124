package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.all;
import static com.quaterio.license.auth.DialogDriver.type;
import static com.quaterio.license.auth.DialogDriver.useTemporaryHome;
import static com.quaterio.license.auth.DialogDriver.whenOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaterio.license.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J15: the info dialog shows the product version and the license server address, and saves the
 * address typed when the field loses the focus. (The license dialog opens it on Ctrl+F1 with the
 * version of the running p2 profile, which needs the OSGi host.)
 */
public class InfoDialogTest {

	private static File home;

	@BeforeClass
	public static void useTemporaryUserFolder() throws Exception {
		home = useTemporaryHome();
	}

	@Test
	public void showsVersionAndSavesTheAddressOnFocusLoss() throws Exception {
		InfoDialog dialog = new InfoDialog(null, "1.2.3");
		List<String> labels = new ArrayList<String>();
		String[] address = new String[1];
		whenOpen(shell -> {
			for (Label label : all(shell, Label.class))
				labels.add(label.getText());
			for (Text text : all(shell, Text.class)) {
				if (text.getEditable()) {
					address[0] = text.getText();
					type(text, "http://localhost:9090/licenses");
					text.notifyListeners(SWT.FocusOut, new Event());
				}
			}
			dialog.close();
		});
		dialog.open();

		assertTrue(labels.contains("1.2.3"));
		assertEquals("http://localhost:8080/licenseserver", address[0]);
		assertEquals(new URL("http://localhost:9090/licenses"), LicenseManager.INSTANCE.getProperties().serverUrl);
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(new File(home, ".licensemanager/licensemanager.properties"))) {
			saved.load(in);
		}
		assertEquals("http://localhost:9090/licenses", saved.getProperty("licenseServerUrl"));
	}
}
