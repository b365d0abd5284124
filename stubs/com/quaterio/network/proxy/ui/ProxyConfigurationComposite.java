// Stand-in for the maker's network proxy library (not served by any registry): the proxy fields
// (direct, or manual host and port) as a composite.
package com.quaterio.network.proxy.ui;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxyStorage;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a proxy configuration: a direct connection or a manual proxy host and port.
 */
public class ProxyConfigurationComposite extends Composite {

	private static final Logger LOGGER = Logger.getLogger(ProxyConfigurationComposite.class.getName());

	private final URL url;
	private Button directButton;
	private Button manualButton;
	private Text hostText;
	private Spinner portSpinner;

	/**
	 * @param url
	 *            the URL whose proxy is detected when no configuration is stored
	 */
	public ProxyConfigurationComposite(Composite parent, int style, URL url) {
		super(parent, style);
		this.url = url;
		setLayout(new GridLayout(2, false));

		directButton = new Button(this, SWT.RADIO);
		directButton.setText("Direct connection (no proxy)");
		directButton.setData("org.eclipse.swtbot.widget.key", "directProxyButton");
		GridDataFactory.fillDefaults().span(2, 1).applyTo(directButton);
		manualButton = new Button(this, SWT.RADIO);
		manualButton.setText("Manual proxy configuration");
		manualButton.setData("org.eclipse.swtbot.widget.key", "manualProxyButton");
		GridDataFactory.fillDefaults().span(2, 1).applyTo(manualButton);
		manualButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateFields();
			}
		});

		new Label(this, SWT.NONE).setText("Host:");
		hostText = new Text(this, SWT.BORDER);
		hostText.setData("org.eclipse.swtbot.widget.key", "proxyHostText");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(hostText);
		new Label(this, SWT.NONE).setText("Port:");
		portSpinner = new Spinner(this, SWT.BORDER);
		portSpinner.setValues(8080, 1, 65535, 0, 1, 100);
		portSpinner.setData("org.eclipse.swtbot.widget.key", "proxyPortSpinner");

		directButton.setSelection(true);
		updateFields();
	}

	private void updateFields() {
		hostText.setEnabled(manualButton.getSelection());
		portSpinner.setEnabled(manualButton.getSelection());
	}

	/**
	 * Shows the stored configuration, else the one detected for the URL, else a direct connection.
	 */
	public void loadProxyConfiguration() {
		ProxyConfiguration configuration = new ProxyStorage().loadProxyConfiguration();
		if (configuration == null && url != null) {
			try {
				configuration = ProxyManager.INSTANCE.detectProxy(1, url.toURI(), false, new NullProgressMonitor());
			} catch (URISyntaxException e) {
				LOGGER.log(Level.WARNING, "Cannot detect the proxy for " + url, e);
			}
		}
		if (configuration == null)
			configuration = new ProxyConfiguration();
		directButton.setSelection(configuration.isDirect());
		manualButton.setSelection(!configuration.isDirect());
		if (!configuration.isDirect()) {
			hostText.setText(configuration.getHost());
			portSpinner.setSelection(configuration.getPort());
		}
		updateFields();
	}

	/**
	 * @return the entered configuration; a manual proxy without host is a direct connection
	 */
	public ProxyConfiguration getProxyConfiguration() {
		String host = hostText.getText().trim();
		if (directButton.getSelection() || host.isEmpty())
			return new ProxyConfiguration();
		return new ProxyConfiguration(host, portSpinner.getSelection());
	}
}
