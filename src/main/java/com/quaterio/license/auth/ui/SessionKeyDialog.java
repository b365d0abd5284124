/*
 * Shows the user a random application key, this machine's hardware id, the locally installed
 * feature authorizations and a session-key input, then submits them to the SessionKeyService when
 * OK is pressed. Both constructors look up that service from the LicenseManager singleton; if it
 * is missing they only set an error message and log it. createDialogArea fills the
 * applicationKeyText, featureAuthorizations and sessionKeyText fields, and okPressed reads them,
 * so okPressed depends on the dialog area having been built first. A rejected session key keeps
 * the dialog open and shows an error.
 */
package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.InvalidSessionKeyException;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.licenseservice.LocalLicenseService;
import com.quaterio.license.sessionkey.SessionKeyService;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Displays a dialog to validate a locally installed License and an entered SessionKey.
 */
public class SessionKeyDialog extends TitleAreaDialog {
    /** Application key field */
    private Text applicationKeyText;

    /** Session key field */
    private Text sessionKeyText;

    /** Listing of Feature Authorizations */
    private FeatureAuthorizationDialog featureAuthorizations;

    /** The service used to validate the SessionKey */
    private SessionKeyService sessionKeyService;

    /** Logger */
    protected static final Logger LOGGER = Logger.getLogger(SessionKeyDialog.class.getName());

    /**
     * Default constructor
     */
    public SessionKeyDialog() {
        // Display.getCurrent() is only non-null on a thread that owns a Display, so this
        // constructor must be called from the UI thread.
        super(Display.getCurrent().getActiveShell());
        sessionKeyService = LicenseManager.INSTANCE.getService(SessionKeyService.class);
        if (sessionKeyService == null) {
            setErrorMessage(Messages.get().LoginDialog_InvalidSetup);
            LOGGER.severe("No SessionKeyService found");
        }
    }

    /**
     * Constructor taking a parent shell to attach to.
     *
     * @param parentShell
     *            The shell to attach to
     */
    public SessionKeyDialog(final Shell parentShell) {
        super(parentShell);
        sessionKeyService = LicenseManager.INSTANCE.getService(SessionKeyService.class);
        if (sessionKeyService == null) {
            setErrorMessage(Messages.get().LoginDialog_InvalidSetup);
            LOGGER.severe("No SessionKeyService found");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Point getInitialSize() {
        Point initialSize = super.getInitialSize();
        // Only the width is fixed, at 500 pixels; the height computed by the superclass is kept.
        initialSize.x = 500;
        return initialSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        setTitle(Messages.get().SessionKeyDialog_Title);
        setMessage(Messages.get().SessionKeyDialog_Intro);

        // The two-column grid puts each label in the left column and its value widget in the right
        // column.
        Composite dialogarea = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 10;
        layout.verticalSpacing = 10;
        layout.horizontalSpacing = 0;
        layout.numColumns = 2;
        dialogarea.setLayout(layout);
        dialogarea.setFont(parent.getFont());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(dialogarea);

        Label titleBarSeparator =
                new Label(dialogarea, SWT.SEPARATOR | SWT.HORIZONTAL);
        // A horizontal span of 2 stretches the separator across both columns.
        titleBarSeparator.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

        // Application Key
        createLabel(Messages.get().SessionKeyDialog_ApplicationKey, dialogarea);
        applicationKeyText = new Text(dialogarea, SWT.READ_ONLY | SWT.BORDER);
        // This key lets SWTBot tests find the widget under a stable id.
        applicationKeyText.setData("org.eclipse.swtbot.widget.key", "applicationKeyText");
        applicationKeyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A new random signed int is drawn each time the area is built, so the key can be
        // negative, e.g. "-1234". The same text is passed to setSessionKey in okPressed.
        applicationKeyText.setText(String.valueOf(new SecureRandom().nextInt()));
        applicationKeyText.setEditable(false);

        // Hardware Key
        createLabel(Messages.get().SessionKeyDialog_HardwareKey, dialogarea);
        Text hardwareKeyText = new Text(dialogarea, SWT.READ_ONLY | SWT.BORDER);
        hardwareKeyText.setData("org.eclipse.swtbot.widget.key", "hardwareKey");
        hardwareKeyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        HardwareIdService hardwareIdService =
                LicenseManager.INSTANCE.getService(HardwareIdService.class);
        if (hardwareIdService != null) {
            // With no HardwareIdService the field stays empty.
            hardwareKeyText.setText(String.valueOf(hardwareIdService.getHardwareId()));
        } // TODO: else show error message, particularly, if previous service was unavailable
        hardwareKeyText.setEditable(false);

        // Feature Authorizations
        Label featureAuthorizationsLabel =
                createLabel(Messages.get().SessionKeyDialog_FeatureAuthorizations, dialogarea);
        featureAuthorizationsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        // licenses stays null if there is no local license service or if any of the three caught
        // exceptions is thrown. The feature list below is then built with null.
        GrantedLicenses licenses = null;
        try {
            LocalLicenseService localLicenseService =
                    LicenseManager.INSTANCE.getLocalLicenseService();
            if (localLicenseService != null) {
                licenses = localLicenseService.getInstalledLicenses();
            }

        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidLoginException e) {
            e.printStackTrace();
        }
        featureAuthorizations = new FeatureAuthorizationDialog(dialogarea, licenses);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The 200-pixel height hint gives the authorization list a fixed starting height inside
        // the grabbing cell.
        gridData.heightHint = 200;
        featureAuthorizations.setLayoutData(gridData);

        // Session key
        createLabel(Messages.get().SessionKeyDialog_SessionKey, dialogarea);
        sessionKeyText = new Text(dialogarea, SWT.BORDER);
        sessionKeyText.setData("org.eclipse.swtbot.widget.key", "sessionKeyText");
        sessionKeyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        return dialogarea;
    }

    /**
     * Create a new label for the Authorization page and return it
     *
     * @param text
     *            The text the label should display
     * @param parent
     *            The parent composite the label should be attached to
     * @return The newly created label with the specified text
     */
    private Label createLabel(final String text, final Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        // This is the default layout data for labels; callers can replace it, as the feature
        // authorizations label does to align to the top.
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        if (text != null) {
            label.setText(text);
        }
        return label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void okPressed() {
        try {
            // The displayed application key, the authorizations from the list and the typed
            // session key are passed together.
            sessionKeyService.setSessionKey(applicationKeyText.getText(), featureAuthorizations.getFeatureAuthorizations()
                    , sessionKeyText.getText());
            // The dialog closes with OK only when setSessionKey returned without throwing.
            super.okPressed();
        } catch (InvalidSessionKeyException e) {
            // The dialog stays open, so the user can correct the key and press OK again.
            setErrorMessage(Messages.get().SessionKeyDialog_InvalidSessionKey);
        }
    }
}
