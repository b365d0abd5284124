// Stand-in for the maker's network proxy library (not served by any registry): keeps the proxy
// configuration as a small properties file in the user folder of the license manager.
package com.quaterio.network.proxy;

import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores and loads the proxy configuration of the user.
 */
public class ProxyStorage {

	private static final Logger LOGGER = Logger.getLogger(ProxyStorage.class.getName());
	private static final String FILE_NAME = "proxy.properties"; //$NON-NLS-1$
	private static final String HOST = "proxyHost"; //$NON-NLS-1$
	private static final String PORT = "proxyPort"; //$NON-NLS-1$

	private File getFile() {
		return new File(LicenseManagerProperties.getUserFolder(), FILE_NAME);
	}

	/**
	 * Writes the configuration; a direct connection is stored without host. Errors are logged.
	 */
	public void storeProxyConfiguration(ProxyConfiguration proxyConfiguration) {
		Properties properties = new Properties();
		if (!proxyConfiguration.isDirect()) {
			properties.setProperty(HOST, proxyConfiguration.getHost());
			properties.setProperty(PORT, String.valueOf(proxyConfiguration.getPort()));
		}
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Proxy configuration"); //$NON-NLS-1$
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot store the proxy configuration in " + file, e);
		}
	}

	/**
	 * @return the stored configuration, or null if none is stored or it cannot be read
	 */
	public ProxyConfiguration loadProxyConfiguration() {
		File file = getFile();
		if (!file.isFile())
			return null;
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
			String host = properties.getProperty(HOST);
			if (host == null)
				return new ProxyConfiguration();
			return new ProxyConfiguration(host, Integer.parseInt(properties.getProperty(PORT)));
		} catch (IOException | NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Cannot read the proxy configuration in " + file, e);
			return null;
		}
	}
}
