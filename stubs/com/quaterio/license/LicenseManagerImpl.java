/*
 * Stand-in for the maker's license-manager library (not served by any registry): its entry point.
 */
package com.quaterio.license;

import com.quaterio.license.floatinglicense.FloatingLicenseService;
import com.quaterio.license.licenseservice.LocalLicenseService;
import com.quaterio.license.licenseservice.RemoteLicenseService;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The license manager. Its own services are the concrete service classes, each created once when
 * first asked for; the settings are read when first asked for.
 */
public class LicenseManagerImpl implements LicenseManager {

	private static final Logger LOGGER = Logger.getLogger(LicenseManagerImpl.class.getName());

	public static final LicenseManagerImpl INSTANCE = new LicenseManagerImpl();

	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	private LicenseManagerProperties properties;

	private LicenseManagerImpl() {
	}

	@Override
	public <T extends Service> T getService(Class<T> type) {
		Bundle bundle = FrameworkUtil.getBundle(LicenseManagerImpl.class);
		BundleContext context = bundle != null ? bundle.getBundleContext() : null;
		if (context != null) {
			ServiceReference<T> reference = context.getServiceReference(type);
			T service = reference != null ? context.getService(reference) : null;
			if (service != null)
				return service;
		}
		synchronized (services) {
			Service service = services.get(type);
			if (service == null && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
				try {
					service = type.getDeclaredConstructor().newInstance();
					services.put(type, service);
				} catch (ReflectiveOperationException e) {
					LOGGER.log(Level.SEVERE, "Cannot create the service " + type.getName(), e);
				}
			}
			return type.cast(service);
		}
	}

	@Override
	public LocalLicenseService getLocalLicenseService() {
		return getService(LocalLicenseService.class);
	}

	@Override
	public RemoteLicenseService getRemoteLicenseService() {
		return getService(RemoteLicenseService.class);
	}

	@Override
	public FloatingLicenseService getFloatingLicenseService() {
		return getService(FloatingLicenseService.class);
	}

	@Override
	public synchronized LicenseManagerProperties getProperties() {
		if (properties == null)
			properties = new LicenseManagerProperties();
		return properties;
	}

	@Override
	public void setProperties(Properties newProperties) {
		LicenseManagerProperties settings = getProperties();
		if (newProperties != settings) {
			for (String name : newProperties.stringPropertyNames())
				settings.setProperty(name, newProperties.getProperty(name));
		}
		settings.update();
		try {
			settings.save();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot save the license manager settings", e);
		}
	}
}
