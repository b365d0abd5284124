/*
 * A TitleAreaDialog that lists the floating licenses the FloatingLicenseService reports as
 * installed, with the feature name, authorization level, granted version and minutes left until
 * floating expiration. The service is taken from LicenseManager.INSTANCE when the dialog object is
 * created. The table input is read once when the dialog area is built. The "Force prolongation"
 * button asks the service to prolong all floating licenses and then refreshes the table against
 * that same input object.
 */
package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.v002.License;
import com.quaterio.appfw.ui.viewerwidget.TableViewerWidget;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.floatinglicense.FloatingLicenseService;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class FloatingLicenseStatusDialog extends TitleAreaDialog 
{
	private static final Logger LOGGER = Logger.getLogger( FloatingLicenseStatusDialog.class.getName() );
	
	/**
	 * Applied to the shell in createDialogArea, after the controls are built.
	 */
	protected String shellTitle = Messages.get().LicenseDialog_Title;

	private TableViewerWidget licenseTableViewer;
	/**
	 * Resolved when the dialog object is created, before any controls exist.
	 */
	private FloatingLicenseService floatingLicenseService = LicenseManager.INSTANCE.getFloatingLicenseService();
	
	public FloatingLicenseStatusDialog(Shell parentShell) 
	{
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		// Fixed starting size of 600 by 400 pixels.
		newShell.setSize(600, 400);
	}

	@Override
	protected Control createDialogArea(Composite parent) 
	{
		Control control = createControl(parent);
		getShell().setText(shellTitle);
		return control;
	}

	protected Control createControl(Composite parent) 
	{
		// INHERIT_DEFAULT lets child controls show the white background of the parent.
		parent.setBackgroundMode(SWT.INHERIT_DEFAULT);
		parent.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		Composite dialogarea = new Composite(parent, SWT.NONE);

		final GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 10;
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 0;
		dialogarea.setLayout(layout);
		dialogarea.setFont(parent.getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(dialogarea);

		licenseTableViewer = new TableViewerWidget(dialogarea, SWT.NONE, "");

		ViewerColumn featureColumn = licenseTableViewer.createViewerColumn("Feature", null, false, 50, 50);
		licenseTableViewer.setCustomLabelProvider(featureColumn, new ColumnLabelProvider() {
			
			@Override
			public String getText(Object element) 
			{
				if ( element instanceof License )
				{
					// Expects each License to carry a feature authorization with a feature; rows
					// that are not License objects show a dash.
					return ((License) element ).getFeatureAuthorization().getFeature().getName();
				}
				else
				{
					return "-";
				}
				
			}
		});

		ViewerColumn authorizationColumn = licenseTableViewer.createViewerColumn("Authorization", null, false, 50, 50);
		licenseTableViewer.setCustomLabelProvider(authorizationColumn, new ColumnLabelProvider() {
			
			@Override
			public String getText(Object element) 
			{
				if ( element instanceof License )
				{
					return ((License) element ).getFeatureAuthorization().getAuthorizationLevel().getName();
				}
				else
				{
					return "-";
				}
			}
		});

		ViewerColumn versionColumn = licenseTableViewer.createViewerColumn("Version", null, false, 30, 30);
		licenseTableViewer.setCustomLabelProvider(versionColumn, new ColumnLabelProvider() {
			
			@Override
			public String getText(Object element) 
			{
				if ( element instanceof License )
				{
					return ((License) element ).getFeatureAuthorization().getGrantedVersion();
				}
				else
				{
					return "-";
				}
			}
		});

		ViewerColumn expirationColumn = licenseTableViewer.createViewerColumn("Expiration", null, false, 50, 50);
		licenseTableViewer.setCustomLabelProvider(expirationColumn, new ColumnLabelProvider() {
			
			@Override
			public String getText(Object element) 
			{
				if ( element instanceof License )
				{
					Date expirationFloat = ((License) element ).getExpirationFloat();
					Date now = new Date();
					// Milliseconds are divided by 60000 with integer division, which cuts toward
					// zero: 150000 ms left shows "2 min", and an expiration 90000 ms in the past
					// shows "-1 min".
					long dif = expirationFloat.getTime()-now.getTime();
					dif = dif/(1000*60);
					
					return dif + " min";
				}
				else
				{
					return "-";
				}
			}
		});
		
		licenseTableViewer.setContentProvider(new IStructuredContentProvider() 
		{
			@Override public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			@Override public void dispose() {
			}
			
			@Override 
			public Object[] getElements(Object inputElement) 
			{
				// Any List becomes the table rows; null or any other input gives an empty table.
				if ( inputElement != null && inputElement instanceof List )
				{
					return ((List) inputElement).toArray();
				}
				else
					return new Object[0];
			}
		});
		
		licenseTableViewer.setInput(floatingLicenseService.getInstalledFloatingLicenses());
		
		Button forceProlongationButton = new Button( dialogarea, SWT.PUSH );
		forceProlongationButton.setText("Force prolongation");
		forceProlongationButton.addSelectionListener( new ForceProlongationActionListener( floatingLicenseService, licenseTableViewer ) );
		return dialogArea;
	}
	

	/**
	 * Holds its own references to the service and the table viewer, so the handler works only on
	 * what the dialog passed in.
	 */
	private class ForceProlongationActionListener extends SelectionAdapter
	{
		private FloatingLicenseService floatingLicenseService;
		private TableViewerWidget tableViewer;

		public ForceProlongationActionListener( FloatingLicenseService floatingLicenseService, TableViewerWidget tableViewer )
		{
			this.floatingLicenseService = floatingLicenseService;
			this.tableViewer = tableViewer;
		}

		@Override
		public void widgetSelected(SelectionEvent e) 
		{
			super.widgetSelected(e);
			// Both failure types are only logged, so the dialog stays open.
			try 
			{
				floatingLicenseService.prolongAllFloatingLicense();
			} 
			catch (IOException e1) 
			{
				LOGGER.warning( "Exception while prolonging floating licenses " + e1 );
			} 
			catch (AbstractUserStateException e1) 
			{
				LOGGER.warning( "Exception while prolonging floating licenses " + e1 );
			}
			// Runs whether or not the prolongation failed, so the expiration column is recomputed
			// against the current time.
			tableViewer.getViewer().refresh();
		}
	}
}
