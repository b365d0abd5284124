/*
 * Starts and stops the license login plug-in inside the OSGi framework. On start it publishes
 * itself and the bundle context through static fields, detects the proxy to use for the configured
 * license server and applies and stores it, and registers a wizard factory as an OSGi service. It
 * also attaches a listener to the time tracker that opens a single dialog on the UI thread when
 * the clock is found to have gone backwards. Stop clears the static fields again.
 */
package com.quaterio.license.auth;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.Service;
import com.quaterio.license.auth.ui.TimeResetDialog;
import com.quaterio.license.auth.ui.wizards.RequestLicenseWizzardFactory;
import com.quaterio.license.auth.ui.wizards.RequestLicenseWizzardFactoryImpl;
import com.quaterio.license.timing.TimeTrackerService;
import com.quaterio.license.timing.TimeTrackerStateListener;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.network.proxy.ProxyStorage;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.StartupThreading;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.in2soft.license.login"; //$NON-NLS-1$

	private static final Logger LOGGER = Logger.getLogger(Activator.class.getName());

	// The shared instance
	public static Activator plugin;

	/**
	 * The BundleContext of this Plugin, available as static
	 */
	public static BundleContext bundleContext;

	/** OSGi services exported by the {@link Activator} */
	private List<ServiceRegistration<? extends Service>> services = new ArrayList<ServiceRegistration<? extends Service>>();

	/**
	 * The constructor
	 */
	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		// The base plug-in is started first, so its state is ready before this class sets its own
		// fields or does any work.
		super.start(context);
		// From here on, other code can reach the context and instance statically through
		// bundleContext and getDefault until stop clears them.
		bundleContext = context;
		plugin = this;

		// Proxy detection runs synchronously, so start does not return until detectProxy does.
		initializeProxySettings(true);
		RequestLicenseWizzardFactory wizardProviderService = new RequestLicenseWizzardFactoryImpl();
		// The registration handle is kept in services; no service properties are passed.
		services.add(bundleContext.registerService(RequestLicenseWizzardFactory.class, wizardProviderService, null));

		// show a dialog when the time tracker detects that the clock was set back
		TimeTrackerService service = LicenseManager.INSTANCE.getService(TimeTrackerService.class);
		// The anonymous listener keeps its own lock and dialog field, so its dialog state is
		// separate from the plug-in's.
		service.addTimeTrackerStateListener(new TimeTrackerStateListener() {
			private Object timeResetDialogLock = new Object();
			private TimeResetDialog timeResetDialog;

			@Override
			public void timeTrackerStateChange(TimeTrackerService.State state) {
				// Every other tracker state is ignored.
				if (state == TimeTrackerService.State.NEGATIVE_TIME_PROGRESS) {
					// The lock and the null check let only one dialog be pending or open, so
					// repeated clock-reset events are dropped while one is showing.
					synchronized (timeResetDialogLock) {
						if (timeResetDialog==null) {
							Display display = Display.getDefault();
							// With no usable display nothing is shown, and the field stays null,
							// so a later event can try again.
							if (display==null || display.isDisposed()) return;
							timeResetDialog = new TimeResetDialog(null);
							// asyncExec queues the dialog on the UI thread, so the tracker thread
							// that sends the event does not wait for the user.
							Display.getDefault().asyncExec(new StartupThreading.StartupRunnable() {
								@Override
								public void runWithException() throws Throwable {
									timeResetDialog.setBlockOnOpen(true);
									timeResetDialog.open();
									// open blocks until the dialog closes, and clearing the field
									// afterwards lets the next clock-reset event show a new
									// dialog.
									timeResetDialog = null;
								}
							});
						}

					}
				}
			}

		});
	}

	/**
	 * Detects the proxy settings for the configured license server URL, applies them and stores them.
	 */
	public void initializeProxySettings(boolean showProgress){

		// Only URISyntaxException from toURI is caught here; any other exception passes up to the
		// caller, which during start is start itself.
		try {
			// take the configured server-url
			LOGGER.fine("Configuring proxy settings");

			// A null server URL skips detection completely and only logs a message.
			URL serverUrl = LicenseManager.INSTANCE.getProperties().serverUrl;
			if(serverUrl != null){
				long start = System.currentTimeMillis();
				LOGGER.log(Level.FINEST, "*****  Performance ***** - Detect proxy settings START: "+start+"ms");
				ProxyConfigurationChangedListener.ProxyConfiguration proxyConfiguration = ProxyManager.INSTANCE.detectProxy(1, serverUrl.toURI(), showProgress, new NullProgressMonitor());
				long end = System.currentTimeMillis();
				LOGGER.log(Level.FINEST, "*****  Performance ***** - Detect proxy settings END: "+end+"ms");
				// For example, a start time of 1000 and an end time of 1250 log a total of 250 ms.
				long totalTime = end-start;
				LOGGER.log(Level.FINEST, "*****  Performance ***** - Detect proxy settings SUM: "+totalTime+"ms");
				// The detected configuration is applied first and then stored.
				ProxySetter.INSTANCE.setProxyConfiguration(proxyConfiguration);
				new ProxyStorage().storeProxyConfiguration(proxyConfiguration);
				LOGGER.fine("Proxy Configuration: "+proxyConfiguration);
			}
			else{
				LOGGER.fine("No server URL find to configure proxy. Remote license manager not accessible.");
			}
		} catch (URISyntaxException e) {
			LOGGER.log(Level.WARNING, "Exception while detecting proxy settings", e);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The statics are cleared before the base plug-in stops, so getDefault returns null from
		// then on.
		plugin = null;
		bundleContext = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
