// Stand-in for the maker's network proxy library (not served by any registry): applies a proxy
// configuration to the JVM's http and https proxy system properties.
package com.quaterio.network.proxy;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;

/**
 * Applies the proxy configuration to the running JVM.
 */
public enum ProxySetter {
	INSTANCE;

	private static final String[] SCHEMES = { "http", "https" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Sets http(s).proxyHost and http(s).proxyPort, or clears them for a direct connection.
	 */
	public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
		for (String scheme : SCHEMES) {
			if (proxyConfiguration.isDirect()) {
				System.clearProperty(scheme + ".proxyHost"); //$NON-NLS-1$
				System.clearProperty(scheme + ".proxyPort"); //$NON-NLS-1$
			} else {
				System.setProperty(scheme + ".proxyHost", proxyConfiguration.getHost()); //$NON-NLS-1$
				System.setProperty(scheme + ".proxyPort", String.valueOf(proxyConfiguration.getPort())); //$NON-NLS-1$
			}
		}
	}
}
