/*
 * A TitleAreaDialog that shows the product version it was given and an editable license server
 * address read from the "licenseServerUrl" property of LicenseManager.INSTANCE; when the field
 * loses focus the edited text is written back into the same Properties object, which is then
 * handed to LicenseManager.setProperties.
 */
package com.quaterio.license.auth.ui;

import com.quaterio.license.LicenseManager;

import java.util.Properties;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InfoDialog extends TitleAreaDialog
{
	private String productVersion;

	public InfoDialog( Shell parentShell, String productVersion )
	{
		super( parentShell );
		this.productVersion = productVersion;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		setTitle( "Properties" );
		Composite composite = new Composite(parent, SWT.NONE);
		// Two columns put each caption next to its value.
		composite.setLayout( new GridLayout( 2, false ) );
		
		Label swVersionLabel = new Label( composite, SWT.NONE );
		swVersionLabel.setText( "Software version:" );
		
		Label swVersionText = new Label( composite, SWT.NONE );
		swVersionText.setText( productVersion );
		
		Label serverAddressLabel = new Label( composite, SWT.NONE );
		serverAddressLabel.setText( "Server Address:" );
		
		final Text serverAddressText = new Text( composite, SWT.NONE );
		final Properties properties = LicenseManager.INSTANCE.getProperties();
		// The property must be present, because SWT's Text.setText rejects null.
		serverAddressText.setText( properties.getProperty( "licenseServerUrl" ) );
		serverAddressText.addFocusListener( new FocusAdapter() {
			// The value is saved on focus loss, not on each keystroke, so typing without leaving
			// the field stores nothing.
			public void focusLost( FocusEvent e )
			{
				properties.setProperty( "licenseServerUrl", serverAddressText.getText() );
				LicenseManager.INSTANCE.setProperties( properties );
			}	
		});
		return composite;
	}
}
