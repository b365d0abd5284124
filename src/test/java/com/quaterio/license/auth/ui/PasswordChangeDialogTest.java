package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.fields;
import static com.quaterio.license.auth.DialogDriver.message;
import static com.quaterio.license.auth.DialogDriver.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.in2soft.licensemanager.soap.exceptions.InvalidPasswordException;
import com.in2soft.licensemanager.soap.exceptions.UnknownUserException;
import com.in2soft.licensemanager.v002.LicenseManagerFactory;
import com.in2soft.licensemanager.v002.Password;
import com.quaterio.license.LicenseManagerImpl;
import com.quaterio.license.Service;
import com.quaterio.license.auth.DialogDriver;
import com.quaterio.license.licenseservice.RemoteLicenseService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/** The password change dialog checks the new password and sends the change, which the server refuses. */
public class PasswordChangeDialogTest {

	/** Notes what the dialog sends, then lets the licence-server stand-in refuse it. */
	static class Recording extends RemoteLicenseService {

		/**
		 * The arguments of the last changePassword call, in order: user name, old password and new
		 * password, as the dialog passed them.
		 */
		String[] sent;

		@Override
		public void changePassword(String username, String oldPassword, String newPassword) throws IOException,
				InvalidPasswordException, UnknownUserException, SignatureException, StorageException {
			sent = new String[] { username, oldPassword, newPassword };
			// Passing the call on to the inherited method keeps its behaviour; in this test it
			// refuses the change, and the dialog reports that as an error.
			super.changePassword(username, oldPassword, newPassword);
		}
	}

	private static final Recording SERVER = new Recording();

	/** Without OSGi's service registry, the recording server takes the place of the manager's own. */
	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void serveTheRecordingServer() throws Exception {
		DialogDriver.useTemporaryHome();
		Display.getDefault();
		// services is private, so it is reached by reflection, and the entry for
		// RemoteLicenseService is replaced with SERVER.
		Field services = LicenseManagerImpl.class.getDeclaredField("services");
		services.setAccessible(true);
		((Map<Class<?>, Service>) services.get(LicenseManagerImpl.INSTANCE)).put(RemoteLicenseService.class, SERVER);
	}

	@Test
	public void shortOrUnconfirmedPasswordsAreRefusedAndARefusedChangeKeepsTheDialogOpen() {
		int result = DialogDriver.open(new PasswordChangeDialog(null, "alice"), shell -> {
			List<Text> fields = fields(shell);
			assertEquals("alice", fields.get(0).getText());
			Button ok = button(shell, Messages.get().OK);
			assertFalse(ok.isEnabled());
			type(fields.get(1), "old-pw");
			// Four letters are too short, so OK stays off.
			expect(shell, fields.get(2), "abcd", Messages.get().PasswordChangeDialog_PasswordTooShort, false);
			// Five letters pass the length check, but the confirmation is still empty.
			expect(shell, fields.get(2), "abcde", Messages.get().PasswordChangeDialog_PasswordMismatch, false);
			expect(shell, fields.get(3), "abcdX", Messages.get().PasswordChangeDialog_PasswordMismatch, false);
			// Field 3 is the confirmation; once it matches abcde the normal message returns and OK
			// is enabled.
			expect(shell, fields.get(3), "abcde", Messages.get().PasswordChangeDialog_Message, true);
			// changing the confirmed password needs a new confirmation
			expect(shell, fields.get(2), "abcdef", Messages.get().PasswordChangeDialog_PasswordMismatch, false);
			expect(shell, fields.get(2), "abcde", Messages.get().PasswordChangeDialog_Message, true);

			click(ok);
			assertFalse("The dialog closed on a refused change", shell.isDisposed());
			assertEquals("Error", message(shell));
			click(button(shell, Messages.get().Cancel));
		});
		assertEquals(Window.CANCEL, result);
		// The dialog sends encoded passwords, not the typed ones; encoded applies the same
		// encoding so the two can be compared.
		assertArrayEquals(new String[] { "alice", encoded("old-pw"), encoded("abcde") }, SERVER.sent);
	}

	/** Types the text into the field; the dialog then shows the message and has OK on or off. */
	private static void expect(Shell shell, Text field, String text, String shown, boolean okEnabled) {
		type(field, text);
		assertEquals(shown, message(shell));
		assertEquals(okEnabled, button(shell, Messages.get().OK).isEnabled());
	}

	/**
	 * Encodes the password as a Password model object does with getPasswordEncoded(true), and
	 * asserts that the result no longer contains the plain text.
	 */
	private static String encoded(String password) {
		Password encoding = LicenseManagerFactory.eINSTANCE.createPassword();
		encoding.setPassword(password);
		String text = new String(encoding.getPasswordEncoded(true), StandardCharsets.UTF_8);
		assertFalse(text.contains(password));
		return text;
	}
}
