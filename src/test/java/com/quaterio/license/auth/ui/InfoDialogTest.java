package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.fields;
import static com.quaterio.license.auth.DialogDriver.labels;
import static com.quaterio.license.auth.DialogDriver.open;
import static com.quaterio.license.auth.DialogDriver.savedSettings;
import static com.quaterio.license.auth.DialogDriver.type;
import static com.quaterio.license.auth.DialogDriver.useTemporaryHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaterio.license.LicenseManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J15: the info dialog shows the product version and the license server address, and saves the
 * address typed when the field loses the focus. (The license dialog opens it on Ctrl+F1 with the
 * version of the running p2 profile, which needs the OSGi host.)
 */
public class InfoDialogTest {

	@BeforeClass
	public static void useTemporaryUserFolder() throws Exception {
		useTemporaryHome();
	}

	@Test
	public void showsVersionAndSavesTheAddressOnFocusLoss() throws Exception {
		InfoDialog dialog = new InfoDialog(null, "1.2.3");
		List<String> shown = new ArrayList<String>();
		String[] address = new String[1];
		open(dialog, shell -> {
			shown.addAll(labels(shell));
			for (Text text : fields(shell)) {
				address[0] = text.getText();
				type(text, "http://localhost:9090/licenses");
				text.notifyListeners(SWT.FocusOut, new Event());
			}
			dialog.close();
		});

		assertTrue(shown.contains("1.2.3"));
		assertEquals("http://localhost:8080/licenseserver", address[0]);
		assertEquals(new URL("http://localhost:9090/licenses"), LicenseManager.INSTANCE.getProperties().serverUrl);
		assertEquals("http://localhost:9090/licenses", savedSettings().getProperty("licenseServerUrl"));
	}
}
