package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.all;
import static com.quaterio.license.auth.DialogDriver.answerBoxes;
import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.create;
import static com.quaterio.license.auth.DialogDriver.keyed;
import static com.quaterio.license.auth.DialogDriver.labels;
import static com.quaterio.license.auth.DialogDriver.message;
import static com.quaterio.license.auth.DialogDriver.open;
import static com.quaterio.license.auth.DialogDriver.pluginBundle;
import static com.quaterio.license.auth.DialogDriver.useTemporaryHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.LicenseManagerPackage;
import com.in2soft.licensemanager.v002.User;
import com.quaterio.license.auth.Activator;
import com.quaterio.license.auth.DialogDriver;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The license dialog with nothing installed, its help and how it shows refused licenses (built
 * in memory), the import of a license file, the update from the license server and the release of
 * floating licenses.
 */
public class LicenseDialogTest {

	/** The licensable unit of this bundle in the shipped settings. */
	private static final String UNIT = "com.in2soft.license.login";

	/**
	 * One day in milliseconds, 86400000, used to date licenses a day before or after now.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/** The feature of that unit. */
	private static final EObject LOGIN = create("Feature", "id", UNIT, "name", "Login");

	/**
	 * The temporary home set in start; the import test writes its license file there.
	 */
	private static File home;

	/** The messages of the message boxes answered during a test. */
	private static final List<String> boxes = new ArrayList<String>();

	/**
	 * Read per instance from Messages.get(), so the expected texts match whatever the dialog
	 * shows.
	 */
	private final Messages messages = Messages.get();

	@BeforeClass
	public static void start() throws Exception {
		// The plug-in below starts with a proxy context whose getBundle returns the plug-in bundle
		// and whose other methods return null.
		home = useTemporaryHome();
		// The dialog checks the units of the plug-in's bundle, so the plug-in starts as the host
		// starts it, with the context of its bundle.
		new Activator().start((BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> method.getName().equals("getBundle") ? pluginBundle() : null));
		// Box texts go to boxes; the answer queue stays empty.
		answerBoxes(boxes, new ArrayDeque<String>());
	}

	@Before
	public void forgetBoxes() {
		boxes.clear();
	}

	@Test
	public void withNothingInstalledShowsNoDongleNoLicenseAndHelp() {
		open(dialog -> {
			Shell shell = dialog.getShell();
			assertEquals(messages.LicenseDialog_Title, shell.getText());
			assertTrue(labels(shell).contains(messages.LicenseDialog_NoDongle));
			assertEquals(messages.LicenseDialog_NoLicenseMessage, message(shell));
			assertFalse(button(shell, messages.OK).isEnabled());
			// SWT.Help on the shell is the event F1 raises, and it opens the tray holding the help
			// text.
			shell.notifyListeners(SWT.Help, new Event());
			assertNotNull(dialog.getTray());
			assertTrue(labels(shell).contains(messages.LicenseDialog_HelpMessage));
			// a second request while the tray is open keeps it
			shell.notifyListeners(SWT.Help, new Event());
			assertNotNull(dialog.getTray());
		});
		// Opening with nothing installed raised exactly one box, the no-license message, and the
		// help requests added none.
		assertEquals(List.of(messages.LicenseDialog_NoLicenseMessage), boxes);
	}

	@Test
	public void refusedLicensesShowTheirFaultAndKeepOkOff() {
		Date yesterday = new Date(System.currentTimeMillis() - DAY);
		Date tomorrow = new Date(System.currentTimeMillis() + DAY);
		open(dialog -> {
			Shell shell = dialog.getShell();
			// Drops the box raised while the dialog opened, so assertRefused sees only the boxes
			// of the next call.
			boxes.clear();
			// An expiration yesterday is refused as expired, and the Login tab's expiration label
			// turns red.
			dialog.showAndValidateLicense(granted(true, license("-1", yesterday, "1.0.0")));
			assertTrue(labels(shell).contains("Anna Test"));
			assertRefused(dialog, messages.LicenseDialog_LicenseExpiredTitle, messages.LicenseDialog_LicenseExpiredMessage, true);
			assertTab(shell, "Login", "expirationLabel");

			// Valid until tomorrow but granted version 0.9, so the version check fails and the
			// version label turns red instead.
			dialog.showAndValidateLicense(granted(true, license("-1", tomorrow, "0.9")));
			assertRefused(dialog, messages.LicenseDialog_NoAppropriateVersionTitle,
					messages.LicenseDialog_NoAppropriateVersionMessage, true);
			assertTab(shell, "Login", "versionLabel");

			// With hardware id 42 the license is refused as invalid, no box opens, and the tab
			// falls back to the unlicensed feature page.
			dialog.showAndValidateLicense(granted(true, license("42", tomorrow, "1.0.0")));
			assertRefused(dialog, messages.LicenseDialog_InvalidLicenseTitle, messages.LicenseDialog_InvalidLicenseMessage, false);
			assertTab(shell, messages.LicenseDetailsPage_UnlicensedFeature, null);

			// With no license at all, the single tab is the unlicensed feature page, and it lists
			// the unit id.
			dialog.showAndValidateLicense(granted(true));
			assertRefused(dialog, messages.LicenseDialog_NoLicenseTitle, messages.LicenseDialog_NoLicenseMessage, true);
			assertTab(shell, messages.LicenseDetailsPage_UnlicensedFeature, null);
			assertTrue(labels((Composite) folder(shell).getItem(0).getControl()).contains(UNIT));

			// The user's enabled flag is false; only the account-disabled message and its box are
			// checked, with no title label.
			dialog.showAndValidateLicense(granted(false, license("-1", yesterday, "1.0.0")));
			assertRefused(dialog, null, messages.LicenseDialog_AccountDisabled, true);

			// The same expired license is also placed in a profile: the tab then takes the
			// profile's name, and the license row shows Login with its fourth column red.
			GrantedLicenses profiled = granted(true, license("-1", yesterday, "1.0.0"));
			User user = (User) profiled.getUser();
			user.getProfiles().add(create("Profile", "profileDefinition", create("ProfileDefinition", "name", "Office"),
					"containedLicenses", List.of(user.getAllLicenses().get(0))));
			dialog.showAndValidateLicense(profiled);
			assertEquals("Office", folder(shell).getItem(0).getText());
			TableItem row = all(folder(shell), Table.class).get(0).getItem(0);
			assertEquals("Login", row.getText(0).trim());
			assertEquals(shell.getDisplay().getSystemColor(SWT.COLOR_RED), row.getForeground(3));
		});
	}

	@Test
	public void importAsksToConfigureTheServerAndRefusesBadFiles() throws Exception {
		File unsigned = new File(home, "license.xml");
		// A file holding an empty GrantedLicenses root in the package namespace followed by a
		// trailing line; loadLicense must refuse it as invalid.
		Files.write(unsigned.toPath(), ("<?xml version=\"1.0\"?>\n<v002:GrantedLicenses xmlns:v002=\""
				+ LicenseManagerPackage.eNS_URI + "\"/>\nAAAA\n").getBytes(StandardCharsets.UTF_8));
		open(dialog -> {
			Shell shell = dialog.getShell();
			boxes.clear();
			// The first box the import raises asks to configure the license server.
			click(button(shell, messages.LicenseDialog_ImportLicense));
			assertEquals(List.of(messages.LicenseServerDialog_Configure), boxes);
			// The file dialog is native; the button hands the chosen name to loadLicense.
			assertNull(dialog.loadLicense(""));
			assertEquals(messages.LicenseDialog_NoFilenameMessage, message(shell));
			String missing = new File(home, "missing.xml").getPath();
			// Each failed load returns null and leaves its reason as the dialog message; for a
			// missing file that message ends with the path.
			assertNull(dialog.loadLicense(missing));
			assertEquals(messages.LicenseDialog_FileDoesNotExistMessage + " " + missing, message(shell));
			assertNull(dialog.loadLicense(unsigned.getPath()));
			assertEquals(messages.LicenseDialog_InvalidLicenseMessage, message(shell));
			assertFalse(button(shell, messages.OK).isEnabled());
		});
	}

	@Test
	public void updateRefusedWhileNobodyIsLoggedIn() {
		open(dialog -> {
			Shell shell = dialog.getShell();
			boxes.clear();
			click(button(shell, messages.LicenseDialog_UpdateLicense));
			// Dispatches pending events until none are left, so work queued by the click has run
			// before the message is checked.
			while (shell.getDisplay().readAndDispatch()) {
			}
			assertEquals(messages.LicenseDialog_NotLoggedIn, message(shell));
			// Not being logged in shows only as the dialog message, with no box.
			assertEquals(List.of(), boxes);
		});
	}

	@Test
	public void releaseIsOffWithoutFloatingLicenses() {
		open(dialog -> assertFalse(button(dialog.getShell(), "Release floating license").isEnabled()));
	}

	/** Opens a license dialog, runs the step once it shows, then cancels it. */
	private static void open(Consumer<LicenseDialog> step) {
		LicenseDialog dialog = new LicenseDialog(null);
		// Every step ends with Cancel pressed, so DialogDriver.open must return Window.CANCEL.
		assertEquals(Window.CANCEL, DialogDriver.open(dialog, shell -> {
			step.accept(dialog);
			click(button(shell, Messages.get().Cancel));
		}));
	}

	/**
	 * Checks one refusal: the title label if one is given, the dialog message, either exactly one
	 * box with that message or none, and a disabled OK; it then clears boxes for the next check.
	 */
	private void assertRefused(LicenseDialog dialog, String title, String message, boolean box) {
		Shell shell = dialog.getShell();
		if (title != null)
			assertTrue(title, labels(shell).contains(title));
		assertEquals(message, message(shell));
		assertEquals(box ? List.of(message) : List.of(), boxes);
		assertFalse(button(shell, messages.OK).isEnabled());
		boxes.clear();
	}

	/** The only tab has that title and the invalid icon, and the keyed label is red. */
	private static void assertTab(Shell shell, String title, String redLabel) {
		CTabFolder folder = folder(shell);
		assertEquals(1, folder.getItemCount());
		CTabItem tab = folder.getItem(0);
		assertEquals(title, tab.getText());
		// invalidImage is a static image shared by the pages, so identity is compared.
		assertSame(AbstractDetailsPage.invalidImage, tab.getImage());
		if (redLabel != null)
			assertEquals(shell.getDisplay().getSystemColor(SWT.COLOR_RED), keyed((Composite) tab.getControl(), Label.class, redLabel).getForeground());
	}

	private static CTabFolder folder(Shell shell) {
		return all(shell, CTabFolder.class).get(0);
	}

	/** The licenses of Anna Test, held in memory as a license file would hold them. */
	private static GrantedLicenses granted(boolean enabled, License... licenses) {
		// Every set grants only the Login feature to one user; enabled sets the account flag, and
		// the licenses become allLicenses.
		return create("GrantedLicenses", "features", List.of(LOGIN), "user", create("User", "name", "anna", "firstname", "Anna",
				"lastname", "Test", "enabled", enabled, "allLicenses", List.of(licenses)));
	}

	private static License license(String hardwareId, Date expiration, String version) {
		// The expiration date also serves as the maintenance date; the authorization level has id
		// 1 and the name User.
		return create("License", "hardwareid", hardwareId, "expiration", expiration, "maintenance", expiration,
				"featureAuthorization", create("FeatureAuthorization", "feature", LOGIN, "grantedVersion", version,
						"authorizationLevel", create("AuthorizationLevel", "id", 1, "name", "User")));
	}
}
