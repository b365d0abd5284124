// Stand-in for the maker's network proxy library (not served by any registry): asks for the
// proxy's user and password and hands them to java.net.Authenticator.
package com.quaterio.network.proxy.ui;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for the credentials a proxy demands.
 */
public class AuthenticationDialog extends Dialog {

	private final URL url;
	private Text userText;
	private Text passwordText;
	private String user;
	private char[] password;

	protected AuthenticationDialog(Shell parentShell, URL url) {
		super(parentShell);
		this.url = url;
	}

	/**
	 * Asks for the proxy credentials on the display's thread (callers may be on any thread); on OK
	 * they become the default authenticator's answer for proxies.
	 */
	public static void open(final Display display, final URL url) {
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				AuthenticationDialog dialog = new AuthenticationDialog(display.getActiveShell(), url);
				if (dialog.open() != OK)
					return;
				final PasswordAuthentication authentication = new PasswordAuthentication(dialog.user, dialog.password);
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return getRequestorType() == RequestorType.PROXY ? authentication : null;
					}
				});
			}
		});
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Proxy Authentication");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label message = new Label(area, SWT.WRAP);
		message.setText("The proxy requires a user name and password to connect to " + url + ".");
		GridDataFactory.fillDefaults().span(2, 1).hint(300, SWT.DEFAULT).applyTo(message);
		new Label(area, SWT.NONE).setText("User:");
		userText = new Text(area, SWT.BORDER);
		userText.setData("org.eclipse.swtbot.widget.key", "proxyUserText");
		GridDataFactory.fillDefaults().grab(true, false).hint(200, SWT.DEFAULT).applyTo(userText);
		new Label(area, SWT.NONE).setText("Password:");
		passwordText = new Text(area, SWT.BORDER | SWT.PASSWORD);
		passwordText.setData("org.eclipse.swtbot.widget.key", "proxyPasswordText");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(passwordText);
		return area;
	}

	@Override
	protected void okPressed() {
		user = userText.getText();
		password = passwordText.getText().toCharArray();
		super.okPressed();
	}
}
