/*
 * Shows the current user's installed licenses and checks them against the licensable units of the
 * running bundle, enabling OK only for a positive validity code. create() adds a hardware-id
 * listener, builds the widgets through createDialogArea and createControl, then calls
 * showAndValidateLicense. That method loads licenses from the local license service when none are
 * passed, fills the user and license panels through showLicense, and turns the Validity code into
 * a title, message and OK state in validate. The floating, release and load actions call back into
 * it so the panels refresh. Feature switches come from system properties or the platform extension
 * registry.
 */
package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserDeactivatedException;
import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.soap.exceptions.RegistrationRequestRejectedException;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.User;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.license.LicenseServerProperties;
import com.quaterio.license.Validity;
import com.quaterio.license.auth.Activator;
import com.quaterio.license.auth.ui.wizards.FloatingLicenseWizardDialog;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.floatinglicense.IFloatingLicenseService;
import com.quaterio.license.hardwareid.HardwareIdChangedListener;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;
import com.quaterio.license.licenseservice.LocalLicenseService;
import com.quaterio.license.storage.LicenseStorageService;
import com.quaterio.network.proxy.ui.NetworkSettingsDialog;

import java.io.File;
import java.io.IOException;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The label and composite fields stay null until createControl runs inside create().
 * showAndValidateLicense returns early while there is no shell, which keeps the show methods from
 * touching those fields too soon.
 */
public class LicenseDialog extends AbstractLicenseDialog {

	private static final Logger LOGGER = Logger.getLogger(LicenseDialog.class.getName());

	/**
	 * Created on the first Ctrl+F1 and reused for later presses.
	 */
	protected InfoDialog infoDialog;

	protected Group licenseDetailsGroup;

	protected Label userNameLabel;

	protected Label emailLabel;

	protected Label companyLabel;

	protected Label contactPersonLabel;

	protected DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	/**
	 * Used as the window title when the extension registry gives a blank title; setShellTitle
	 * replaces it.
	 */
	protected String shellTitle = Messages.get().LicenseDialog_Title;

	protected ProfileLicenseDetailsComposite profileLicenseDetailsComposite;

	/**
	 * Written once while the widgets are built and again by the asynchronous hardware-change
	 * callback, which checks for disposal first.
	 */
	protected Label hwIdLabel;

	protected boolean alwaysEnableOkButton = false;

	private Image networkLicenseImage;

	/**
	 * Holds the result of the latest validate call; null when validation stopped early, and in
	 * that case the OK button stays disabled.
	 */
	private Validity lastValidityCheck;

	public LicenseDialog(Shell parentShell) {
		super(parentShell);
		// Turning help on gives the shell help requests, which the HelpListener added in
		// createDialogArea answers by opening the tray.
		setHelpAvailable(true);
		initImages(parentShell);
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		// OR-ing keeps whatever style the caller asked for and adds resizing and a maximize box.
		super.setShellStyle(newShellStyle | SWT.RESIZE | SWT.MAX);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// Vetoing the native close and calling cancelPressed makes the window's close box
				// behave exactly like the Cancel button.
				event.doit = false;
				cancelPressed();
			}
		});
	}

	@Override
	public void create() {

		final HardwareIdService hardwareIdService = LicenseManager.INSTANCE
				.getService(HardwareIdService.class);
		if (hardwareIdService != null) {
			// The listener may be called off the UI thread, so the label update is handed to the
			// display through asyncExec.
			hardwareIdService.addHardwareIdChangedListener(new HardwareIdChangedListener() {
				@Override
				public void hardwareIdChanged(int newHwId) {
					LOGGER.finer("Change of hardware code received. Waiting for display access.");
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							// The callback can arrive before the label exists or after the dialog
							// has closed; both cases are skipped.
							if (hwIdLabel == null || hwIdLabel.isDisposed())
								return;

							LOGGER.finer("Change of hardware code received. Updating UI.");
							int hardwareKey = hardwareIdService.getHardwareId();
							// -1 and the other constant both show the no-dongle text; any other
							// id, for example 12345, shows as the hardware-key caption, a space,
							// then 12345.
							if (hardwareKey != -1 && hardwareKey != 0xffffffe6) {
								hwIdLabel.setText(new StringBuilder().append(Messages.get().LicenseDialog_HardwareKey)
										.append(" ").append(hardwareKey).toString());
							} else {
								hwIdLabel.setText(Messages.get().LicenseDialog_NoDongle);
							}
						}
					});
				}
			});
		} else {
			LOGGER.fine("HardwareIdService not available");
		}

		// super.create() builds the shell and buttons. showAndValidateLicense must follow it,
		// because it returns early without a shell and changes the OK button.
		super.create();
		showAndValidateLicense(null);
		getButton(IDialogConstants.OK_ID).setText(Messages.get().OK);
		getButton(IDialogConstants.CANCEL_ID).setText(Messages.get().Cancel);

		// Packed only after the button texts and license data are set, so the shell fits the final
		// content.
		getShell().pack(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control control = createControl(parent);

		String titleFromExtension = getTitleFromExtension();
		// A null or whitespace-only title from the extensions falls back to shellTitle.
		if (titleFromExtension == null || titleFromExtension.trim().isEmpty()) {
			getShell().setText(shellTitle);
		} else {
			getShell().setText(titleFromExtension);
		}
		getShell().setMinimumSize(500, 500);

		getShell().addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent e) {
				// A help request while the tray is open leaves it as it is.
				if (getTray() == null)
					openTray(new DialogTray() {
						@Override
						protected Control createContents(Composite parent) {
							return createHelpContents(parent);
						}
					});
			}
		});

		return control;
	}

	/**
	 * Builds the tray content: a single label whose width hint of 200 makes the help text wrap to
	 * a narrow column.
	 */
	protected Control createHelpContents(Composite parent) {
		Composite helpComposite = new Composite(parent, SWT.NONE);
		helpComposite.setLayout(new GridLayout());
		helpComposite.setLayoutData(GridDataFactory.fillDefaults().create());

		Label helpLabel = new Label(helpComposite, SWT.WRAP);
		GridData labelGridData = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
		labelGridData.widthHint = 200;
		helpLabel.setLayoutData(labelGridData);
		String helpString = Messages.get().LicenseDialog_HelpMessage;
		helpLabel.setText(helpString);

		return helpComposite;
	}

	public Control createControl(Composite parent) {
		// INHERIT_DEFAULT passes the white background down to every child created below.
		parent.setBackgroundMode(SWT.INHERIT_DEFAULT);
		parent.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		Composite dialogarea = new Composite(parent, SWT.NONE);
		// Six columns: the action buttons take one cell each in the order they are created, while
		// the separator, hardware label, user group and detail folder each span all six.
		GridLayout layout = new GridLayout(6, false);
		layout.marginHeight = 0;
		layout.marginWidth = 10;
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 0;
		dialogarea.setLayout(layout);
		dialogarea.setFont(parent.getFont());
		GridDataFactory.fillDefaults().grab(true, true).hint(100, 400).applyTo(dialogarea);

		Label titleBarSeparator = new Label(dialogarea, SWT.HORIZONTAL | SWT.SEPARATOR);
		titleBarSeparator.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 6, 1));

		LicenseManagerProperties licenceProps = LicenseManager.INSTANCE.getProperties();
		super.getRequestLicenseButton(dialogarea);
		super.getImportLicenseButton(dialogarea);

		Button proxyButton = new Button(dialogarea, SWT.PUSH);
		proxyButton.setImage(proxySettingsImage);
		proxyButton.setToolTipText(Messages.get().LoginDialog_NetworkSettings);
		proxyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The server URL is read at click time, so the network dialog sees the current
				// properties.
				new NetworkSettingsDialog(getShell(), LicenseManager.INSTANCE.getProperties().serverUrl).open();
			}
		});

		if (isExtensionEnabled("ShowFloatingLicenses")) {
			Button button = new Button(dialogarea, SWT.PUSH);
			button.setImage(requestLicenceImage);
			button.setToolTipText(Messages.get().LicenseDialog_FloatingLicenses);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Passing null makes the refresh reload licenses from the local license
					// service after the wizard closes.
					new FloatingLicenseWizardDialog(null).open();
					showAndValidateLicense(null);
				}
			});
		}

		if (LicenseManager.INSTANCE.getProperties().showLicenseServerSettingsDialog) {
			Button button = new Button(dialogarea, SWT.PUSH);
			button.setImage(serverSettingsImage);
			button.setToolTipText(Messages.get().LicenseDialog_LicenseServer);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Stays empty when no server URL is configured.
					String serverUrl = "";
					String publicKey = LicenseServerProperties.INSTANCE.getPublicKey();
					if (LicenseServerProperties.INSTANCE.getServerUrl() != null)
						serverUrl = LicenseServerProperties.INSTANCE.getServerUrl().toString();
					new LicenseServerSettingsDialog(null, serverUrl, publicKey).open();
				}
			});
		}
		if (licenceProps.showLicenseUpdateButton) {
			super.getLoadLicenseButton(dialogarea);
		}

		/**
		 * Release floating license button
		 **/
		LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
		// Either the extension switch or the property shows the button. Its enabled state is read
		// once, here, from whether a floating license is held.
		if (isExtensionEnabled("ShowReleaseLicenseButton")
				|| LicenseManager.INSTANCE.getProperties().showReleaseLicenseButton) {
			Button releaseLicenseButton = new Button(dialogarea, SWT.PUSH);
			releaseLicenseButton.setImage(releaseLicenceImage);
			releaseLicenseButton.setToolTipText("Release floating license");
			releaseLicenseButton.setEnabled(localLicenseService.hasFloatingLicense());
			releaseLicenseButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IFloatingLicenseService floatingLicenseService = LicenseManager.INSTANCE
							.getFloatingLicenseService();
					// The returned grant is shown and validated directly, with no reload from the
					// local service.
					GrantedLicenses licenses = floatingLicenseService.releaseAllFloatingLicenses();
					showAndValidateLicense(licenses);
				}
			});
		}

		// Spans the whole row; its text stays empty when no HardwareIdService is registered.
		hwIdLabel = new Label(dialogarea, SWT.NONE);
		GridDataFactory.fillDefaults().span(6, 1).applyTo(hwIdLabel);
		HardwareIdService hardwareIdService = LicenseManager.INSTANCE
				.getService(HardwareIdService.class);
		if (hardwareIdService != null) {
			int hardwareKey = hardwareIdService.getHardwareId();
			if (hardwareKey != -1 && hardwareKey != 0xffffffe6) {
				hwIdLabel.setText(new StringBuilder().append(Messages.get().LicenseDialog_HardwareKey).append(" ")
						.append(hardwareKey).toString());
			} else {
				hwIdLabel.setText(Messages.get().LicenseDialog_NoDongle);
			}
		}

		createUserControl(dialogarea);

		// The tab folder is used only through the ProfileLicenseDetailsComposite type, so show
		// methods call showProfileDetails, showLicenseDetails or clear on it.
		profileLicenseDetailsComposite = new ProfileLicenseDetailsTabFolder(dialogarea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).span(6, 1).applyTo(profileLicenseDetailsComposite);

		final Shell shell = getShell();
		if (shell != null && !shell.isDisposed()) {
			// A key goes to the control that has the focus, never to the shell: a display filter
			// sees the keys of every control of this dialog.
			final Listener ctrlF1Filter = new Listener() {

				@Override
				public void handleEvent(Event e) {
					// Ctrl+F1 opens the info dialog. The dialog is created once, on first use, and
					// reused after that. The key is consumed, so GTK does not open the help tray too.
					if (e.widget instanceof Control && ((Control) e.widget).getShell() == shell
							&& (e.stateMask & SWT.CTRL) != 0 && ((e.keyCode == SWT.F1))) {
						e.doit = false;
						if (infoDialog == null) {
							// The info dialog is parented to the dialog's parent shell, not to
							// this dialog's shell.
							infoDialog = new InfoDialog(getParentShell(), getProductVersion());
						}
						infoDialog.open();
					}
				}
			};
			// A display filter outlives the shell unless it is removed, so the dispose listener
			// below detaches it when the dialog closes.
			shell.getDisplay().addFilter(SWT.KeyDown, ctrlF1Filter);
			shell.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {
					shell.getDisplay().removeFilter(SWT.KeyDown, ctrlF1Filter);
				}
			});
		}

		return dialogarea;
	}

	/**
	 * A system property with the same id overrides the extension registry. Only the exact text
	 * "true" enables the feature; any other value disables it. Without the property, only the
	 * first "LicenseDialog" element contributed to com.quaterio.license.auth is consulted, and a
	 * missing attribute parses as false.
	 */
	private boolean isExtensionEnabled(String configurationId) {
		LOGGER.finest("Evaluating extensions for extension point com.quaterio.license.auth");
		String sysProp = System.getProperty(configurationId);
		if (sysProp != null)
			return sysProp.equals(Boolean.TRUE.toString());

		// The registry is null when the platform is not running, for example when started through
		// main.
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			for (IConfigurationElement configuration : registry.getConfigurationElementsFor("com.quaterio.license.auth")) {
				if ("LicenseDialog".equals(configuration.getName())) {
					LOGGER.fine("Found extension for extension point LicenseDialog");
					String value = configuration.getAttribute(configurationId);
					return Boolean.parseBoolean(value);
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Builds a two-column group. Each caption from createLabel must be created directly before its
	 * value label, because the grid fills row by row. The setData keys let SWTBot tests find the
	 * value labels.
	 */
	protected void createUserControl(Composite dialogarea) {
		licenseDetailsGroup = new Group(dialogarea, SWT.SHADOW_ETCHED_IN);
		GridDataFactory.fillDefaults().grab(true, false).span(6, 1).applyTo(licenseDetailsGroup);
		licenseDetailsGroup.setLayout(new GridLayout(2, false));
		licenseDetailsGroup.setText(Messages.get().LicenseDialog_LicenseDetails);

		createLabel(Messages.get().LicenseDialog_LicenseOwner);
		userNameLabel = new Label(licenseDetailsGroup, SWT.NONE);
		userNameLabel.setData("org.eclipse.swtbot.widget.key", "userNameLabel");
		userNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		createLabel(Messages.get().LicenseDialog_UserEmail);
		emailLabel = new Label(licenseDetailsGroup, SWT.NONE);
		emailLabel.setData("org.eclipse.swtbot.widget.key", "emailLabel");
		emailLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		createLabel(Messages.get().LicenseDialog_UserCompany);
		companyLabel = new Label(licenseDetailsGroup, SWT.NONE);
		companyLabel.setData("org.eclipse.swtbot.widget.key", "companyLabel");
		companyLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		createLabel(Messages.get().LicenseDialog_UserContactPerson);
		contactPersonLabel = new Label(licenseDetailsGroup, SWT.NONE);
		contactPersonLabel.setData("org.eclipse.swtbot.widget.key", "contactPersonLabel");
		contactPersonLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	/**
	 * Always adds to licenseDetailsGroup, so it must be called after that group exists. A null
	 * text leaves the label empty.
	 */
	private Label createLabel(String text) {
		Label label = new Label(licenseDetailsGroup, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		if (text != null) {
			label.setText(text);
		}
		return label;
	}

	@Override
	protected void okPressed() {
		// licencePath comes from the base class. A storage failure only sets a message; the file
		// is still loaded and registered, and the dialog closes either way.
		if (super.licencePath != null) {
			storeLicense(licencePath);

			LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
			GrantedLicenses licenses = loadLicense(licencePath);
			if (localLicenseService != null) {
				localLicenseService.registerLicense(licenses);
			}
		}
		super.okPressed();
	}

	@Override
	protected void licenseRequestFinished() {
		// After a request finishes, the title and message tell the user the license was requested.
		super.licenseRequestFinished();
		setTitle(Messages.get().LicenseDialog_LicenseRequestedTitle);
		setDialogMessage(Messages.get().LicenseDialog_LicenseRequestedMessage, true, false);
	}

	/**
	 * Maps user-state errors from the server load to dialog messages; subtypes other than the two
	 * handled here show nothing. IO, signature and storage errors propagate to the caller.
	 */
	@Override
	protected void loadLicenseFromServer() throws IOException, SignatureException, StorageException {
		try {
			super.loadLicenseFromServer();
			// Runs only after a successful load, and passing null reloads the installed licenses.
			showAndValidateLicense(null);
		} catch (AbstractUserStateException e) {
			if (e instanceof AbstractUserDeactivatedException) {
				setDialogMessage(Messages.get().LicenseDialog_AccountDisabled, true, true);
			} else if (e instanceof RegistrationRequestRejectedException) {
				LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
				String message;
				try {
					// Asking for the username can itself fail with InvalidLoginException, which
					// leads to the not-logged-in message.
					String username = localLicenseService.getUsername();
					if (username == null) {
						message = Messages.get().LicenseDialog_NoLicense;
					} else {
						// The username is passed to MessageFormat as argument 0 of the localized
						// pattern.
						message = MessageFormat.format(Messages.get().LicenseDialog_NoAccount,
								new Object[] { username });
					}
				} catch (InvalidLoginException e1) {
					message = Messages.get().LicenseDialog_NotLoggedIn;
				}
				setDialogMessage(message, true, false);
			}
		} catch (InvalidLoginException e) {
			setDialogMessage(Messages.get().LicenseDialog_NotLoggedIn, true, false);
		}
	}

	/**
	 * Null means reload from the local license service. OK is disabled first and re-enabled only
	 * when validation returns a positive code; for example, code -2 or a null result leaves it
	 * disabled.
	 */
	public void showAndValidateLicense(GrantedLicenses licenses) {
		if (getShell() == null)
			return;

		if (getButton(IDialogConstants.OK_ID) != null)
			getButton(IDialogConstants.OK_ID).setEnabled(false);

		try {
			if (licenses == null) {
				LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
				if (localLicenseService != null) {
					try {
						// A login failure leaves licenses null, so validate then shows the pending
						// title or the no-license message.
						licenses = localLicenseService.getInstalledLicenses();
					} catch (InvalidLoginException e) {
						LOGGER.warning("User not logged in");
					}
				} else {
					LOGGER.severe("No Local License Service found.");
					setDialogMessage(Messages.get().LoginDialog_InvalidSetup, true, false);
				}
			}
			showLicense(licenses);
			lastValidityCheck = validate(licenses);
			getButton(IDialogConstants.OK_ID).setEnabled(lastValidityCheck != null && lastValidityCheck.getCode() > 0);
		} catch (SignatureException | IOException e) {
			setDialogMessage(Messages.get().LicenseDialog_InvalidLicenseFileMessage, true, true);
		}
	}

	/**
	 * Returns null when there is nothing to validate, the account is disabled or the license
	 * services are missing; otherwise returns the Validity from the local service. Every negative
	 * code from -6 to -1 sets its own title and message and disables OK. Zero and positive codes
	 * count as valid.
	 */
	protected Validity validate(GrantedLicenses licenses) {
		if (licenses == null && getShell() != null) {
			// licenseRequestPending comes from the base class. While a request is pending, only
			// the title changes and the earlier message stays.
			if (licenseRequestPending) {
				setTitle(Messages.get().LicenseDialog_LicenseRequestedTitle);
				return null;
			} else {
				LOGGER.info("No license installed");
				setDialogMessage(Messages.get().LicenseDialog_NoLicenseMessage, true, true);
				return null;
			}
		}

		// Placeholder only: every path that skips the getValidity call below returns before it is
		// read.
		Validity validity = Validity.NO_APPROPRIATE_LICENSE;

		if (!licenses.getUser().isEnabled()) {
			setDialogMessage(Messages.get().LicenseDialog_AccountDisabled, true, true);
			return null;
		}

		try {
			LicensableUnitProvider licensableUnitProvider = LicenseManager.INSTANCE
					.getService(LicensableUnitProvider.class);
			LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
			if (licensableUnitProvider == null || localLicenseService == null) {
				LOGGER.log(Level.SEVERE, "Unable to identify License infrastructure");
				setDialogMessage(Messages.get().LicenseDialog_SoftwareInsufficient, true, true);
				return null;
			}
			// Licensable units are looked up for this bundle, then matched against all of the
			// user's licenses.
			Set<ILicensableUnit> rootFeatures = licensableUnitProvider.getLicensableUnits(Activator.getDefault().getBundle());
			validity = localLicenseService.getValidity(rootFeatures, licenses.getUser().getAllLicenses());
		} catch (PlatformSetupException e) {
			LOGGER.log(Level.SEVERE, "LicenseRetrievalFailed due to:", e);
			setDialogMessage(Messages.get().LicenseDialog_SoftwareInsufficient, true, true);
			return null;
		}

		// Without a shell, the code is still returned but no widgets are touched.
		if (getShell() != null) {
			String message = "";
			switch (validity.getCode()) {
			case -6:
				setTitle(Messages.get().LicenseDialog_NoAppropriateVersionTitle);
				message = Messages.get().LicenseDialog_NoAppropriateVersionMessage;
				LOGGER.fine(message);
				setDialogMessage(message, true, true);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				break;

			case -5:
				setTitle(Messages.get().LicenseDialog_NoLicenseTitle);
				message = Messages.get().LicenseDialog_NoLicenseMessage;
				LOGGER.fine(message);
				setDialogMessage(message, true, true);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				break;

			case -4:
				setTitle(Messages.get().LicenseDialog_InvalidLicenseFileTitle);
				message = Messages.get().LicenseDialog_InvalidLicenseFileMessage;
				LOGGER.fine(message);
				setDialogMessage(message, true, true);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				break;

			case -3:
				setTitle(Messages.get().LicenseDialog_LicenseInvalidTitle);
				message = Messages.get().LicenseDialog_LicenseInvalidMessage;
				LOGGER.fine(message);
				setDialogMessage(message, true, true);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				break;

			case -2:
				setTitle(Messages.get().LicenseDialog_LicenseExpiredTitle);
				message = Messages.get().LicenseDialog_LicenseExpiredMessage;
				LOGGER.fine(message);
				setDialogMessage(message, true, true);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				break;

			case -1:
				setTitle(Messages.get().LicenseDialog_InvalidLicenseTitle);
				message = Messages.get().LicenseDialog_InvalidLicenseMessage;
				LOGGER.fine(message);
				// Of all the negative codes, only -1 passes false as the last setDialogMessage
				// argument.
				setDialogMessage(message, true, false);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				break;

			default:
				setTitle(Messages.get().LicenseDialog_ValidLicenseTitle);
				setDialogMessage(Messages.get().LicenseDialog_ValidLicenseMessage, false, true);
				// Clears any error left by an earlier check before the valid state is shown.
				setErrorMessage(null);
				Button okButton = getButton(IDialogConstants.OK_ID);
				if (okButton != null)
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				// A valid license ends any pending license request.
				licenseRequestPending = false;
			}
		}
		return validity;
	}

	@Override
	protected void newLicenseLoaded(GrantedLicenses newLicense) {
		// Packs again because newly loaded details can change the required size.
		showAndValidateLicense(newLicense);
		getShell().pack(true);
	}

	/**
	 * A null grant leaves the labels and panel as they were, but the dialog is still resized and
	 * centered.
	 */
	public void showLicense(GrantedLicenses grantedLicenses) {
		if (grantedLicenses != null) {
			showUserDetails(grantedLicenses);
			showLicenseDetails(grantedLicenses);
		}
		sizeAndCenter(1000);
	}

	/**
	 * The name is shown only when both parts exist; otherwise a fixed placeholder text is shown.
	 * Email, company and contact are overwritten only when non-null, so an earlier value can
	 * remain. A null user clears all four labels.
	 */
	public void showUserDetails(GrantedLicenses grantedLicenses) {
		User user = (User) grantedLicenses.getUser();
		if (user != null) {

			if (user.getFirstname() != null && user.getLastname() != null) {
				userNameLabel.setText(new StringBuilder().append(user.getFirstname()).append(" ")
						.append(user.getLastname()).toString());
			} else {
				userNameLabel.setText("Test User");
			}

			if (grantedLicenses.getUser().getEmail() != null) {
				emailLabel.setText(user.getEmail());
			}

			if (grantedLicenses.getUser().getCompany() != null) {
				companyLabel.setText(user.getCompany());
			}

			if (grantedLicenses.getUser().getContactperson() != null) {
				contactPersonLabel.setText(user.getContactperson());
			}
		} else {
			userNameLabel.setText("");
			emailLabel.setText("");
			companyLabel.setText("");
			contactPersonLabel.setText("");
		}
	}

	/**
	 * Licenses are filtered by the hardware id in decimal form. For example, id 4711 keeps only
	 * licenses whose hardwareid is "4711", while a missing HardwareIdService keeps all of them.
	 * The profile view receives every license, not the filtered set. Without a
	 * LicensableUnitProvider the panel is left unchanged.
	 */
	public void showLicenseDetails(GrantedLicenses grantedLicenses) {
		User user = (User) grantedLicenses.getUser();
		if (user != null) {
			String hardwareId = null;
			HardwareIdService hardwareIdService = LicenseManager.INSTANCE
					.getService(HardwareIdService.class);
			if (hardwareIdService != null) {
				hardwareId = Integer.toString(hardwareIdService.getHardwareId());
			}

			Set<License> licenses = new HashSet<License>();
			Iterator<License> iter = user.getAllLicenses().iterator();
			while (iter.hasNext()) {
				License license = iter.next();
				if (hardwareId == null || hardwareId.equals(license.getHardwareid())) {
					licenses.add(license);
				}
			}
			LicensableUnitProvider licensableUnitProvider = LicenseManager.INSTANCE
					.getService(LicensableUnitProvider.class);
			if (licensableUnitProvider != null) {
				Set<ILicensableUnit> licenseableUnits;
				// TODO - here the reference to the bundle is hard coded.
				if (Platform.isRunning()) {
					licenseableUnits = licensableUnitProvider.getLicensableUnits(Activator.getDefault().getBundle());
				} else {
					licenseableUnits = licensableUnitProvider.getLicensableUnits();
				}

				if (user.getProfiles() != null && user.getProfiles().size() > 0) {
					profileLicenseDetailsComposite.showProfileDetails(user.getProfiles(), user.getAllLicenses(),
							licenseableUnits);
				} else {
					profileLicenseDetailsComposite.showLicenseDetails(licenses, licenseableUnits);
				}
			}
		} else {
			profileLicenseDetailsComposite.clear();
		}

	}

	/**
	 * Copies a license file through the LicenseStorageService. A missing file, storage error, IO
	 * error or bad signature sets a dialog message instead of throwing.
	 */
	protected void storeLicense(String fileName) {
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				String message = Messages.get().LicenseDialog_FileDoesNotExistMessage;
				setDialogMessage(message, true, true);
				// Only the file's name is logged, not its full path.
				LOGGER.fine(new StringBuilder().append("License file does not exist: ").append(file.getName())
						.toString());
			} else {
				LicenseStorageService licenseStorageService = LicenseManager.INSTANCE
						.getService(LicenseStorageService.class);
				if (licenseStorageService != null) {
					licenseStorageService.storeLicense(file);
					LOGGER.fine("License stored");
				} else {
					LOGGER.severe("License cannot be stored. Not LicenseStorageService");
				}
			}
		} catch (StorageException e) {
			setDialogMessage(Messages.get().LicenseDialog_StorageExceptionMessage, true, false);
			LOGGER.log(Level.FINE, "IO exception during license storage", e);
		} catch (IOException e) {
			setDialogMessage(Messages.get().LicenseDialog_IOExceptionMessage, true, false);
			LOGGER.log(Level.FINE, "IO exception during license storage", e);
		} catch (SignatureException e) {
			setDialogMessage(Messages.get().LicenseDialog_InvalidLicenseFileMessage, true, false);
			LOGGER.log(Level.FINE, "License has invalid signature", e);
		}
	}

	@Override
	public boolean isLicenseRequestPending() {
		return licenseRequestPending;
	}

	public void setLicenseRequestPending(boolean licenseRequestPending) {
		this.licenseRequestPending = licenseRequestPending;
	}

	/**
	 * Must be called after the shell exists, because it sets the shell text directly.
	 */
	public void setShellTitle(String title) {
		shellTitle = title;
		getShell().setText(shellTitle);
	}

	/**
	 * Asks p2 for the profile named by the eclipse.p2.profile property, or _SELF_ when that
	 * property is unset. It then returns the version of the first installable unit whose root-type
	 * property is "true", or "undefined" when there is none.
	 */
	public String getProductVersion() {

		BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
		ServiceReference<?> reference = bundleContext.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		IProvisioningAgent agent = (IProvisioningAgent) bundleContext.getService(reference);
		IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		String selfID = System.getProperty("eclipse.p2.profile");
		if (selfID == null) {
			selfID = "_SELF_"; //$NON-NLS-1$ //
		}

		IProfile currentProfile = profileRegistry.getProfile(selfID);

		IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery("properties[$0] == $1", "org.eclipse.equinox.p2.type.root", "true");
		IQueryResult<IInstallableUnit> result = currentProfile.query(query, null);
		if (!result.isEmpty()) {
			IInstallableUnit next = result.iterator().next();
			return next.getVersion().toString();
		}

		return "undefined";

	}

	public void setAlwaysEnableOkButton(boolean alwaysEnableOkButton) {
		this.alwaysEnableOkButton = alwaysEnableOkButton;
	}

	public static void main(String[] args) {
		// Opens the dialog without a parent shell; the extension-based title and switches then
		// depend on whether a registry is available.
		new LicenseDialog(null).open();
	}

	@Override
	protected void disposeImages() {
		super.disposeImages();
		// Only the extra image is disposed here; the others are left to the base class.
		if (networkLicenseImage != null) {
			networkLicenseImage.dispose();
		}
	}

	/**
	 * Every element contributed to the extension point overwrites both values, so the last one
	 * wins, and a missing attribute counts as empty. The parts are joined with a space. Without a
	 * registry it returns an empty string; either of these blank results makes createDialogArea
	 * use shellTitle.
	 */
	private String getTitleFromExtension() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();

		if (registry == null) {
			LOGGER.finer("Cannot get the extension registry. Is the client running standalone?");
			return "";
		}

		String titleProductName = "";
		String titleProductVersion = "";
		for (IConfigurationElement configuration : registry.getConfigurationElementsFor("com.quaterio.license.auth")) {
			LOGGER.fine("Found extension for extension point com.quaterio.license.auth");
			// A missing attribute counts as empty, so an element without a title keeps the default.
			titleProductName = Objects.toString(configuration.getAttribute("TitleProductName"), "");
			titleProductVersion = Objects.toString(configuration.getAttribute("TitleProductVersion"), "");
		}

		return new StringBuilder().append(titleProductName).append(" ").append(titleProductVersion).toString();
	}

}
