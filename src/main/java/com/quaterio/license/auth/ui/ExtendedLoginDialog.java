package com.quaterio.license.auth.ui;

import com.quaterio.security.auth.ui.AuthCallback;
import com.quaterio.security.auth.ui.LoginStateCallback;
import com.quaterio.security.auth.ui.PasswordCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Login dialog that fills the callbacks of a login module: it shows the message of the
 * {@link LoginStateCallback}, takes the user name for the {@link NameCallback} and the password
 * for the {@link PasswordCallback}, and then lets the {@link AuthCallback} authenticate (Login) or
 * cancel (Cancel or closing). The element {@link ExtensionPoint#EXTENDED_LOGIN_DIALOG_ID} of the
 * extension point configures the user name drop-down and the "remember me" box.
 */
public class ExtendedLoginDialog extends TitleAreaDialog {

	private static final Logger LOGGER = Logger.getLogger(ExtendedLoginDialog.class.getName());

	/** Secure storage node of the remembered user name and password */
	private static final String STORE_ID = "/com/quaterio/license/auth/login";
	private static final String USERNAME_KEY = "username";
	private static final String PASSWORD_KEY = "password";

	/**
	 * Offsets from CLIENT_ID keep these button ids apart from the JFace ids such as OK_ID and
	 * CANCEL_ID.
	 */
	private static final int CHANGE_PASSWORD_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int SHOW_LICENSE_DIALOG_ID = IDialogConstants.CLIENT_ID + 2;

	private final String[] users;

	private LoginStateCallback loginStateCallback;
	private NameCallback nameCallback;
	private PasswordCallback passwordCallback;
	private AuthCallback authCallback;

	/** One of both holds the user name, depending on the UsernameDropDown attribute */
	private Combo usernameCombo;
	private Text usernameText;
	private Text passwordText;
	/** Null unless the ShowRememberMeButton attribute is set */
	private Button rememberButton;
	/** Whether the box was ticked at Login, null without the box */
	private Boolean remember;

	/**
	 * @param users
	 *            the known local user names offered by the drop-down
	 */
	public ExtendedLoginDialog(String[] users) {
		super((Shell) null);
		// A null list becomes empty, so setItems never receives null.
		this.users = users != null ? users : new String[0];
	}

	/**
	 * Takes the callbacks of the login module by their type.
	 */
	public void setCallbacks(Callback[] callbacks) {
		// Callbacks of other types are ignored, and a later callback of the same type replaces an
		// earlier one.
		for (Callback callback : callbacks) {
			if (callback instanceof LoginStateCallback)
				loginStateCallback = (LoginStateCallback) callback;
			else if (callback instanceof NameCallback)
				nameCallback = (NameCallback) callback;
			else if (callback instanceof PasswordCallback)
				passwordCallback = (PasswordCallback) callback;
			else if (callback instanceof AuthCallback)
				authCallback = (AuthCallback) callback;
		}
	}

	/**
	 * Opens the dialog and blocks; Login lets the login module authenticate, anything else cancels
	 * the login. The module decides whether the dialog is shown again.
	 */
	@Override
	public int open() {
		// setCallbacks must have supplied an AuthCallback before this point, because both branches
		// below call it.
		int result = super.open();
		if (result != OK)
			authCallback.cancel();
		else if (authCallback.authenticate())
			storeCredentials();
		return result;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.get().LoginDialog_Login);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.get().LoginDialog_Login);
		// Without a LoginStateCallback the type is 0, which shows the plain login message.
		int messageType = loginStateCallback != null ? loginStateCallback.getMessageType() : 0;
		// There are no own texts for an error (2) or an existing login (3), so these keep the login
		// message with the matching icon.
		if (messageType == 1)
			setErrorMessage(Messages.get().LoginDialog_Incorrect_Message);
		else if (messageType == 2)
			setMessage(Messages.get().LoginDialog_Message, IMessageProvider.ERROR);
		else if (messageType == 3)
			setMessage(Messages.get().LoginDialog_Message, IMessageProvider.INFORMATION);
		else
			setMessage(Messages.get().LoginDialog_Message);

		Composite area = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);

		new Label(composite, SWT.NONE).setText(Messages.get().LoginDialog_Username);
		// SWT.DROP_DOWN lets the user type a name that is not among the offered users.
		if (isExtensionEnabled(ExtensionPoint.USERNAME_DROPDOWN)) {
			usernameCombo = new Combo(composite, SWT.DROP_DOWN | SWT.BORDER);
			usernameCombo.setItems(users);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(usernameCombo);
		} else {
			usernameText = new Text(composite, SWT.BORDER);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(usernameText);
		}

		new Label(composite, SWT.NONE).setText(Messages.get().LoginDialog_Password);
		passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(passwordText);

		if (isExtensionEnabled(ExtensionPoint.SHOW_REMEMBER_ME_BUTTON)) {
			rememberButton = new Button(composite, SWT.CHECK);
			rememberButton.setText(Messages.get().LoginDialog_RememberUsernamePassword);
			GridDataFactory.fillDefaults().span(2, 1).applyTo(rememberButton);
			// This must come after the user name and password fields exist, since it fills them
			// in. It runs only when the box was created, so rememberButton is non-null inside it.
			loadCredentials();
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, CHANGE_PASSWORD_ID, Messages.get().LoginDialog_ChangePassword, false);
		createButton(parent, SHOW_LICENSE_DIALOG_ID, Messages.get().LoginDialog_ShowLicenseDialog, false);
		// Login is the default button, so Enter logs in.
		createButton(parent, IDialogConstants.OK_ID, Messages.get().LoginDialog_Login, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.get().Cancel, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// These open child dialogs over this one and leave it open, so neither ends the login.
		if (buttonId == CHANGE_PASSWORD_ID)
			new PasswordChangeDialog(getShell(), getUsername()).open();
		else if (buttonId == SHOW_LICENSE_DIALOG_ID)
			new LicenseDialog(getShell()).open();
		else
			super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		// The fields are read here, before super.okPressed closes the dialog and disposes them.
		// The name and password callbacks must both be set.
		nameCallback.setName(getUsername());
		// The password is stored as UTF-8 bytes, and storeCredentials decodes it with the same
		// charset.
		passwordCallback.setPassword(passwordText.getText().getBytes(StandardCharsets.UTF_8));
		if (rememberButton != null)
			remember = rememberButton.getSelection();
		super.okPressed();
	}

	private String getUsername() {
		return usernameCombo != null ? usernameCombo.getText() : usernameText.getText();
	}

	private void setUsername(String username) {
		if (usernameCombo != null)
			usernameCombo.setText(username);
		else
			usernameText.setText(username);
	}

	/**
	 * Fills in the remembered user name and password and ticks the box when one of them is found.
	 */
	private void loadCredentials() {
		ISecurePreferences node = getStoreNode();
		if (node == null)
			return;
		try {
			String username = node.get(USERNAME_KEY, null);
			// A stored value is filled in only while its Remember attribute is enabled. Either
			// value being found ticks the box.
			if (username != null && isExtensionEnabled(ExtensionPoint.REMEMBER_USERNAME)) {
				setUsername(username);
				rememberButton.setSelection(true);
			}
			String password = node.get(PASSWORD_KEY, null);
			if (password != null && isExtensionEnabled(ExtensionPoint.REMEMBER_PASSWORD)) {
				passwordText.setText(password);
				rememberButton.setSelection(true);
			}
		} catch (StorageException e) {
			LOGGER.log(Level.WARNING, "Could not read the remembered login", e);
		}
	}

	/**
	 * After a successful login, keeps the user name and the encrypted password while the box is
	 * ticked, else forgets them. A password that secure storage cannot encrypt is not kept.
	 */
	private void storeCredentials() {
		// Without the box, remember is null and nothing is read, removed or flushed.
		ISecurePreferences node = remember != null ? getStoreNode() : null;
		if (node == null)
			return;
		// Both entries are removed first, so an unticked box or a disabled attribute forgets the
		// old values.
		node.remove(USERNAME_KEY);
		node.remove(PASSWORD_KEY);
		if (remember) {
			try {
				if (isExtensionEnabled(ExtensionPoint.REMEMBER_USERNAME))
					node.put(USERNAME_KEY, nameCallback.getName(), false);
				if (isExtensionEnabled(ExtensionPoint.REMEMBER_PASSWORD))
					node.put(PASSWORD_KEY, new String(passwordCallback.getPassword(), StandardCharsets.UTF_8), true);
			} catch (StorageException e) {
				// A failed put drops the password entry, but a user name already put stays.
				node.remove(PASSWORD_KEY);
				LOGGER.log(Level.WARNING, "Could not keep the login in the secure storage", e);
			}
		}
		try {
			// Changes are written only by flush; until then they exist only in memory.
			node.flush();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Could not save the secure storage", e);
		}
	}

	/**
	 * @return the secure storage node, null outside a running platform or without secure storage
	 */
	private static ISecurePreferences getStoreNode() {
		// Outside a running platform there is no secure storage to open.
		if (!Platform.isRunning())
			return null;
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		return root != null ? root.node(STORE_ID) : null;
	}

	/**
	 * Reads a boolean attribute of the ExtendedLoginDialog element, as LicenseDialog does for its
	 * own element.
	 */
	private static boolean isExtensionEnabled(String attribute) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			// Only the first ExtendedLoginDialog element is read, and a missing attribute parses
			// as false.
			for (IConfigurationElement configuration : registry.getConfigurationElementsFor(ExtensionPoint.ID)) {
				if (ExtensionPoint.EXTENDED_LOGIN_DIALOG_ID.equals(configuration.getName()))
					return Boolean.parseBoolean(configuration.getAttribute(attribute));
			}
		}
		// With no registry and no element, every feature stays off.
		return false;
	}
}
