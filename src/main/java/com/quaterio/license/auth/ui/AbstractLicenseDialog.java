package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.license.auth.ui.wizards.RequestLicenseWizardDialog;
import com.quaterio.license.auth.ui.wizards.RequestLicenseWizzardFactory;
import com.quaterio.license.auth.utils.StreamHelper;
import com.quaterio.license.decryption.DecryptionService;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.licenseservice.LocalLicenseService;
import com.quaterio.license.licenseservice.RemoteLicenseService;
import com.quaterio.license.storage.LicenseStorageService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.SignatureException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 *
 * Main dialog for the license request and validation. See TitleAreaDialog in JFace for the details.
 * 
 * 
 */
public abstract class AbstractLicenseDialog extends TitleAreaDialog {

    private final static Logger LOGGER = Logger.getLogger(AbstractLicenseDialog.class.getName());

    /**
     * Set to true after the request wizard finishes and reset to false once a license file is
     * imported. Callers read it through isLicenseRequestPending.
     */
    protected boolean licenseRequestPending = false;

    /** Selected filename of the license */
    protected String licencePath;
    private Button requestLicenseButton;
    private Button importLicenceButton;
    private Button loadLicenceButton;

    protected Image updateLicenceImage;
    protected Image importLicenceImage;
    protected Image requestLicenceImage;
    protected Image releaseLicenceImage;
    protected Image proxySettingsImage;
    protected Image serverSettingsImage;

    /**
     * Constructor.
     *
     * @param parentShell
     *            parent dialog to which the current dialog is linked
     */
    public AbstractLicenseDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createContents(Composite parent) {
        // Images are released when the shell is disposed, not when the dialog closes. Any subclass
        // that adds images must also dispose them in disposeImages.
        parent.getShell().addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                disposeImages();
            }
        });

        // Initialize images needed in this dialog
        initImages(parent.getShell());

        return super.createContents(parent);
    }

    /**
     * Returns the SWT button with the request licence action. The consumer of the dialog is responsible for adding the button to the UI.
     * 
     * @param parent
     *            parent composite for the newly created button
     * @return new request licence button
     */
    public Button getRequestLicenseButton(Composite parent) {
        requestLicenseButton = new Button(parent, SWT.PUSH);
        requestLicenseButton.setToolTipText(Messages.get().LicenseDialog_RequestNewLicense);
        requestLicenseButton.setImage(requestLicenceImage);
        requestLicenseButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // Fixed key so UI tests can find this button. Renaming it breaks those lookups.
        requestLicenseButton.setData("org.eclipse.swtbot.widget.key", "RequestLicenseButton");
        requestLicenseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                LicenseManagerProperties licenseManagerProperties = LicenseManager.INSTANCE.getProperties();
                // The request is only allowed with a server URL and a non-empty public key.
                // Otherwise the user gets an information box asking them to configure the server.
                if (licenseManagerProperties.serverUrl != null && licenseManagerProperties.publicKey != null
                        && !licenseManagerProperties.publicKey.isEmpty()) {
                    RequestLicenseWizzardFactory wizardFactory = LicenseManager.INSTANCE
                            .getService(RequestLicenseWizzardFactory.class);
                    IWizard requestLicenseWizard = wizardFactory.getRequestLicenseWizard();
                    WizardDialog dialog = new RequestLicenseWizardDialog(null, requestLicenseWizard);
                    dialog.create();
                    int status = dialog.open();

                    // A cancelled wizard changes nothing.
                    if (status == Window.OK) {
                        LOGGER.finer("License request finished. Setting flag for licenseRequestPending");
                        licenseRequestPending = true;
                        // The pending flag is set before the hook runs, so subclasses see it as
                        // true inside licenseRequestFinished.
                        licenseRequestFinished();
                        try {
                            LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
                            if (localLicenseService != null) {
                                GrantedLicenses licenses = localLicenseService.getInstalledLicenses();
                                newLicenseLoaded(licenses);
                            } else {
                                // A missing local service means the plug-in setup is incomplete.
                                // This is shown as an error popup, whereas a bad license file only
                                // sets the message.
                                setDialogMessage(Messages.get().LoginDialog_InvalidSetup, true, true);
                            }
                        } catch (SignatureException | IOException e) {
                            setDialogMessage(Messages.get().LicenseDialog_InvalidLicenseFileMessage, true, false);
                        } catch (InvalidLoginException e) {
                            setDialogMessage(Messages.get().LicenseDialog_NotLoggedIn, true, false);
                        }
                    }
                } else {
                    MessageDialog.openInformation(getShell(), Messages.get().LicenseServerDialog_Title,
                            Messages.get().LicenseServerDialog_Configure);
                }
            }
        });

        return requestLicenseButton;
    }

    /**
     * Called after a license request has successfully finished so that implementing classes can react to that.
     */
    protected void licenseRequestFinished() {
    }

    /**
     * Called after a license has been newly loaded into the license manager. Derived implementations can react on this.
     * 
     * @param license
     *            newly loaded license
     */
    abstract protected void newLicenseLoaded(GrantedLicenses license);

    /**
     * Returns the SWT button with the import license action. The consumer of the dialog is responsible for adding the button to the UI.
     * 
     * @param parent
     *            parent composite for the newly created button
     * @return new import licence button
     */
    protected Button getImportLicenseButton(final Composite parent) {
        importLicenceButton = new Button(parent, SWT.PUSH);
        importLicenceButton.setToolTipText(Messages.get().LicenseDialog_ImportLicense);
        importLicenceButton.setImage(importLicenceImage);
        importLicenceButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        importLicenceButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                LicenseManagerProperties licenseManagerProperties = LicenseManager.INSTANCE.getProperties();
                if (licenseManagerProperties.serverUrl != null && licenseManagerProperties.publicKey != null
                        && !licenseManagerProperties.publicKey.isEmpty()) {
                    FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
                    // Null means the user cancelled the file dialog. In that case nothing is
                    // loaded and the pending flag stays as it was.
                    licencePath = dialog.open();

                    if (licencePath != null) {
                        LOGGER.finer("License has been selected. Resetting flag for licenseRequestPending and adapting the UI.");
                        GrantedLicenses license = loadLicense(licencePath);
                        // loadLicense has already reported its own error when it returns null.
                        // Only a successful load clears the pending flag and notifies subclasses.
                        if (license != null) {
                            licenseRequestPending = false;
                            newLicenseLoaded(license);
                        }
                    }
                } else {
                    MessageDialog.openInformation(getShell(), Messages.get().LicenseServerDialog_Title,
                            Messages.get().LicenseServerDialog_Configure);
                }
            }
        });

        return importLicenceButton;
    }

    /**
     * Returns the filters for the import file dialog.
     * 
     * @return array with file extension filters
     */
    protected String[] getLicenseFileFilters() {
        // Returned as a single pattern string. The import FileDialog in this class does not apply
        // these filters.
        return new String[] { "*.xml*.bin" };
    }

    /**
     * Returns the SWT button with the load license action. The consumer of the dialog is responsible for adding the button to the UI.
     * 
     * @param parent
     *            parent composite for the newly created button
     * @return new load licence button
     */
    protected Button getLoadLicenseButton(Composite parent) {
        loadLicenceButton = new Button(parent, SWT.PUSH);
        loadLicenceButton.setToolTipText(Messages.get().LicenseDialog_UpdateLicense);
        // The reload icon may be missing if its resource was not found. The button then shows only
        // its tooltip.
        if (updateLicenceImage != null) {
            loadLicenceButton.setImage(updateLicenceImage);
        }
        loadLicenceButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        loadLicenceButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {

                try {
                    // Runs forked and cannot be cancelled. The real update is posted back to the
                    // UI thread with asyncExec, because it can open dialogs. So the progress
                    // dialog may close before the update has actually run.
                    new ProgressMonitorDialog(getParentShell()).run(true, false, new IRunnableWithProgress() {
                        @Override
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            monitor.beginTask("Updating license", 3);

                            monitor.worked(1);
                            Display.getDefault().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    updateLicense();
                                }
                            });

                            monitor.done();

                        }
                    });
                } catch (InvocationTargetException e) {
                    LOGGER.log(Level.FINE, "Exception while updating and validating license", e);
                } catch (InterruptedException e) {
                    LOGGER.log(Level.FINE, "Exception while updating and validating license", e);
                }

            }
        });

        return loadLicenceButton;
    }

    /**
     * Enables or disables the action buttons depending on the passed state.
     * 
     * @param state
     */
    public void setButtonsEnabled(boolean state) {
        // All three buttons must already exist, meaning their get...Button factories were called,
        // or this throws a NullPointerException.
        requestLicenseButton.setEnabled(state);
        importLicenceButton.setEnabled(state);
        loadLicenceButton.setEnabled(state);
    }

    /**
     * Synchronizes the licenses with the server.
     * 
     * @throws IOException
     * @throws AbstractUserStateException
     * @throws SignatureException
     * @throws StorageException
     */
    protected void loadLicenseFromServer() throws IOException, AbstractUserStateException, SignatureException, StorageException,
            InvalidLoginException {

        RemoteLicenseService remoteLicenseService = LicenseManager.INSTANCE.getRemoteLicenseService();
        LicenseStorageService licenseStorageService = LicenseManager.INSTANCE
                .getService(LicenseStorageService.class);

        // The storage service is only checked for presence here. Without both services, an
        // invalid-setup error is shown instead of syncing.
        if (remoteLicenseService != null && licenseStorageService != null) {
            remoteLicenseService.syncLicense();
        } else {
            setDialogMessage(Messages.get().LoginDialog_InvalidSetup, true, true);
        }
    }

    /**
     * This method loads the license file from the disk. It uses the {@link DecryptionService} to decrypt it and verify the signature.
     * 
     * @param fileName
     *            filename of the license file
     */
    public GrantedLicenses loadLicense(String fileName) {
        GrantedLicenses license = null;

        // Null and empty names both get the "no filename" message. A name of a file that does not
        // exist gets the "does not exist" message with the name appended.
        if (fileName != null && !fileName.isEmpty()) {

            File file = new File(fileName);

            if (file.exists()) {
                try {
                    // Load licenses from file
                    DecryptionService decryptionService = LicenseManager.INSTANCE.getService(DecryptionService.class);
                    if (decryptionService != null) {
                        // decrypt and verify signature
                        license = decryptionService.loadLicensesFromFile(file);
                    } else {
                        setDialogMessage(Messages.get().LoginDialog_InvalidSetup, true, true);
                    }
                } catch (IOException e) {
                    // Read failures and signature failures show the same user message. Only the
                    // log line tells them apart.
                    String message = Messages.get().LicenseDialog_InvalidLicenseMessage;
                    LOGGER.info(message);
                    setDialogMessage(message, true, false);
                    license = null;

                } catch (SignatureException e) {
                    String message = Messages.get().LicenseDialog_InvalidLicenseMessage;
                    LOGGER.info("Invalid signature");
                    setDialogMessage(message, true, false);
                    license = null;
                }
            } else {

                String message = Messages.get().LicenseDialog_FileDoesNotExistMessage + " " + fileName;
                LOGGER.info(message);
                setDialogMessage(message, true, false);
            }
        } else {
            String message = Messages.get().LicenseDialog_NoFilenameMessage;
            LOGGER.info(message);
            setDialogMessage(message, true, false);
        }

        return license;
    }

    /**
     * Calls the server to refresh the local license files (all licenses for one user).
     */
    public void updateLicense() {
        try {
            loadLicenseFromServer();
        } catch (IOException e) {
            // The exception text is appended straight after the localized message, with no
            // separator.
            setDialogMessage(Messages.get().LoginDialog_ConnectionError + e.getLocalizedMessage(), true, true);
        } catch (AbstractUserStateException e) {
            setDialogMessage(Messages.get().LicenseDialog_AccountDisabled, true, true);
        } catch (SignatureException e) {
            setDialogMessage(Messages.get().LoginDialog_IncorrectSignature, true, true);
        } catch (StorageException e) {
            setDialogMessage(Messages.get().LoginDialog_StoreError, true, true);
        } catch (InvalidLoginException e) {
            setDialogMessage(Messages.get().LoginDialog_NotLoggedIn, true, true);
        }
    }

    /**
     * Sizes this dialog to its preferred size, limited to the given width, and centers it on its monitor.
     * 
     * @param width
     *            maximum width of the dialog
     */
    public void sizeAndCenter(int width) {

        Shell shell = getShell();
        if (shell != null) {

            // SWT.DEFAULT on both axes asks for the shell's preferred size.
            Point computedSize = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);

            // Resize shell to at most the given width
            computedSize.x = Math.min(width, computedSize.x);

            this.getShell().setSize(computedSize);

            Monitor primary = shell.getMonitor();
            Rectangle bounds = primary.getBounds();

            // Centers the shell on the monitor it currently occupies, not the primary one. With a
            // 1920x1080 monitor at 0,0 and a 600x400 dialog, the result is 660,340.
            int x = bounds.x + (bounds.width - computedSize.x) / 2;
            int y = bounds.y + (bounds.height - computedSize.y) / 2;

            shell.setLocation(x, y);
        }
    }

    /**
     * Initialize images that are needed in this AbstractLicenseDialog. Please note that the images have to by disposed later, so if you
     * override this method you also need to override {@link AbstractLicenseDialog#disposeImages()}.
     * 
     * @param parent
     *            current dialog as parent
     */
    protected void initImages(Composite parent) {
        // One variable is reused for all six streams: each is closed before the next is opened,
        // and the finally block closes the last one.
        InputStream is = null;
        try {
            // Falls back to the default display when no parent is given.
            Display display = parent != null ? parent.getDisplay() : Display.getDefault();
            is = LicenseDialog.class.getResourceAsStream("fileopen.png");
            // A missing resource leaves that image null. Every user of these images must allow for
            // null.
            if (is != null) {
                importLicenceImage = new Image(display, is);
            }

            StreamHelper.closeQuiet(is);
            is = LicenseDialog.class.getResourceAsStream("mail_new.png");
            if (is != null) {
                requestLicenceImage = new Image(display, is);
            }

            StreamHelper.closeQuiet(is);
            is = LicenseDialog.class.getResourceAsStream("reload.png");
            if (is != null) {
                updateLicenceImage = new Image(display, is);
            }

            StreamHelper.closeQuiet(is);
            is = LicenseDialog.class.getResourceAsStream("proxy_server.png");
            if (is != null) {
                proxySettingsImage = new Image(display, is);
            }

            StreamHelper.closeQuiet(is);
            is = LicenseDialog.class.getResourceAsStream("server_settings.png");
            if (is != null) {
                serverSettingsImage = new Image(display, is);
            }

            StreamHelper.closeQuiet(is);
            is = LicenseDialog.class.getResourceAsStream("release_license.png");
            if (is != null) {
                releaseLicenceImage = new Image(display, is);
            }
        } finally {
            StreamHelper.closeQuiet(is);

        }
    }

    public String getLicensePath() {
        return licencePath;
    }

    /**
     * Returns a flag that signals if the user had requested a new license in the process of the current login.
     * 
     * @return True if a new license has been requested. Otherwise false.
     * @see 'AbstractLicenseDialog.licenseRequestPending'
     */
    public boolean isLicenseRequestPending() {
        return this.licenseRequestPending;
    }

    /**
     * Disposes all initialized images in this AbstractLicenseDialog. This methods is called by a {@link DisposeListener}.
     */
    protected void disposeImages() {
        // The null and disposed checks make this safe to call more than once, and safe when
        // initImages skipped some images.
        if (importLicenceImage != null && !importLicenceImage.isDisposed()) {
            importLicenceImage.dispose();
        }

        if (requestLicenceImage != null && !requestLicenceImage.isDisposed()) {
            requestLicenceImage.dispose();
        }

        if (updateLicenceImage != null && !updateLicenceImage.isDisposed()) {
            updateLicenceImage.dispose();
        }

        if (proxySettingsImage != null && !proxySettingsImage.isDisposed()) {
            proxySettingsImage.dispose();
        }

        if (serverSettingsImage != null && !serverSettingsImage.isDisposed()) {
            serverSettingsImage.dispose();
        }

        if (releaseLicenceImage != null && !releaseLicenceImage.isDisposed()) {
            releaseLicenceImage.dispose();
        }
    }

    /**
     * This methods sets the dialog message (error or information) and shows an popup with the given message.
     * 
     * @param message
     *            given message
     * @param error
     *            if the message is an error message, set to true, otherwise false
     * @param showPopup
     *            if the message should be shown as a popup, set to true, otherwise false.
     */
    protected void setDialogMessage(String message, boolean error, boolean showPopup) {
        if (error) {
            setErrorMessage(message);
            // The message is always set on the dialog. The popup only appears when showPopup is
            // set, the text is not empty, and no extension suppresses messages.
            if (!isSuppressMessages() && message != null && !message.isEmpty() && showPopup) {
                // The popup is parented to whichever shell is active at the time, which may not be
                // this dialog.
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", message);
            }
        } else {
            setMessage(message);
            if (!isSuppressMessages() && message != null && !message.isEmpty() && showPopup) {
                MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Information", message);
            }
        }
    }

    /**
     * Reads the extension point com.quaterio.license.auth to determine if popup messages should be shown or suppressed. If the attribute
     * 'SuppressMessages' is not set or there is no plug-in registered with the given extension point, the method returns false, otherwise the
     * value of the attribute is returned.
     * 
     * @return False if attribute is not set or extension point has <b>not</b> been specified. Otherwise the value of the attribute is
     *         returned.
     */
    protected boolean isSuppressMessages() {
        // Check if extension for our own extension point was registered
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        // can be null while running tests or when the plug-in is not executed in an OSGI environment
        if (registry == null) {
            // Without a registry, messages are never suppressed.
            LOGGER.finer("Cannot get the extension registry. Is the client running standalone?");
            return false;
        }

        // Get all registered extensions for our extension point
        IConfigurationElement[] configurations = registry.getConfigurationElementsFor("com.quaterio.license.auth");
        for (IConfigurationElement configuration : configurations) {
            LOGGER.fine("Found extension for extension point com.quaterio.license.auth");
            // We expect only one extension point to be specified. So just return if an entry was found
            if (configuration.getAttribute("SuppressMessages") != null) {
                return Boolean.valueOf(configuration.getAttribute("SuppressMessages"));
            }
        }

        return false;
    }
}
