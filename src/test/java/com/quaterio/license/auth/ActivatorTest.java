/*
 * Starts the plug-in's Activator against a freshly launched Equinox framework and checks three
 * effects: the wizard factory service is registered, the HTTP proxy from the default ProxySelector
 * is applied and saved, and the TimeResetDialog opens. The home folder is temporary and the time
 * tracker file is written ahead of the clock, so the reset dialog is expected. A timed event loop
 * waits for that dialog, and the finally block stops the activator and the framework.
 */
package com.quaterio.license.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quaterio.license.auth.ui.TimeResetDialog;
import com.quaterio.license.auth.ui.wizards.RequestLicenseWizzardFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The plug-in started as the host starts it, with the BundleContext of an Equinox framework:
 * its service, the proxy of the license server and the reset dialog on a clock roll-back.
 */
public class ActivatorTest {

	@Test
	public void startRegistersTheWizardAppliesTheProxyAndAsksForATimeReset() throws Exception {
		File home = DialogDriver.useTemporaryHome();
		File folder = new File(home, ".licensemanager");
		// the clock now lies before a time already seen, and the tracker checks every second
		DialogDriver.writeSettings("timeTrackerPeriod=1\n");
		// 86400000 ms is one day, so the stored time is a day later than now.
		Files.write(new File(folder, "timetracker").toPath(), Long.toString(System.currentTimeMillis() + 86400000L).getBytes());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// createUnresolved avoids a name lookup for the made-up host.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		Map<String, String> configuration = new HashMap<String, String>();
		configuration.put(Constants.FRAMEWORK_STORAGE, new File(home, "osgi").getPath());
		// Uses the first FrameworkFactory found on the class path, with its storage inside the
		// temporary home.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		Display display = Display.getDefault();
		BundleContext context = framework.getBundleContext();
		Activator activator = new Activator();
		activator.start(context);
		try {
			assertNotNull(context.getServiceReference(RequestLicenseWizzardFactory.class));
			assertEquals("proxy.test", System.getProperty("http.proxyHost"));
			assertTrue(new String(Files.readAllBytes(new File(folder, "proxy.properties").toPath())).contains("3128"));

			boolean[] opened = new boolean[1];
			DialogDriver.whenOpen(shell -> shell.getData() instanceof TimeResetDialog, shell -> {
				opened[0] = true;
				shell.close();
			});
			// The shell watcher only runs while the display dispatches events, so the loop pumps
			// them for up to 15 seconds.
			long deadline = System.currentTimeMillis() + 15000;
			while (!opened[0] && System.currentTimeMillis() < deadline) {
				if (!display.readAndDispatch())
					display.sleep();
			}
			assertTrue("TimeResetDialog opened", opened[0]);
		} finally {
			activator.stop(context);
			framework.stop();
		}
	}
}
