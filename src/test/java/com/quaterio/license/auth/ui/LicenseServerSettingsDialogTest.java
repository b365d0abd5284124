package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.all;
import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaterio.license.LicenseServerProperties;
import com.quaterio.license.auth.DialogDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J9: the license server settings dialog checks, confirms and saves URL and key for the next start. */
public class LicenseServerSettingsDialogTest {

	private static final String URL = "http://localhost:9/licenseserver";

	private File home;

	/** Buttons that answer the message boxes, in turn; a box beyond them is closed. */
	private final Deque<String> answers = new ArrayDeque<String>();

	/** The texts of the message boxes that opened. */
	private final List<String> boxes = new ArrayList<String>();

	private boolean running;

	@Before
	public void answerMessageBoxes() throws IOException {
		home = DialogDriver.useTemporaryHome();
		running = true;
		Display display = Display.getDefault();
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				if (!running)
					return;
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
						boxes.add(all(shell, Label.class).stream().map(Label::getText).collect(Collectors.joining()));
						String answer = answers.poll();
						if (answer != null)
							click(button(shell, answer));
						else
							shell.close();
					}
				}
				display.timerExec(50, this);
			}
		});
	}

	@After
	public void stop() {
		running = false;
	}

	@Test
	public void okNeedsUrlAndKeyAMalformedUrlIsRefusedAndTheSettingsAreSaved() throws IOException {
		answers.addAll(Arrays.asList(IDialogConstants.OK_LABEL, IDialogConstants.OK_LABEL));
		LicenseServerProperties settings = LicenseServerProperties.INSTANCE;
		int result = open(settings.getServerUrl(), settings.getPublicKey(), shell -> {
			Button ok = button(shell, Messages.get().OK);
			assertFalse(ok.isEnabled());
			type(field(shell, 1), "KEY1");
			assertTrue(ok.isEnabled());
			type(field(shell, 0), "");
			assertFalse(ok.isEnabled());
			type(field(shell, 0), "no url");
			click(ok);
			assertEquals(Arrays.asList(Messages.get().LicenseServerDialog_Invalid_Value), boxes);
			assertFalse(shell.isDisposed());
			assertFalse(new File(home, ".licensemanager/licensemanager.properties").exists());
			type(field(shell, 0), URL);
			click(ok);
		});
		assertEquals(Window.OK, result);
		assertEquals(Arrays.asList(Messages.get().LicenseServerDialog_Invalid_Value,
				Messages.get().LicenseServerDialog_Restart), boxes);
		assertEquals(URL, saved().getProperty("licenseServerUrl"));
		assertEquals("KEY1", saved().getProperty("publicKey"));
	}

	@Test
	public void replacingAKeyAsksFirstAndDecliningSavesNothing() throws IOException {
		store(URL, "KEY1");
		answers.addAll(Arrays.asList(IDialogConstants.CANCEL_LABEL, IDialogConstants.OK_LABEL,
				IDialogConstants.OK_LABEL));
		int result = open(URL, "KEY1", shell -> {
			type(field(shell, 1), "KEY2");
			click(button(shell, Messages.get().OK));
			assertFalse(shell.isDisposed());
			assertEquals("KEY1", saved().getProperty("publicKey"));
			click(button(shell, Messages.get().OK));
		});
		assertEquals(Window.OK, result);
		String question = Messages.get().LicenseServerDialog_Change_PK_Message;
		assertEquals(Arrays.asList(question, question, Messages.get().LicenseServerDialog_Restart), boxes);
		assertEquals("KEY2", saved().getProperty("publicKey"));
	}

	@Test
	public void onlyChangesAreSavedAndANewUrlAloneIsNotQuestioned() throws IOException {
		store(URL, "KEY1");
		assertEquals(Window.OK, open(URL, "KEY1", shell -> {
			type(field(shell, 1), "   ");
			assertFalse(button(shell, Messages.get().OK).isEnabled());
			type(field(shell, 1), "KEY1");
			click(button(shell, Messages.get().OK));
		}));
		assertEquals(Arrays.asList(), boxes);

		answers.add(IDialogConstants.OK_LABEL);
		assertEquals(Window.OK, open(URL, "KEY1", shell -> {
			type(field(shell, 0), "http://127.0.0.1:9/other");
			click(button(shell, Messages.get().OK));
		}));
		assertEquals(Arrays.asList(Messages.get().LicenseServerDialog_Restart), boxes);
		assertEquals("http://127.0.0.1:9/other", saved().getProperty("licenseServerUrl"));
	}

	private static int open(String url, String key, Consumer<Shell> steps) {
		return DialogSteps.open(new LicenseServerSettingsDialog(null, url, key), steps);
	}

	/** The editable field at that index: 0 the URL, 1 the key. */
	private static Text field(Shell shell, int index) {
		return all(shell, Text.class).stream().filter(Text::getEditable).collect(Collectors.toList()).get(index);
	}

	private void store(String url, String key) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("licenseServerUrl", url);
		properties.setProperty("publicKey", key);
		File folder = new File(home, ".licensemanager");
		folder.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(folder, "licensemanager.properties"))) {
			properties.store(out, null);
		}
	}

	private Properties saved() {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(home, ".licensemanager/licensemanager.properties"))) {
			properties.load(in);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return properties;
	}
}
