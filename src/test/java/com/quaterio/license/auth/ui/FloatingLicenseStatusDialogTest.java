package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.all;
import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.create;
import static com.quaterio.license.auth.DialogDriver.open;
import static com.quaterio.license.auth.DialogDriver.useTemporaryHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaterio.appfw.ui.viewerwidget.TableViewerWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

/**
 * The floating license status dialog; the license server refuses to prolong the licenses.
 */
public class FloatingLicenseStatusDialogTest {

	/** Held, so the dialog logs to this logger and its handler. */
	private static final Logger LOGGER = Logger.getLogger(FloatingLicenseStatusDialog.class.getName());

	@Test
	public void refusedProlongationIsLoggedAndTheTableRefreshed() throws Exception {
		useTemporaryHome();
		List<String> warnings = new ArrayList<String>();
		// Collects the message text of each record the dialog's logger publishes; flush and close
		// have nothing to release.
		LOGGER.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		open(new FloatingLicenseStatusDialog(null), shell -> {
			Table table = all(shell, Table.class).get(0);
			List<String> titles = new ArrayList<String>();
			for (TableColumn column : table.getColumns())
				titles.add(column.getText());
			assertEquals(Arrays.asList("Feature", "Authorization", "Version", "Expiration"), titles);
			assertEquals(0, table.getItemCount());
			// meanwhile a floating license, expired five minutes ago, is among the installed ones
			@SuppressWarnings("unchecked")
			List<Object> installed = (List<Object>) all(shell, TableViewerWidget.class).get(0).getViewer().getInput();
			// Adding straight to the viewer's input list is what lets the refresh after the
			// prolongation attempt show this row, although the dialog itself never loaded it.
			installed.add(expiredFloatingLicense());
			click(button(shell, "Force prolongation"));
			TableItem row = table.getItem(0);
			// The Expiration column shows the time relative to now: an expiration 300000 ms in the
			// past gives "-5 min".
			assertEquals(Arrays.asList("Editor", "User", "2.0", "-5 min"), Arrays.asList(row.getText(0), row.getText(1), row.getText(2), row.getText(3)));
			shell.close();
		});
		// Exactly one warning is logged, for the refused prolongation; the assertion message
		// prints its text if it lacks "refuses".
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0), warnings.get(0).contains("refuses"));
	}

	/** A license in memory whose floating time ran out; it is only shown. */
	private static EObject expiredFloatingLicense() {
		// Builds the EMF object graph by class and feature names: a License whose
		// featureAuthorization names feature Editor, level User and granted version 2.0, with
		// expirationFloat 300000 ms, five minutes, before now.
		return create("License", "featureAuthorization", create("FeatureAuthorization", "feature", create("Feature", "name", "Editor"),
				"authorizationLevel", create("AuthorizationLevel", "name", "User"), "grantedVersion", "2.0"),
				"expirationFloat", new Date(System.currentTimeMillis() - 300000));
	}
}
