/*
 * Lets the user edit the license server URL and public key. It starts from the values passed to
 * the constructor and enables OK only while both fields have text. On OK, the URL must parse as a
 * java.net.URL. The values are compared with those held in the LicenseServerProperties singleton,
 * and unchanged values close the dialog without writing. Replacing an existing non-blank key first
 * needs the user's confirmation. After saving, the user is told to restart.
 */
package com.quaterio.license.auth.ui;

import com.quaterio.license.LicenseServerProperties;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LicenseServerSettingsDialog extends TitleAreaDialog
{
   private Text serverUrlText;

   private Text publicKeyText;

   private String serverUrl;

   private String publicKey;

   public LicenseServerSettingsDialog(Shell parentShell, String serverUrl, String publicKey)
   {
      super(parentShell);
      this.serverUrl = serverUrl;
      this.publicKey = publicKey;
   }

   @Override
   protected Point getInitialSize()
   {
      // Overrides only the width to 450 pixels and keeps the default height.
      Point size = super.getInitialSize();
      size.x = 450;
      return size;
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      setTitle(Messages.get().LicenseServerDialog_Title);
      setMessage(Messages.get().LicenseServerDialog_Message);

      Composite parentComposite = (Composite)super.createDialogArea(parent);

      GridLayout parentLayout = new GridLayout(1, false);
      parentLayout.marginHeight = 0;
      parentComposite.setLayout(parentLayout);

      Composite composite = new Composite(parentComposite, SWT.NONE);
      composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
      composite.setLayout(new GridLayout(2, false));

      Label serverUrlLabel = new Label(composite, SWT.NONE);
      serverUrlLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      serverUrlLabel.setText(Messages.get().LicenseServerDialog_Server_Url_Label);
      serverUrlText = new Text(composite, SWT.BORDER);

      serverUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      // The text is set before the listener is added, so this initial set does not trigger the
      // listener. Inside the dialog area the OK button does not exist yet, so the listener's
      // getButton call would return null.
      serverUrlText.setText(serverUrl);
      serverUrlText.addModifyListener(new ModifyListener()
      {
         @Override
         public void modifyText(ModifyEvent event)
         {
            // Only the key is trimmed here, so a key made only of spaces counts as empty while the
            // URL is checked as typed. publicKeyText is assigned below, but it exists before any
            // user edit can fire this listener.
            String publicKey = publicKeyText.getText().trim();
            if (serverUrlText.getText().length() > 0 && publicKey.length() > 0)
               getButton(IDialogConstants.OK_ID).setEnabled(true);
            else
               getButton(IDialogConstants.OK_ID).setEnabled(false);

         }
      });

      Label publicKeyLabel = new Label(composite, SWT.NONE);
      publicKeyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      publicKeyLabel.setText(Messages.get().LicenseServerDialog_Public_Key_Label);
      publicKeyText = new Text(composite, SWT.BORDER);

      publicKeyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      publicKeyText.setText(publicKey);
      publicKeyText.addModifyListener(new ModifyListener()
      {
         @Override
         public void modifyText(ModifyEvent event)
         {
            // Same rule as the URL listener, so typing in either field updates OK the same way.
            String publicKey = publicKeyText.getText().trim();
            if (serverUrlText.getText().length() > 0 && publicKey.length() > 0)
               getButton(IDialogConstants.OK_ID).setEnabled(true);
            else
               getButton(IDialogConstants.OK_ID).setEnabled(false);
         }
      });

      Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
      GridData separatorData = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
      separatorData.verticalIndent = 65;
      separator.setLayoutData(separatorData);

      return parentComposite;
   }

   @Override
   protected void okPressed()
   {
      String newServerUrl = serverUrlText.getText();
      String newPublicKey = publicKeyText.getText().trim();
      try
      {
         // The URL object is built only to check syntax and is then discarded; a
         // MalformedURLException keeps the dialog open with an error.
         new URL(newServerUrl);
      }
      catch (MalformedURLException e)
      {
         MessageDialog.openError(getShell(), Messages.get().LicenseServerDialog_Apply_Title,
            Messages.get().LicenseServerDialog_Invalid_Value);
         return;
      }
      // A stored key that is null or empty counts as blank. A blank key always counts as modified,
      // yet it never asks for confirmation.
      boolean oldKeyIsBlank = LicenseServerProperties.INSTANCE.getPublicKey() == null
         || LicenseServerProperties.INSTANCE.getPublicKey().isEmpty();
      boolean publicKeyModified = oldKeyIsBlank
         || !LicenseServerProperties.INSTANCE.getPublicKey().equals(newPublicKey);
      boolean serverUrlModified = LicenseServerProperties.INSTANCE.getServerUrl() == null
         || !LicenseServerProperties.INSTANCE.getServerUrl().equals(newServerUrl);
      // When both values match the stored ones, nothing is written and the dialog just closes.
      if (!publicKeyModified && !serverUrlModified)
      {
         super.okPressed();
         return;
      }

      boolean confirmChange = true;
      // Confirmation is asked only when a non-blank stored key would be replaced. For example,
      // with a stored key "A", entering "A" again and changing only the URL saves without asking.
      if (publicKeyModified && !oldKeyIsBlank)
         confirmChange = MessageDialog.openConfirm(getShell(), Messages.get().LicenseServerDialog_Change_PK_Title,
            Messages.get().LicenseServerDialog_Change_PK_Message);

      // If the user declines, nothing is saved and the dialog stays open for more edits.
      if (confirmChange)
      {
         LicenseServerProperties.INSTANCE.setServerUrl(newServerUrl);
         LicenseServerProperties.INSTANCE.setPublicKey(newPublicKey);
         MessageDialog.openInformation(getShell(), Messages.get().LicenseServerDialog_Apply_Title,
            Messages.get().LicenseServerDialog_Restart);
         super.okPressed();
      }
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent)
   {
      super.createButtonsForButtonBar(parent);
      getButton(IDialogConstants.OK_ID).setText(Messages.get().OK);
      getButton(IDialogConstants.CANCEL_ID).setText(Messages.get().Cancel);
      // Sets OK's initial state once the buttons exist. Unlike the listeners, this check does not
      // trim the key.
      getButton(IDialogConstants.OK_ID).setEnabled(
         serverUrlText.getText().length() > 0 && !publicKeyText.getText().isEmpty());
   }
}
