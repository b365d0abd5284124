package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.answerBoxes;
import static com.quaterio.license.auth.DialogDriver.fields;
import static com.quaterio.license.auth.DialogDriver.labels;
import static com.quaterio.license.auth.DialogDriver.open;
import static com.quaterio.license.auth.DialogDriver.savedSettings;
import static com.quaterio.license.auth.DialogDriver.type;
import static com.quaterio.license.auth.DialogDriver.useTemporaryHome;
import static com.quaterio.license.auth.DialogDriver.whenOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.auth.Activator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Ctrl+F1 in the license dialog shows the version of the running p2 profile's root unit and
 * the license server address, and saves the address typed when the field loses the focus.
 */
public class InfoDialogTest {

	/** The running profile, held by the profile registry of the host's provisioning agent. */
	private static Profile profile;

	@BeforeClass
	public static void start() throws Exception {
		File home = useTemporaryHome();
		// The first FrameworkFactory found on the class path supplies the framework, and its
		// storage lies under the temporary home.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, new File(home, "osgi").getPath()));
		framework.start();
		new Activator().start(framework.getBundleContext());
		// The profile the info dialog looks up; the registry below answers null for any other id.
		System.setProperty("eclipse.p2.profile", "Running");
		IProfileRegistry registry = answering(IProfileRegistry.class, "getProfile", id -> "Running".equals(id) ? profile : null);
		IProvisioningAgent agent = answering(IProvisioningAgent.class, "getService",
				name -> IProfileRegistry.SERVICE_NAME.equals(name) ? registry : null);
		// The profile needs the agent, which needs the registry, so the profile is created last;
		// the registry's lambda reads the static field only when a lookup happens.
		profile = new Profile(agent, "Running", null, null);
		// A unit whose root property is "false", so the profile starts with no root unit.
		profile.addInstallableUnit(unit("other", "9.9.9", "false"));
		// Registered through the plug-in's own bundle context, so the dialog can find the agent as
		// a service.
		Activator.getDefault().getBundle().getBundleContext().registerService(IProvisioningAgent.class, agent, null);
		// Message boxes are answered from an empty queue; their recorded texts go to a list this
		// test never checks.
		answerBoxes(new ArrayList<String>(), new ArrayDeque<String>());
	}

	@Test
	public void ctrlF1ShowsTheRootUnitsVersionAndSavesTheAddressOnFocusLoss() throws Exception {
		List<String> shown = new ArrayList<String>();
		pressCtrlF1(shell -> shown.addAll(labels(shell)));
		// Only the non-root unit is installed, so the dialog has no root version to show.
		assertTrue(shown.toString(), shown.contains("undefined"));

		// Adding to the same profile object changes what the next lookup returns; nothing has to
		// be registered again.
		profile.addInstallableUnit(unit("product", "4.5.6", "true"));
		shown.clear();
		String[] address = new String[1];
		pressCtrlF1(shell -> {
			shown.addAll(labels(shell));
			Text text = fields(shell).get(0);
			address[0] = text.getText();
			type(text, "http://localhost:9090/licenses");
			// The address is saved on focus loss, so the test sends FocusOut itself instead of
			// moving the focus.
			text.notifyListeners(SWT.FocusOut, new Event());
		});
		assertTrue(shown.toString(), shown.contains("4.5.6"));
		assertEquals("http://localhost:8080/licenseserver", address[0]);
		assertEquals(new URL("http://localhost:9090/licenses"), LicenseManager.INSTANCE.getProperties().serverUrl);
		assertEquals("http://localhost:9090/licenses", savedSettings().getProperty("licenseServerUrl"));
	}

	/** Opens a license dialog, presses Ctrl+F1 in its focus control and runs the step in the info dialog that opens. */
	private static void pressCtrlF1(Consumer<Shell> step) {
		open(new LicenseDialog(null), shell -> {
			// Registered before the key event is sent, so the handler is already in place when the
			// info dialog's shell appears.
			whenOpen(info -> info.getData() instanceof InfoDialog, info -> {
				step.accept(info);
				info.close();
			});
			Event ctrlF1 = new Event();
			ctrlF1.stateMask = SWT.CTRL;
			ctrlF1.keyCode = SWT.F1;
			// A user's key goes to the control that has the focus, not to the shell
			shell.getDisplay().getFocusControl().notifyListeners(SWT.KeyDown, ctrlF1);
			shell.close();
		});
	}

	/**
	 * Builds an installable unit with the given id and version; root is stored as
	 * PROP_PROFILE_ROOT_IU, which the test sets to "true" only for the unit whose version must
	 * appear.
	 */
	private static IInstallableUnit unit(String id, String version, String root) {
		InstallableUnitDescription unit = new InstallableUnitDescription();
		unit.setId(id);
		unit.setVersion(Version.create(version));
		unit.setProperty(IProfile.PROP_PROFILE_ROOT_IU, root);
		return MetadataFactory.createInstallableUnit(unit);
	}

	/** A service that answers that one method with the function of its argument. */
	private static <T> T answering(Class<T> type, String method, Function<Object, Object> answer) {
		// A dynamic proxy for the interface: a call to the named method returns answer applied to
		// its first argument, and any other method throws UnsupportedOperationException with its
		// name, so an unexpected call fails at once.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, called, args) -> {
			if (called.getName().equals(method))
				return answer.apply(args[0]);
			throw new UnsupportedOperationException(called.getName());
		}));
	}
}
