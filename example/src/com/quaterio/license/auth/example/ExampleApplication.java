/*
 * Installs this plug-in into the running p2 profile as a root unit, then either opens one dialog
 * named on the command line or logs in through JAAS, printing each outcome to standard output.
 * start always calls installRootUnit first, so the unit is in the profile before any dialog or
 * login runs. The default Display is taken before the dialog or login and disposed once it has
 * returned. Failures in installing or logging in are printed and not thrown, so start still
 * returns EXIT_OK.
 */
package com.quaterio.license.auth.example;

import com.quaterio.license.auth.Activator;
import com.quaterio.license.auth.ui.AuthLevelSelectionDialog;
import com.quaterio.license.auth.ui.FloatingLicenseStatusDialog;
import com.quaterio.license.auth.ui.LicenseDialog;
import com.quaterio.license.auth.ui.PasswordChangeDialog;
import com.quaterio.license.auth.ui.SessionKeyDialog;

import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.security.auth.ILoginContext;
import org.eclipse.equinox.security.auth.LoginContextFactory;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Example of the host application's part: it installs the plug-in as the root unit of the running
 * p2 profile, as an installer leaves a product, then logs in through JAAS (-auto: automatic login)
 * or opens one of the dialogs a product opens itself (-dialog license|password|sessionkey|authlevel|floating).
 */
public class ExampleApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		List<String> args = Arrays.asList((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
		Bundle plugin = Activator.getDefault().getBundle();
		installRootUnit(plugin);
		Display display = Display.getDefault();
		// indexOf finds the first "-dialog", and its name is the next argument; with "-dialog"
		// last (e.g. args [-dialog], index 0, size 1) the check fails and the login runs instead.
		int dialog = args.indexOf("-dialog");
		if (dialog >= 0 && dialog + 1 < args.size()) {
			openDialog(args.get(dialog + 1), plugin);
		}
		else {
			// The name selects the entry in jaas_config.txt: LicenseAutoLogin with "-auto", else
			// LicenseLogin.
			login(args.contains("-auto") ? "LicenseAutoLogin" : "LicenseLogin", plugin);
		}
		display.dispose();
		return EXIT_OK;
	}

	private void login(String configName, Bundle plugin) {
		// The JAAS configuration is read from jaas_config.txt inside the plug-in bundle.
		ILoginContext loginContext = LoginContextFactory.createContext(configName, plugin.getEntry("jaas_config.txt"));
		try {
			loginContext.login();
			System.out.println("Logged in: " + loginContext.getSubject().getPrincipals());
		} catch (LoginException e) {
			// The failure is printed with its cause and not rethrown.
			System.out.println("Login failed: " + e + ", cause: " + e.getCause());
		}
	}

	private void openDialog(String name, Bundle plugin) {
		// Each dialog opens without a parent shell and blocks until closed; only the authlevel
		// dialog gets the bundle, and any other name is just reported.
		switch (name) {
		case "license":
			new LicenseDialog(null).open();
			break;
		case "password":
			new PasswordChangeDialog(null).open();
			break;
		case "sessionkey":
			new SessionKeyDialog(null).open();
			break;
		case "authlevel":
			new AuthLevelSelectionDialog(null, plugin).open();
			break;
		case "floating":
			new FloatingLicenseStatusDialog(null).open();
			break;
		default:
			System.out.println("Unknown dialog: " + name);
		}
	}

	/** Makes sure the profile named by eclipse.p2.profile exists and holds the plug-in as a root unit. */
	private void installRootUnit(Bundle plugin) {
		BundleContext context = plugin.getBundleContext();
		IProvisioningAgent agent = context.getService(context.getServiceReference(IProvisioningAgent.class));
		IProfileRegistry registry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		// The profile id comes from the eclipse.p2.profile system property.
		String profileId = System.getProperty("eclipse.p2.profile");
		try {
			IProfile profile = registry.getProfile(profileId);
			if (profile == null)
				profile = registry.addProfile(profileId);
			// Any unit with the plug-in's id already in the profile ends the method, so later
			// starts do not install again.
			if (!profile.query(QueryUtil.createIUQuery(plugin.getSymbolicName()), null).isEmpty())
				return;
			InstallableUnitDescription description = new InstallableUnitDescription();
			description.setId(plugin.getSymbolicName());
			// The OSGi bundle version is carried into a p2 Version through its string form.
			description.setVersion(Version.create(plugin.getVersion().toString()));
			// LicenseDialog.getProductVersion looks for the root marker among the unit's own properties
			description.setProperty(IProfile.PROP_PROFILE_ROOT_IU, "true");
			IInstallableUnit unit = MetadataFactory.createInstallableUnit(description);
			IEngine engine = (IEngine) agent.getService(IEngine.SERVICE_NAME);
			IProvisioningPlan plan = engine.createPlan(profile, null);
			plan.addInstallableUnit(unit);
			// The root marker is set a second time as a profile property of the unit, besides the
			// unit's own property above.
			plan.setInstallableUnitProfileProperty(unit, IProfile.PROP_PROFILE_ROOT_IU, "true");
			System.out.println("Root unit installed: " + engine.perform(plan, new NullProgressMonitor()));
		} catch (Exception e) {
			System.out.println("Cannot install the root unit: " + e);
		}
	}

	@Override
	public void stop() {
	}
}
