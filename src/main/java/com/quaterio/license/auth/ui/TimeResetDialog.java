/*
 * Shows the current system time and lets the user reset the tracked time to network (NTP) time
 * through the TimeTrackerService, with OK as the only button. The constructor looks up that
 * service from the LicenseManager singleton and sets an error if it is missing. The large bold
 * font is created with the instance and disposed through a shell dispose listener added in
 * createDialogArea. okPressed closes the dialog only on success. On an InvalidTimeException that
 * carries an NTP time, it shows an offset error and fills in the network-time labels; otherwise it
 * shows a message and stays open.
 */
package com.quaterio.license.auth.ui;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.exception.InvalidTimeException;
import com.quaterio.license.timing.TimeTrackerService;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that lets the user reset the current time by checking an NTP Server.
 */
public class TimeResetDialog extends TitleAreaDialog {
    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(TimeResetDialog.class.getName());

    /** Large font used for displaying the time */
    private Font largeFont = new Font(Display.getCurrent(), "Arial", 14, SWT.BOLD);
    /**
     * This label and the next start empty and only get text from setNtpTimestamp.
     */
    private Label ntpTimeLabel;
    private Label ntpTimeDescLabel;

    /** The {@link TimeTrackerService} invoked to reset the current time */
    private TimeTrackerService timeTrackerService;

    /**
     * The constructor
     * 
     * @param parentShell
     */
    public TimeResetDialog(final Shell parentShell) {
        super(parentShell);
        timeTrackerService = LicenseManager.INSTANCE.getService(TimeTrackerService.class);
        if (timeTrackerService == null) {
            setErrorMessage(Messages.get().LoginDialog_InvalidSetup);
            LOGGER.severe("No TimeTrackerService found");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        size.x = 500;
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        // SWT fonts hold operating-system resources that are not freed automatically, so the font
        // is disposed together with the shell.
        getShell().addDisposeListener(new DisposeListener() {

            public void widgetDisposed(final DisposeEvent e) {
                if (largeFont != null) {
                    largeFont.dispose();
                }
            }
        });
        setTitle(Messages.get().TimeResetDialog_Title);
        setMessage(Messages.get().TimeResetDialog_Message);
        // The cast relies on the JFace Dialog base returning a Composite with a GridLayout.
        Composite control = (Composite) super.createDialogArea(parent);
        GridLayout layout = (GridLayout) control.getLayout();
        layout.verticalSpacing = 10;
        layout.marginTop = 10;

        Label sysTimeDescLabel = new Label(control, SWT.NONE);
        sysTimeDescLabel.setText(Messages.get().TimeResetDialog_SystemTime);
        sysTimeDescLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

        Label sysTimeLabel = new Label(control, SWT.NONE);
        // The system time is captured once, when the area is built, and is not refreshed.
        sysTimeLabel.setText(DateFormat.getDateTimeInstance().format(new Date()));
        sysTimeLabel.setFont(largeFont);
        sysTimeLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

        // This label gets no text here, so the row stays nearly empty until an NTP time is
        // reported.
        ntpTimeDescLabel = new Label(control, SWT.NONE);
        ntpTimeDescLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

        ntpTimeLabel = new Label(control, SWT.NONE);
        ntpTimeLabel.setFont(largeFont);
        ntpTimeLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

        return control;
    }

    @Override
    protected void okPressed() {
        try {
            timeTrackerService.resetTimeToNtpTime();
            // The dialog closes only when the reset did not throw.
            super.okPressed();

        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Exception during NTP time storage", e);
            // A storage failure is shown as information rather than as an error, and the dialog
            // stays open.
            setMessage(Messages.get().TimeResetDialog_Error, IMessageProvider.INFORMATION);
        } catch (InvalidTimeException e) {
            LOGGER.log(Level.FINE, "Exception during NTP time retrieval", e);
            // A non-null NTP time means the server answered, so the time is shown next to the
            // system time. It is unboxed into the long parameter of setNtpTimestamp.
            if (e.getNtpTime() != null) {
                setErrorMessage(Messages.get().TimeResetDialog_TimeOffset);
                setNtpTimestamp(e.getNtpTime());
            } else {
                setErrorMessage(Messages.get().TimeResetDialog_NoInternet);
            }
        }
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Passing true makes OK the default button, so pressing Enter also triggers okPressed.
        createButton(parent, IDialogConstants.OK_ID, Messages.get().OK, true);
        // Only an OK button, no cancel button
    }

    /**
     * Sets the NTP timestamp to display on the dialog
     * 
     * @param ntpTime
     *            NTP time the current NTP time
     */
    private void setNtpTimestamp(final long ntpTime) {
        // The null checks cover calls made before createDialogArea has built the labels.
        if (ntpTimeDescLabel != null) {
            ntpTimeDescLabel.setText(Messages.get().TimeResetDialog_InternetTime);
        }

        if (ntpTimeLabel != null) {
            ntpTimeLabel.setText(DateFormat.getDateTimeInstance().format(new Date(ntpTime)));
            // The labels were laid out while they had no text. Re-laying the parent with
            // changed=true recomputes their sizes so the new date text is not clipped.
            ntpTimeLabel.getParent().layout(true);
        }
    }
}
