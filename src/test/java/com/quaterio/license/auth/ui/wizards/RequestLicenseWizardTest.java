/*
 * Opens the request license wizard the way its request button does and walks its pages by typing
 * into widgets found by key and pressing buttons by their message text. run registers the steps
 * with whenOpen for the wizard's shell, creates the dialog and checks the code open returns. later
 * defers checks of the summary page until the work the wizard posted to the UI thread has run. The
 * saving tests make or break files under home. The proxy test runs a one-shot local socket that
 * answers 407 and records the request line, and it expects the authentication dialog to open.
 */
package com.quaterio.license.auth.ui.wizards;

import static com.quaterio.license.auth.DialogDriver.all;
import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.dialog;
import static com.quaterio.license.auth.DialogDriver.keyed;
import static com.quaterio.license.auth.DialogDriver.message;
import static com.quaterio.license.auth.DialogDriver.open;
import static com.quaterio.license.auth.DialogDriver.type;
import static com.quaterio.license.auth.DialogDriver.useTemporaryHome;
import static com.quaterio.license.auth.DialogDriver.whenOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.auth.ui.Messages;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxyStorage;
import com.quaterio.network.proxy.ui.AuthenticationDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The license request wizard, opened as the request button opens it, with its user data rules,
 * the choice of sending or saving, and the summary of the outcome; and the proxy as the exchange
 * page uses it.
 */
public class RequestLicenseWizardTest {

	/**
	 * Temporary home shared by all tests; the saved request and the plain file that blocks saving
	 * are made in it.
	 */
	private static File home;

	@BeforeClass
	public static void setUp() throws Exception {
		home = useTemporaryHome();
	}

	@Test
	public void savedRequestHoldsUserDataAndFeaturesButNoHardwareId() throws Exception {
		// Parsed as XML once the wizard has finished.
		File file = new File(home, "request.xml");
		run(shell -> {
			fillUserData(shell);
			click(button(shell, Messages.get().Next));
			click(button(shell, Messages.get().LicenseExchangeWizardPage_SaveAsFile));
			type(keyed(shell, Text.class, "fileText"), file.getPath());
			click(button(shell, Messages.get().Next));
			// Saving completes after Next returns, so the summary is checked in a later UI step.
			later(shell, () -> {
				assertSummary(shell, Messages.get().SummaryPage_Registration_Finished, Messages.get().SummaryPage_Registration_SuccessfullySaved);
				click(button(shell, Messages.get().Finish));
			});
		}, Window.OK);
		Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		assertEquals("Jo", request.getAttribute("firstname"));
		assertEquals("Doe", request.getAttribute("lastname"));
		assertEquals("jo@example.com", request.getAttribute("email"));
		assertEquals("ACME", request.getAttribute("company"));
		// A password is written, but neither empty nor as typed.
		assertNotEquals("", request.getAttribute("password"));
		assertNotEquals("secret", request.getAttribute("password"));
		// The request carries no hardware id, and its first features element names the login
		// feature.
		assertFalse(request.hasAttribute("hardwareid"));
		Element feature = (Element) request.getElementsByTagName("features").item(0);
		assertEquals("com.in2soft.license.login", feature.getAttribute("id"));
	}

	@Test
	public void sendingIsRefusedByTheLicenseServer() {
		run(shell -> {
			fillUserData(shell);
			click(button(shell, Messages.get().Next));
			click(button(shell, Messages.get().LicenseExchangeWizardPage_SendByInternet));
			click(button(shell, Messages.get().Next));
			later(shell, () -> {
				// The summary shows the user-exists title and text, and Cancel ends with
				// Window.CANCEL.
				assertSummary(shell, Messages.get().RequestLicenseWizard_UserAlreadyExists_Title, Messages.get().RequestLicenseWizard_UserAlreadyExists);
				click(button(shell, Messages.get().Cancel));
			});
		}, Window.CANCEL);
	}

	/** The proxy on the exchange page: the stored proxy is shown, the edited one stored and tested. */
	@Test
	public void sendingStoresTheEditedProxyAndAsksForItsCredentials() throws Exception {
		// Port 1 is stored first, so the page shows it and the later change to the proxy's port
		// can be told apart.
		new ProxyStorage().storeProxyConfiguration(new ProxyConfiguration("127.0.0.1", 1));
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The 20-second accept timeout keeps the server thread from waiting forever if no
			// request comes.
			proxy.setSoTimeout(20000);
			// A one-element array lets the thread hand back the request line.
			String[] requestLine = new String[1];
			Thread server = new Thread(() -> {
				try (Socket socket = proxy.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					requestLine[0] = request.readLine();
					// Headers end at the first empty line; the 407 reply then makes the client ask
					// for proxy credentials.
					while (!request.readLine().isEmpty()) {
						// the headers
					}
					socket.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\n\r\n".getBytes());
					// one answer: later tests of the connection are refused at once
					proxy.close();
				} catch (IOException e) {
					// the test fails on the missing request line
				}
			});
			server.start();
			boolean[] asked = new boolean[1];
			// An AuthenticationDialog opened during the run is recorded and closed, as a user
			// cancelling the prompt would.
			whenOpen(shell -> shell.getData() instanceof AuthenticationDialog, shell -> {
				asked[0] = true;
				shell.close();
			});
			run(shell -> {
				fillUserData(shell);
				click(button(shell, Messages.get().Next));
				click(button(shell, Messages.get().LicenseExchangeWizardPage_ShowOptions));
				assertTrue(keyed(shell, Button.class, "manualProxyButton").getSelection());
				assertEquals("127.0.0.1", keyed(shell, Text.class, "proxyHostText").getText());
				Spinner port = keyed(shell, Spinner.class, "proxyPortSpinner");
				assertEquals(1, port.getSelection());
				port.setSelection(proxy.getLocalPort());
				click(button(shell, Messages.get().LicenseExchangeWizardPage_SendByInternet));
				// Choosing to send does not yet store the edited port; Next stores it, as the
				// final assertion shows.
				assertEquals("stored before Next", 1, new ProxyStorage().loadProxyConfiguration().getPort());
				click(button(shell, Messages.get().Next));
				later(shell, () -> {
					assertTrue(asked[0]);
					click(button(shell, Messages.get().Cancel));
				});
			}, Window.CANCEL);
			// Waits up to 20 seconds for the proxy thread before its request line is read.
			server.join(20000);
			// The client asked the proxy for the license server URL with a plain GET.
			assertEquals("GET " + LicenseManager.INSTANCE.getProperties().serverUrl + " HTTP/1.1", requestLine[0]);
			assertEquals(proxy.getLocalPort(), new ProxyStorage().loadProxyConfiguration().getPort());
		}
	}

	@Test
	public void aFileThatCannotBeWrittenIsReported() throws Exception {
		File notAFolder = new File(home, "plain");
		// A plain file used as the parent folder makes the save fail.
		notAFolder.createNewFile();
		run(shell -> {
			fillUserData(shell);
			click(button(shell, Messages.get().Next));
			click(button(shell, Messages.get().LicenseExchangeWizardPage_SaveAsFile));
			type(keyed(shell, Text.class, "fileText"), new File(notAFolder, "request.xml").getPath());
			click(button(shell, Messages.get().Next));
			later(shell, () -> {
				assertSummary(shell, Messages.get().RequestLicenseWizard_FileSaveError_Title, Messages.get().RequestLicenseWizard_FileSaveError);
				click(button(shell, Messages.get().Cancel));
			});
		}, Window.CANCEL);
	}

	@Test
	public void userDataDecorationsAndNext() {
		run(shell -> {
			Button next = button(shell, Messages.get().Next);
			// At first the four required fields are marked and Next is off.
			assertTrue(decoration(keyed(shell, Text.class, "firstNameText")).isVisible());
			assertTrue(decoration(keyed(shell, Text.class, "lastNameText")).isVisible());
			assertTrue(decoration(keyed(shell, Text.class, "mailText")).isVisible());
			assertTrue(decoration(keyed(shell, Text.class, "passwordText")).isVisible());
			assertFalse(next.isEnabled());

			fillUserData(shell);
			// Valid data hides every mark, including the confirmation field's, and enables Next.
			for (String key : new String[] { "firstNameText", "lastNameText", "mailText", "passwordText", "passwordConfirmationText" })
				assertFalse(key, decoration(keyed(shell, Text.class, key)).isVisible());
			assertTrue(next.isEnabled());

			expectError(shell, "firstNameText", "", Messages.get().UserdataWizardPage_FirstnameMissing, "Jo");
			expectError(shell, "lastNameText", "", Messages.get().UserdataWizardPage_LastnameMissing, "Doe");
			expectError(shell, "mailText", "jo@example", Messages.get().UserdataWizardPage_EmailMissing, "jo@example.com");
			// A confirmation that differs only in case is a mismatch.
			expectError(shell, "passwordConfirmationText", "secreT", Messages.get().UserdataWizardPage_PasswordMismatch, "secret");
			// a short password is marked, though only an empty one keeps Next off
			type(keyed(shell, Text.class, "passwordText"), "abc");
			assertEquals(Messages.get().UserdataWizardPage_PasswordMissing, decoration(keyed(shell, Text.class, "passwordText")).getDescriptionText());
			assertTrue(decoration(keyed(shell, Text.class, "passwordText")).isVisible());
			click(button(shell, Messages.get().Cancel));
		}, Window.CANCEL);
	}

	@Test
	public void exchangePageNeedsAChoiceAndAFileName() {
		run(shell -> {
			fillUserData(shell);
			click(button(shell, Messages.get().Next));
			Button next = button(shell, Messages.get().Next);
			Text fileText = keyed(shell, Text.class, "fileText");
			// Next stays off until a way is chosen; saving also needs a file name, sending needs
			// none and disables the file field, and Finish stays off on this page.
			assertFalse(next.isEnabled());
			click(button(shell, Messages.get().LicenseExchangeWizardPage_SaveAsFile));
			assertTrue(fileText.isEnabled());
			assertFalse(next.isEnabled());
			type(fileText, "request.xml");
			assertTrue(next.isEnabled());
			click(button(shell, Messages.get().LicenseExchangeWizardPage_SendByInternet));
			assertFalse(fileText.isEnabled());
			assertTrue(next.isEnabled());
			assertFalse(button(shell, Messages.get().Finish).isEnabled());
			click(button(shell, Messages.get().Cancel));
		}, Window.CANCEL);
	}

	/** Types the wrong value: the field is marked with the text and Next is off; then the right one. */
	private static void expectError(Shell shell, String key, String wrong, String description, String right) {
		type(keyed(shell, Text.class, key), wrong);
		ControlDecoration decoration = decoration(keyed(shell, Text.class, key));
		assertTrue(key, decoration.isVisible());
		assertEquals(description, decoration.getDescriptionText());
		assertFalse(key, button(shell, Messages.get().Next).isEnabled());
		// Each call ends with the right value back in place, so the next check starts from a valid
		// page.
		type(keyed(shell, Text.class, key), right);
	}

	/** Opens the wizard as the request button does and runs the steps; the dialog ends with the code. */
	private static void run(Consumer<Shell> steps, int code) {
		whenOpen(shell -> shell.getData() instanceof RequestLicenseWizardDialog, steps);
		WizardDialog dialog = new RequestLicenseWizardDialog(null, new RequestLicenseWizzardFactoryImpl().getRequestLicenseWizard());
		// create makes the shell and page controls before open runs the steps.
		dialog.create();
		assertEquals(code, open(dialog));
	}

	private static void fillUserData(Shell shell) {
		type(keyed(shell, Text.class, "firstNameText"), "Jo");
		type(keyed(shell, Text.class, "lastNameText"), "Doe");
		type(keyed(shell, Text.class, "mailText"), "jo@example.com");
		type(keyed(shell, Text.class, "passwordText"), "secret");
		type(keyed(shell, Text.class, "passwordConfirmationText"), "secret");
		type(keyed(shell, Text.class, "companyText"), "ACME");
	}

	/** Runs the step after what the wizard posted to the UI thread so far. */
	private static void later(Shell shell, Runnable step) {
		// asyncExec queues the step behind the runnables already posted, so it sees their results.
		shell.getDisplay().asyncExec(step);
	}

	private static void assertSummary(Shell shell, String title, String text) {
		// The current page must be the SummaryPage; its title appears as the dialog message and
		// its first label holds the text.
		SummaryPage summary = (SummaryPage) ((WizardDialog) dialog(shell)).getCurrentPage();
		assertEquals(title, message(shell));
		assertEquals(text, all((Composite) summary.getControl(), Label.class).get(0).getText());
	}

	/** The decoration on the field, found through the focus listener it adds to it. */
	private static ControlDecoration decoration(Text text) {
		// ControlDecoration adds a focus listener of its own inner class to the field, and that
		// listener is picked out by its enclosing class.
		FocusListener listener = text.getTypedListeners(SWT.FocusIn, FocusListener.class)
				.filter(focus -> focus.getClass().getEnclosingClass() == ControlDecoration.class).findFirst().get();
		try {
			// The inner listener's this$0 field holds the ControlDecoration that made it.
			Field outer = listener.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			return (ControlDecoration) outer.get(listener);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure fails the test as an AssertionError.
			throw new AssertionError(e);
		}
	}
}
