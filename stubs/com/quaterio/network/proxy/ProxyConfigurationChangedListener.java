// Stand-in for the maker's network proxy library (not served by any registry): the proxy
// configuration (direct, or a manual host and port) and a listener for its changes.
package com.quaterio.network.proxy;

/**
 * Is told when the proxy configuration changes.
 */
public interface ProxyConfigurationChangedListener {

	void proxyConfigurationChanged(ProxyConfiguration proxyConfiguration);

	/**
	 * A direct connection, or a manual HTTP proxy with host and port.
	 */
	class ProxyConfiguration {

		private final String host;
		private final int port;

		/**
		 * A direct connection without proxy.
		 */
		public ProxyConfiguration() {
			this(null, 0);
		}

		/**
		 * A manual proxy.
		 */
		public ProxyConfiguration(String host, int port) {
			this.host = host;
			this.port = port;
		}

		public boolean isDirect() {
			return host == null;
		}

		/**
		 * @return the proxy host, null for a direct connection
		 */
		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		@Override
		public String toString() {
			return isDirect() ? "direct connection" : "manual proxy " + host + ":" + port;
		}
	}
}
