package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.answerBoxes;
import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.fields;
import static com.quaterio.license.auth.DialogDriver.savedSettings;
import static com.quaterio.license.auth.DialogDriver.settingsFile;
import static com.quaterio.license.auth.DialogDriver.type;
import static com.quaterio.license.auth.DialogDriver.writeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaterio.license.LicenseServerProperties;
import com.quaterio.license.auth.DialogDriver;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The license server settings dialog checks, confirms and saves URL and key for the next start. */
public class LicenseServerSettingsDialogTest {

	/**
	 * A well-formed URL that the dialog accepts and saves.
	 */
	private static final String URL = "http://localhost:9/licenseserver";

	/** Buttons that answer the message boxes, in turn; a box beyond them is closed. */
	private static final Deque<String> answers = new ArrayDeque<String>();

	/** The texts of the message boxes that opened. */
	private static final List<String> boxes = new ArrayList<String>();

	@BeforeClass
	public static void answerMessageBoxes() {
		answerBoxes(boxes, answers);
	}

	@Before
	public void freshHomeAndBoxes() throws IOException {
		// A fresh home for each test, so no settings file carries over; the first test relies on
		// this when it checks that the file does not exist yet.
		DialogDriver.useTemporaryHome();
		answers.clear();
		boxes.clear();
	}

	@Test
	public void okNeedsUrlAndKeyAMalformedUrlIsRefusedAndTheSettingsAreSaved() throws IOException {
		// One OK for the invalid-value box and one for the restart notice.
		answers.addAll(Arrays.asList(IDialogConstants.OK_LABEL, IDialogConstants.OK_LABEL));
		LicenseServerProperties settings = LicenseServerProperties.INSTANCE;
		// Opened on the current global properties, which in a fresh home give no key, so OK starts
		// disabled.
		int result = open(settings.getServerUrl(), settings.getPublicKey(), shell -> {
			Button ok = button(shell, Messages.get().OK);
			assertFalse(ok.isEnabled());
			type(fields(shell).get(1), "KEY1");
			assertTrue(ok.isEnabled());
			type(fields(shell).get(0), "");
			assertFalse(ok.isEnabled());
			// Text that is not a URL still enables OK; the check comes on the click, raises a box
			// and keeps the dialog open with nothing written.
			type(fields(shell).get(0), "no url");
			click(ok);
			assertEquals(Arrays.asList(Messages.get().LicenseServerDialog_Invalid_Value), boxes);
			assertFalse(shell.isDisposed());
			assertFalse(settingsFile().exists());
			type(fields(shell).get(0), URL);
			click(ok);
		});
		assertEquals(Window.OK, result);
		assertEquals(Arrays.asList(Messages.get().LicenseServerDialog_Invalid_Value,
				Messages.get().LicenseServerDialog_Restart), boxes);
		assertEquals(URL, savedSettings().getProperty("licenseServerUrl"));
		assertEquals("KEY1", savedSettings().getProperty("publicKey"));
	}

	@Test
	public void replacingAKeyAsksFirstAndDecliningSavesNothing() throws IOException {
		writeSettings("licenseServerUrl=" + URL + "\npublicKey=KEY1");
		// The first answer to the key question is Cancel, so the first click saves nothing and the
		// dialog stays open; the second click is asked again and confirmed, then the restart box
		// is answered.
		answers.addAll(Arrays.asList(IDialogConstants.CANCEL_LABEL, IDialogConstants.OK_LABEL,
				IDialogConstants.OK_LABEL));
		int result = open(URL, "KEY1", shell -> {
			type(fields(shell).get(1), "KEY2");
			click(button(shell, Messages.get().OK));
			assertFalse(shell.isDisposed());
			assertEquals("KEY1", savedSettings().getProperty("publicKey"));
			click(button(shell, Messages.get().OK));
		});
		assertEquals(Window.OK, result);
		String question = Messages.get().LicenseServerDialog_Change_PK_Message;
		// The key question is asked on each click, once declined and once accepted.
		assertEquals(Arrays.asList(question, question, Messages.get().LicenseServerDialog_Restart), boxes);
		assertEquals("KEY2", savedSettings().getProperty("publicKey"));
	}

	@Test
	public void onlyChangesAreSavedAndANewUrlAloneIsNotQuestioned() throws IOException {
		writeSettings("licenseServerUrl=" + URL + "\npublicKey=KEY1");
		assertEquals(Window.OK, open(URL, "KEY1", shell -> {
			// A key of only spaces counts as no key and disables OK.
			type(fields(shell).get(1), "   ");
			assertFalse(button(shell, Messages.get().OK).isEnabled());
			type(fields(shell).get(1), "KEY1");
			click(button(shell, Messages.get().OK));
		}));
		// An unchanged URL and key raise no box at all, not even the restart notice.
		assertEquals(Arrays.asList(), boxes);

		// Only the restart notice needs an answer here, because a new URL with the same key is
		// saved without the key question.
		answers.add(IDialogConstants.OK_LABEL);
		assertEquals(Window.OK, open(URL, "KEY1", shell -> {
			type(fields(shell).get(0), "http://127.0.0.1:9/other");
			click(button(shell, Messages.get().OK));
		}));
		assertEquals(Arrays.asList(Messages.get().LicenseServerDialog_Restart), boxes);
		assertEquals("http://127.0.0.1:9/other", savedSettings().getProperty("licenseServerUrl"));
	}

	/** Opens the dialog on the URL and key; its editable fields are 0 the URL, 1 the key. */
	private static int open(String url, String key, Consumer<Shell> steps) {
		return DialogDriver.open(new LicenseServerSettingsDialog(null, url, key), steps);
	}
}
