// Stand-in for the maker's network proxy library (not served by any registry): a dialog that
// shows, edits, stores and applies the proxy configuration.
package com.quaterio.network.proxy.ui;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.network.proxy.ProxyStorage;

import java.net.URL;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Network settings: OK stores the proxy configuration and applies it to the JVM.
 */
public class NetworkSettingsDialog extends TitleAreaDialog {

	private final URL url;
	private ProxyConfigurationComposite proxyConfigurationComposite;

	/**
	 * @param url
	 *            the URL the connection is configured for
	 */
	public NetworkSettingsDialog(Shell parentShell, URL url) {
		super(parentShell);
		this.url = url;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Network Settings");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Proxy settings");
		setMessage(url != null ? "Connection to " + url : "Connection to the internet");
		proxyConfigurationComposite = new ProxyConfigurationComposite(area, SWT.NONE, url);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(proxyConfigurationComposite);
		proxyConfigurationComposite.loadProxyConfiguration();
		return area;
	}

	@Override
	protected void okPressed() {
		ProxyConfiguration proxyConfiguration = proxyConfigurationComposite.getProxyConfiguration();
		new ProxyStorage().storeProxyConfiguration(proxyConfiguration);
		ProxySetter.INSTANCE.setProxyConfiguration(proxyConfiguration);
		super.okPressed();
	}
}
