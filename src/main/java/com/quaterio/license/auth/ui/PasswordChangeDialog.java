/*
 * Shows a modal dialog in which a user enters a username, the old password and the new password
 * twice, and sends the change to the remote license service. Modify listeners on the two
 * new-password fields drive the field decorations, the title-area error message and the OK button.
 * createButtonsForButtonBar disables OK at start, and only the confirmation listener can enable it
 * again. okPressed encodes both passwords, calls the service inside a progress dialog on the UI
 * thread, and closes only if no error message was set along the way. The button bar also carries a
 * button that opens the network settings for the license server URL.
 */
package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.soap.exceptions.InvalidPasswordException;
import com.in2soft.licensemanager.soap.exceptions.UnknownUserException;
import com.in2soft.licensemanager.v002.LicenseManagerFactory;
import com.in2soft.licensemanager.v002.Password;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.auth.utils.PasswordValidator;
import com.quaterio.license.licenseservice.RemoteLicenseService;
import com.quaterio.network.proxy.ui.NetworkSettingsDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.security.SignatureException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for changing the password of a user.
 * 
 */
public class PasswordChangeDialog extends TitleAreaDialog {

  /**
   * Error image for decorations.
   */
  private final Image errorImage = FieldDecorationRegistry.getDefault()
      .getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();

  /**
   * Text field for the old password.
   */
  private Text oldPasswordText;

  /**
   * Text field for the new password.
   */
  private Text newPasswordText;

  /**
   * Text field for the new password confirmation.
   */
  private Text newPasswordConfirmText;

  /**
   * Text field for the username.
   */
  private Text usernameText;

  /**
   * Optional name to prefill the username field with; it stays null with the one-argument
   * constructor, and the field then starts empty.
   */
  private String username;

  /**
   * Default constructor.
   * 
   * @param parentShell
   *          Shell to be set as parent object.
   */
  public PasswordChangeDialog(Shell parentShell) {
    super(parentShell);
  }

  /**
   * Constructor with username.
   * 
   * @param parentShell
   *          Shell to be set as parent object.
   * @param username
   *          Username to prefill.
   */
  public PasswordChangeDialog(Shell parentShell, String username) {
    super(parentShell);
    this.username = username;
  }

  @Override
  protected Point getInitialSize() {
    Point size = super.getInitialSize();
    // Fixes the width at 450 pixels and keeps the height that the superclass computes from the
    // content.
    size.x = 450;
    return size;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    // Each Messages.get() call rebuilds the message object by reflection, so the texts come from
    // the default locale at the time the dialog area is created.
    setTitle(Messages.get().PasswordChangeDialog_Title);
    setMessage(Messages.get().PasswordChangeDialog_Message);
    Composite parentComposite = (Composite) super.createDialogArea(parent);

    ((GridLayout) parentComposite.getLayout()).marginWidth = 0;

    // create the top level composite for the dialog area
    Composite composite = new Composite(parentComposite, SWT.NONE);
    // Two columns: every row is a label followed by its text field, and the separator at the end
    // spans both.
    composite.setLayout(new GridLayout(2, false));
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));

    // username
    Label usernameLabel = new Label(composite, SWT.NONE);
    // The 20 pixel vertical indent opens a gap between the title area and the first row.
    GridDataFactory.fillDefaults().indent(-1, 20).applyTo(usernameLabel);
    usernameLabel.setText(Messages.get().PasswordChangeDialog_Username);
    usernameText = new Text(composite, SWT.BORDER);
    GridDataFactory.fillDefaults().grab(true, false).indent(-1, 20).applyTo(usernameText);
    usernameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // Setting the text fires a modify event only on this field, which has no listener, so the OK
    // state is not affected.
    if (this.username != null) {
      usernameText.setText(this.username);
    }

    // old password input
    Label oldPasswordLabel = new Label(composite, SWT.NONE);
    oldPasswordLabel.setText(Messages.get().PasswordChangeDialog_OldPassword);
    oldPasswordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
    oldPasswordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // new password input
    Label newPasswordLabel = new Label(composite, SWT.NONE);
    newPasswordLabel.setText(Messages.get().PasswordChangeDialog_NewPassword);
    newPasswordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
    newPasswordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // The decoration is shown from creation, so the error icon marks the empty new-password field
    // before anything is typed; the confirmation decoration, by contrast, starts hidden.
    final ControlDecoration newPasswordDecoration = new ControlDecoration(newPasswordText,
        SWT.LEFT | SWT.TOP);
    newPasswordDecoration.setDescriptionText(Messages.get().PasswordChangeDialog_PasswordTooShort);
    newPasswordDecoration.setImage(errorImage);
    newPasswordText.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        // A new password needs at least 5 characters. Passing this check leaves OK and the message
        // to the confirmation check, which is run again against the changed password.
        if (newPasswordText.getText().length() >= 5) {
          newPasswordDecoration.hide();
          // newPasswordConfirmText is assigned further down in this method. The listener only runs
          // on later user edits, after the method has finished, so the field is set by then.
          newPasswordConfirmText.notifyListeners(SWT.Modify, null);
        } else {
          newPasswordDecoration.setDescriptionText(Messages.get().PasswordChangeDialog_PasswordTooShort);
          newPasswordDecoration.show();
          PasswordChangeDialog.this.setErrorMessage(Messages.get().PasswordChangeDialog_PasswordTooShort);
          // getButton returns the OK button only once the button bar exists. JFace builds the
          // dialog area first and the buttons afterwards, and this listener only fires on later
          // edits.
          getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
      }

    });

    // new password confirmation
    Label newPasswordConfirmLabel = new Label(composite, SWT.NONE);
    newPasswordConfirmLabel.setText(Messages.get().PasswordChangeDialog_NewPasswordConfirmation);
    newPasswordConfirmText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
    newPasswordConfirmText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    final ControlDecoration newPasswordConfirmDecoration = new ControlDecoration(newPasswordConfirmText,
        SWT.LEFT | SWT.TOP);
    newPasswordConfirmDecoration.hide();
    newPasswordConfirmDecoration.setImage(errorImage);
    newPasswordConfirmText.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        // Typing in either field reruns this check; a matching password must still be long enough.
        if (newPasswordConfirmText.getText().equals(newPasswordText.getText())) {
          // Equal entries are not enough: OK is enabled only if PasswordValidator also accepts the
          // new password; otherwise the too-short message stays and OK stays disabled.
          boolean longEnough = PasswordValidator.isValidPassword(newPasswordText.getText());
          newPasswordConfirmDecoration.hide();
          PasswordChangeDialog.this.setErrorMessage(longEnough ? null : Messages.get().PasswordChangeDialog_PasswordTooShort);
          getButton(IDialogConstants.OK_ID).setEnabled(longEnough);
        } else {
          // Mismatch, e.g. new "secret1" and confirmation "secret": the decoration and the message
          // show the mismatch, and OK stays disabled until both texts are equal.
          newPasswordConfirmDecoration.setDescriptionText(Messages.get().PasswordChangeDialog_PasswordMismatch);
          newPasswordConfirmDecoration.show();
          PasswordChangeDialog.this.setErrorMessage(Messages.get().PasswordChangeDialog_PasswordMismatch);
          getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
      }

    });

    Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
    // Spans both columns with a 30 pixel gap above it, separating the inputs from the button bar.
    GridDataFactory.fillDefaults().grab(true, false).span(2, 1).indent(-1, 30).applyTo(separator);

    return composite;
  }

  @Override
  protected void okPressed() {
    // Password objects come from the factory; getPasswordEncoded(true) supplies the bytes that are
    // sent, which are turned into strings with UTF-8 below.
    Password oldPw = LicenseManagerFactory.eINSTANCE.createPassword();
    oldPw.setPassword(this.oldPasswordText.getText());
    Password newPw = LicenseManagerFactory.eINSTANCE.createPassword();
    newPw.setPassword(this.newPasswordText.getText());
    // Without a remote service nothing is sent; the else branch shows the invalid-setup message
    // and the dialog stays open.
    final RemoteLicenseService remoteLicenseService = LicenseManager.INSTANCE.getRemoteLicenseService();

    if (remoteLicenseService != null) {
      try {
        // UTF-8 is a charset every Java platform must support; the UnsupportedEncodingException
        // catch exists because this String constructor declares that checked exception.
        final String oldPassword = new String(oldPw.getPasswordEncoded(true), "UTF-8");
        final String newPassword = new String(newPw.getPasswordEncoded(true), "UTF-8");
        // Clears any earlier message so the check after the run reflects only this attempt.
        setErrorMessage(null);
        // fork=false runs the runnable in the UI thread, which lets it call setErrorMessage on the
        // dialog directly. cancelable=false means the user cannot stop the call, and the UI stays
        // blocked until changePassword returns.
        new ProgressMonitorDialog(getShell()).run(false, false, new IRunnableWithProgress() {
          @Override
          public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            // Three work units are declared but only one is reported before done(), so the bar
            // jumps from a third to finished.
            monitor.beginTask("Changing Password", 3);
            monitor.worked(1);
            // Errors only set the dialog message, which keeps the dialog open below.
            try {
              // The username is sent as typed; only the two passwords are encoded.
              remoteLicenseService.changePassword(usernameText.getText(), oldPassword, newPassword);
            } catch (MalformedURLException e) {
              e.printStackTrace();
              setErrorMessage(Messages.get().PasswordChangeDialog_NoInternet);
            } catch (InvalidPasswordException e) {
              e.printStackTrace();
              // A rejected old password gets its own message; unknown user, signature, storage and
              // other IO failures all show the generic "Error" text.
              setErrorMessage(Messages.get().PasswordChangeDialog_OldPasswordIncorrect);
            } catch (UnknownUserException e) {
              e.printStackTrace();
              setErrorMessage("Error");
            } catch (SignatureException e) {
              e.printStackTrace();
              setErrorMessage("Error");
            } catch (StorageException e) {
              e.printStackTrace();
              setErrorMessage("Error");
            } catch (IOException e) {
              e.printStackTrace();
              setErrorMessage("Error");
            }
            monitor.done();
          }
        });
      } catch (InvocationTargetException e) {
        // Failures raised by the progress dialog itself end in the same generic message and keep
        // the dialog open.
        e.printStackTrace();
        setErrorMessage("Error");
      } catch (InterruptedException e) {
        e.printStackTrace();
        setErrorMessage("Error");
      } catch (UnsupportedEncodingException e1) {
        e1.printStackTrace();
        setErrorMessage("Error");
      }

      // Closes only when no error message was set above.
      if (getErrorMessage() == null)
        super.okPressed();
    } else {
      setErrorMessage(Messages.get().LoginDialog_InvalidSetup);
    }

  }

  @Override
  protected Control createButtonBar(Composite parent) {
    // Replaces the standard bar with a two-column row: the network button on the left, and the
    // standard OK/Cancel section filling the rest.
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.horizontalSpacing = 0;
    composite.setLayout(layout);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    composite.setFont(parent.getFont());

    // When help is available, the help control is added first and becomes a third child in this
    // two-column layout.
    if (isHelpAvailable()) {
      Control helpControl = createHelpControl(composite);
      ((GridData) helpControl.getLayoutData()).horizontalIndent = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
    }

    Control networkControl = createNetworkControl(composite);
    ((GridData) networkControl.getLayoutData()).horizontalIndent = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);

    // super.createButtonBar creates OK and Cancel through createButtonsForButtonBar inside this
    // composite. Making that section grab the spare width pushes those buttons away from the
    // network button.
    Control buttonSection = super.createButtonBar(composite);
    ((GridData) buttonSection.getLayoutData()).grabExcessHorizontalSpace = true;

    return composite;
  }

  /**
   * Creates the button to open network settings.
   * 
   * @param composite
   *          Parent widget that will be used to create the button.
   * @return Button created for the network settings.
   */
  private Control createNetworkControl(Composite composite) {
    // create a button
    Button button = new Button(composite, SWT.PUSH);
    button.setText("Network settings...");
    GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(button);
    button.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        openNetworkSettings();
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    return button;
  }

  /**
   * Opens the network settings dialog.
   */
  protected void openNetworkSettings() {
    // Uses the parent shell of this dialog, not its own shell, and passes the server URL read from
    // the license manager properties at the moment of the click.
    new NetworkSettingsDialog(getParentShell(), LicenseManager.INSTANCE.getProperties().serverUrl).open();
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    super.createButtonsForButtonBar(parent);
    // Relabels the standard buttons with the localized texts from Messages.
    getButton(IDialogConstants.OK_ID).setText(Messages.get().OK);
    getButton(IDialogConstants.CANCEL_ID).setText(Messages.get().Cancel);
    // OK starts disabled, so the dialog cannot be submitted until the confirmation listener finds
    // two matching new passwords that the validator accepts.
    getButton(IDialogConstants.OK_ID).setEnabled(false);
  }
}
