package com.quaterio.license.auth;

import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.message;
import static com.quaterio.license.auth.DialogDriver.whenOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaterio.license.auth.ui.ExtendedLoginDialog;
import com.quaterio.license.auth.ui.ExtendedLoginDialogFactory;
import com.quaterio.license.auth.ui.LicenseDialog;
import com.quaterio.license.auth.ui.LicenseServerSettingsDialog;
import com.quaterio.license.auth.ui.Messages;
import com.quaterio.security.auth.ui.exceptions.LoginCanceledException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Password and automatic login through JAAS, with the login modules and the callback
 * handler joined as plugin.xml and jaas_config.txt join them. No license can be installed, so
 * every login ends refused.
 */
public class LoginModuleTest {

	/** The dialogs of the login, in the order they opened. */
	private static final List<String> opened = new ArrayList<String>();

	/**
	 * No public key is saved and the shipped settings show the License Server dialog, so it comes
	 * before each login dialog: it is noted and cancelled whenever it opens.
	 */
	@BeforeClass
	public static void home() throws Exception {
		// The home is set before any test reads settings. The hook registered below stays active
		// for every test in the class.
		DialogDriver.useTemporaryHome();
		DialogDriver.whenEachOpen(shell -> shell.getData() instanceof LicenseServerSettingsDialog, shell -> {
			opened.add("LicenseServerSettingsDialog");
			click(button(shell, Messages.get().Cancel));
		});
	}

	/** A login context of the module with the handler that opens the login dialog. */
	private static LoginContext context(Class<?> module) throws LoginException {
		// The name only labels the context; the Configuration returns the single REQUIRED module
		// for any name.
		return new LoginContext("LicenseLogin", new Subject(), new ExtendedLoginDialogFactory(), new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(module.getName(),
						LoginModuleControlFlag.REQUIRED, Collections.<String, Object> emptyMap()) };
			}
		});
	}

	private static boolean isLoginDialog(Shell shell) {
		return shell.getData() instanceof ExtendedLoginDialog;
	}

	/** Types user and password into the login dialog and presses Login. */
	private static void login(Shell shell, String user, String password) {
		// Only editable fields count, taken in tree order: the user name first, then the password.
		List<Text> fields = DialogDriver.fields(shell);
		DialogDriver.type(fields.get(0), user);
		DialogDriver.type(fields.get(1), password);
		click(button(shell, Messages.get().LoginDialog_Login));
	}

	/** Logs in and expects the login to end as cancelled. */
	private static void canceled(LoginContext context) {
		try {
			context.login();
			fail("The login succeeded");
		} catch (LoginException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof LoginCanceledException);
		}
	}

	@Test
	public void wrongPasswordIsAskedAgainAndCancelEndsTheLogin() throws Exception {
		List<String> messages = new ArrayList<String>();
		// The retry hook is registered while the first dialog is open, so that shell is excluded
		// and only a new login dialog matches.
		whenOpen(LoginModuleTest::isLoginDialog, first -> {
			messages.add(message(first));
			whenOpen(LoginModuleTest::isLoginDialog, retry -> {
				messages.add(message(retry));
				click(button(retry, Messages.get().Cancel));
			});
			// Login is pressed last, after the retry hook is in place, because the module reopens
			// the dialog as soon as it refuses.
			login(first, "jane", "wrong");
		});
		canceled(context(LicenseLoginModule.class));
		// The plain message shows first and the incorrect-password message on the retry.
		assertEquals(List.of(Messages.get().LoginDialog_Message, Messages.get().LoginDialog_Incorrect_Message), messages);
	}

	@Test
	public void aLaterLoginOfTheSameContextStillRetries() throws Exception {
		// The same LoginContext is reused for both logins.
		LoginContext context = context(LicenseLoginModule.class);
		whenOpen(LoginModuleTest::isLoginDialog, shell -> click(button(shell, Messages.get().Cancel)));
		canceled(context);
		boolean[] retried = new boolean[1];
		whenOpen(LoginModuleTest::isLoginDialog, first -> {
			whenOpen(LoginModuleTest::isLoginDialog, retry -> {
				retried[0] = Messages.get().LoginDialog_Incorrect_Message.equals(message(retry));
				click(button(retry, Messages.get().Cancel));
			});
			login(first, "jane", "wrong");
		});
		canceled(context);
		assertTrue("a wrong password after an earlier cancel is asked again", retried[0]);
	}

	@Test
	public void serverSettingsAreAskedFirstWhileTheKeyIsMissing() throws Exception {
		// opened is shared with the class-wide hook, so entries from earlier tests are cleared.
		opened.clear();
		whenOpen(LoginModuleTest::isLoginDialog, login -> {
			opened.add(login.getData().getClass().getSimpleName());
			click(button(login, Messages.get().Cancel));
		});
		canceled(context(LicenseLoginModule.class));
		// The server settings dialog must open before the login dialog.
		assertEquals(List.of("LicenseServerSettingsDialog", "ExtendedLoginDialog"), opened);
	}

	@Test
	public void autoLoginWithoutLicenseShowsTheLicenseDialogAndCancelFails() throws Exception {
		boolean[] seen = new boolean[2];
		// with no license installed, the dialog reports it in a popup while it is built
		whenOpen(shell -> "Error".equals(shell.getText()), Shell::close);
		whenOpen(shell -> shell.getData() instanceof LicenseDialog, shell -> {
			seen[0] = DialogDriver.labels(shell).contains(Messages.get().LicenseDialog_NoDongle);
			// OK must be disabled while no license is installed.
			seen[1] = button(shell, Messages.get().OK).isEnabled();
			click(button(shell, Messages.get().Cancel));
		});
		try {
			context(LicenseAutoLoginModule.class).login();
			fail("The automatic login succeeded");
		} catch (LoginException e) {
			assertTrue("no-dongle line shown", seen[0]);
			assertFalse("OK enabled", seen[1]);
		}
	}
}
