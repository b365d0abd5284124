// Stand-in for the maker's network proxy library (not served by any registry): detects the proxy
// (stored configuration, else java.net.ProxySelector) and tests a connection through it.
package com.quaterio.network.proxy;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds the proxy for a URI and tests connections through the configured proxy.
 */
public enum ProxyManager {
	INSTANCE;

	private static final Logger LOGGER = Logger.getLogger(ProxyManager.class.getName());
	private static final int TIMEOUT = 10000;

	/**
	 * Returns the stored configuration, else the first proxy that the default ProxySelector
	 * selects for the URI. Selection is immediate, so one attempt is made and no progress shown.
	 * 
	 * @param attempts
	 *            the number of detection attempts allowed
	 * @param showProgress
	 *            whether the detection may show its progress
	 */
	public ProxyConfiguration detectProxy(int attempts, URI uri, boolean showProgress, IProgressMonitor monitor) {
		ProxyConfiguration stored = new ProxyStorage().loadProxyConfiguration();
		if (stored != null)
			return stored;
		monitor.beginTask("Detecting proxy", 1); //$NON-NLS-1$
		try {
			for (Proxy proxy : ProxySelector.getDefault().select(uri)) {
				if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					return new ProxyConfiguration(address.getHostString(), address.getPort());
				}
			}
			return new ProxyConfiguration();
		} finally {
			monitor.done();
		}
	}

	/**
	 * Opens a connection to the URL through the stored proxy configuration.
	 * 
	 * @return true if the server answered
	 * @throws ProxyAuthenticationRequiredException
	 *             if the proxy answers 407
	 * @throws MalformedURLException
	 *             if there is no URL
	 */
	public boolean testConnection(URL url, IProgressMonitor monitor) throws ProxyAuthenticationRequiredException, MalformedURLException {
		if (url == null)
			throw new MalformedURLException("No URL to test"); //$NON-NLS-1$
		ProxyConfiguration configuration = new ProxyStorage().loadProxyConfiguration();
		Proxy proxy = configuration == null || configuration.isDirect() ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(configuration.getHost(), configuration.getPort()));
		monitor.beginTask("Testing connection to " + url, 1); //$NON-NLS-1$
		try {
			URLConnection connection = url.openConnection(proxy);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				int code = http.getResponseCode();
				http.disconnect();
				if (code == HttpURLConnection.HTTP_PROXY_AUTH)
					throw new ProxyAuthenticationRequiredException("Proxy authentication required for " + url); //$NON-NLS-1$
			} else {
				connection.connect();
			}
			return true;
		} catch (IOException e) {
			// a tunnel (https) refused by the proxy fails with its status line in the message
			if (String.valueOf(e.getMessage()).contains(" 407")) //$NON-NLS-1$
				throw new ProxyAuthenticationRequiredException(e.getMessage());
			LOGGER.log(Level.FINE, "Connection test to " + url + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		} finally {
			monitor.done();
		}
	}
}
