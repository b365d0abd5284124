// Stand-in for the maker's network proxy library (not served by any registry): the proxy answered
// 407 Proxy Authentication Required.
package com.quaterio.network.proxy;

/**
 * The proxy demands credentials.
 */
public class ProxyAuthenticationRequiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProxyAuthenticationRequiredException(String message) {
		super(message);
	}
}
