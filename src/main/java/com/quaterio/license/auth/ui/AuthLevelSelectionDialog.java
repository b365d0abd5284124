/*
 * Shows a modal dialog in which the user picks an authorization level from the installed licenses,
 * then writes that choice into the license data and remembers it per user. createSelectionPart
 * fills a read-only combo from the installed licenses and hides levels above the bundle's granted
 * level. It preselects the level whose id was last stored in the secure preferences, or else the
 * last entry. The combo listener keeps the shared selection field current. okPressed applies that
 * level to licenses whose feature id matches one of the bundle's licensable units, re-registers
 * the licenses and saves the id under a node keyed by the username.
 */
package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.v002.AuthorizationLevel;
import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.License;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.exception.InvalidLoginException;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;

import java.io.IOException;
import java.security.SignatureException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.common.util.EList;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Dialog to select Feature Set/Authorization Level of License
 * 
 */
public class AuthLevelSelectionDialog extends TitleAreaDialog {

	protected static final Logger LOGGER = Logger.getLogger(AuthLevelSelectionDialog.class.getName());

	/**
	 * Chosen level, null until the combo listener or the default preselection sets it; okPressed
	 * and storeSelectedAuthorizationLevel read it.
	 */
	protected AuthorizationLevel selection = null;
	/**
	 * Bundle whose granted level filters the combo and whose licensable units receive the chosen
	 * level; when it is null, both steps only log a warning.
	 */
	private Bundle bundle;
	
	/*
	 * Secure store path below which the id of the selected AuthorizationLevel
	 * is saved per user.
	 */
	private static final String STORE_ID = "/com/quaterio/login/authlevel/";

	public AuthLevelSelectionDialog(Shell parentShell, Bundle bundle) {
		super(parentShell);
		this.bundle = bundle;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#create()
	 */
	@Override
	public void create() {
	    super.create();
	    // Packing after super.create() resizes the shell to its computed preferred size, replacing
	    // the fixed size from getInitialSize.
	    getShell().pack();
	  }
	
	/**
	 * Creates the dialog area.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Assert.isTrue(parent instanceof Composite);

		// The superclass returns the composite below the title area, and the selection part is
		// built inside it.
		Composite composite = (Composite)super.createDialogArea(parent);

		setTitle(Messages.get().AuthLevelSelectionDialog_Title);
		setMessage(Messages.get().AuthLevelSelectionDialog_Message);

		return createSelectionPart(composite);
	}
	
  @Override
  protected Point getInitialSize() {
    // Starting size only; create() packs the shell afterwards.
    return new Point(400, 220);
  }


	/**
	 * Creates the part with the Authorization Level selection 
	 * @param parent The parent composite this part belongs to
	 * @return The {@link Control} for this part.
	 */
	protected Control createSelectionPart(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);

		// A single column stacks the label above the combo.
		GridLayout layout = new GridLayout(1, false);
		layout.marginTop = 10;
		layout.marginBottom = 20;
		layout.marginWidth = 10;

		composite.setLayout(layout);
		Label authLevelLabel = new Label(composite, SWT.NONE);

		authLevelLabel.setText(Messages.get().AuthLevelSelectionDialog_AuthLevelLabel);

		// READ_ONLY restricts the user to the listed levels, with no free text.
		ComboViewer authLevelCombo = new ComboViewer(composite, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(authLevelCombo.getControl());
		authLevelCombo.setContentProvider(ArrayContentProvider.getInstance());
		// Levels are shown by name; any other element falls back to the default text of the
		// superclass.
		authLevelCombo.setLabelProvider(new ColumnLabelProvider() {
			/* (non-Javadoc)
			 * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
			 */
			@Override
			public String getText(Object element) {
				if(element instanceof AuthorizationLevel) {
					return ((AuthorizationLevel)element).getName();
				}
				return super.getText(element);
			}
		});
		authLevelCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			/* (non-Javadoc)
			 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
			 */
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				// Empty selections are ignored, so the field keeps its previous level instead of
				// becoming null.
				if(selection instanceof IStructuredSelection && !selection.isEmpty()) {
					Object selectedLevel = ((IStructuredSelection)selection).getFirstElement();
					if(selectedLevel instanceof AuthorizationLevel) {
						AuthLevelSelectionDialog.this.selection = ((AuthorizationLevel)selectedLevel);
					}
				}
			}
		});

		// Keeps a level only if its id is at most the bundle's authorization level; for example,
		// with a granted level of 2, ids 1 and 2 stay and 3 is hidden.
		authLevelCombo.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if(bundle != null){
					if(element instanceof AuthorizationLevel){
						try {
							// The license service is queried again for every element each time the
							// viewer filters.
							int authLevel = LicenseManager.INSTANCE.getLocalLicenseService().getAuthorisationLevel(bundle);
							if(((AuthorizationLevel) element).getId() <= authLevel){
								return true;
							}
							else{
								return false;
							}
						} catch (PlatformSetupException e) {
							LOGGER.log(Level.WARNING, "Exception during authentication level filtering", e);
						} catch (InvalidLoginException e) {
							LOGGER.log(Level.WARNING, "Exception during authentication level filtering", e);
						}
					}
				}
				else{
					LOGGER.warning("Bundle must not be null");
				}
				// Reached for a null bundle, a non-level element or a caught exception, all of
				// which hide the element.
				return false;
			}

		});

		try {
			// Failures while reading licenses are only logged below, leaving the combo empty and
			// without an error message.
			EList<AuthorizationLevel> authLevels = getAuthorizationLevelList();
			if(authLevels != null && !authLevels.isEmpty()) {
				LOGGER.finer(new StringBuilder("Found ").append(authLevels.size()).append(" authorization levels: ").append(authLevels).toString()); 
				authLevelCombo.setInput(authLevels);
				Integer id = getStoredAuthorizationLevelId();
				if(id != null) {
					// The loop does not stop at a match, so if several levels share the stored id
					// the last one is selected. If none matches, nothing is preselected and the
					// field stays null. setSelection notifies the listener, which sets the field.
					for(Iterator<AuthorizationLevel> iterator = authLevels.iterator(); iterator.hasNext(); ) {
						AuthorizationLevel authLevel = iterator.next();
						if(authLevel.getId() == id.intValue()) {
							authLevelCombo.setSelection(new StructuredSelection(authLevel));
						}
					}
				}
				else {
					// The SWT Combo's select sends no viewer selection event, so the field is
					// assigned directly on the next line.
					authLevelCombo.getCombo().select(authLevelCombo.getCombo().getItemCount()-1);
					selection = authLevels.get(authLevels.size() - 1);
				}
			}
			else {
				LOGGER.warning("No authorization levels found");
				// With no levels, the combo is disabled and the title area shows an error instead.
				authLevelCombo.getControl().setEnabled(false);
				setErrorMessage("No valid license information");
			}
		} catch (SignatureException e) {
			LOGGER.log(Level.WARNING, "Exception during authentication level retrieval", e);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Exception during authentication level retrieval", e);
		} catch (InvalidLoginException e) {
			LOGGER.log(Level.WARNING, "Exception during authentication level retrieval", e);
		}

		return composite;
	}

	/**Override to create horizontal line above button bar*/
	@Override
	protected Control createButtonBar(Composite parent) {

		// Separator placed in the parent before the button bar, spanning its full width.
		Label horizontalLine = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL); 

		GridDataFactory.fillDefaults().grab(true, false).applyTo(horizontalLine);

		return super.createButtonBar(parent);
	}

	/**Override to create only one button, 'Select', with the OK id.*/
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only the default OK button is created, so there is no Cancel button in the bar.
		createButton(parent, IDialogConstants.OK_ID, Messages.get().AuthLevelSelectionDialog_Select, true);
	}

	/**Override to save the currently selected {@link AuthorizationLevel} before closing the Dialog.*/
	@Override
	protected void okPressed() {
		if(bundle != null){
			// Starts empty so that, without a provider, no license is changed, although
			// registerLicense still runs.
			Set<ILicensableUnit> licensableUnits = new HashSet<ILicensableUnit>();

			LicensableUnitProvider provider = LicenseManager.INSTANCE.getService(LicensableUnitProvider.class);
			if(provider != null){
				licensableUnits = provider.getLicensableUnits(bundle);
			}

			try {				
				GrantedLicenses licenses = LicenseManager.INSTANCE.getLocalLicenseService().getInstalledLicenses();
				// Each license of the user whose feature id equals the id of any of the bundle's
				// licensable units gets the selected level.
				for(License license : licenses.getUser().getAllLicenses()){
					FeatureAuthorization featureAuthorization = license.getFeatureAuthorization();

					if(featureAuthorization != null){
						Feature feature = featureAuthorization.getFeature();
						if(feature != null){
							for(ILicensableUnit lu: licensableUnits){
								if(feature.getId().equals(lu.getId())){
									featureAuthorization.setAuthorizationLevel(selection);
								}
							}
						}
					}	
				}
				// Hands the modified licenses back to the local license service.
				LicenseManager.INSTANCE.getLocalLicenseService().registerLicense(licenses);
			} catch (SignatureException e) {
				LOGGER.log(Level.WARNING, "Exception during authentication level setting", e);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Exception during authentication level setting", e);
			} catch (InvalidLoginException e) {
				LOGGER.log(Level.WARNING, "Exception during authentication level setting", e);
			}
		}
		else{
			LOGGER.warning("Bundle must not be null");
		}
		// Runs even when the bundle is null or the update failed, because the exceptions above are
		// only logged.
		storeSelectedAuthorizationLevel();
		super.okPressed();
	}

	/**
	 * Returns the levels declared in the installed licenses. A null or empty result makes
	 * createSelectionPart disable the combo.
	 */
	protected EList<AuthorizationLevel> getAuthorizationLevelList() throws SignatureException, IOException, InvalidLoginException {
		LOGGER.fine("Reading the authorization levels from the currently loaded license");
		GrantedLicenses licenses = LicenseManager.INSTANCE.getLocalLicenseService().getInstalledLicenses();
		return licenses.getAuthorizationLevels();
	}

	/**
	 * Persists the selected id under the node STORE_ID plus username with key "lastSelection"; for
	 * example, the node "/com/quaterio/login/authlevel/<username>". With no selection it only logs
	 * a warning.
	 */
	protected void storeSelectedAuthorizationLevel() {
		LOGGER.fine("Storing the currently selected authorization level");
		if(selection != null) {
			try {
				String username = LicenseManager.INSTANCE.getLocalLicenseService().getUsername();
				final ISecurePreferences root = SecurePreferencesFactory.getDefault();
				final ISecurePreferences node = root.node(new StringBuilder(STORE_ID).append(username).toString());
				// The false flag stores the value without encryption.
				node.putInt("lastSelection", selection.getId(), false);
				// Flushing writes the node to its backing storage and can throw IOException.
				node.flush();
				LOGGER.finer("Successfully saved the currently selected authorization level to the secure store");
			} catch (InvalidLoginException e) {
				LOGGER.log(Level.WARNING, "Exception while storing the authentication level", e);
			} catch (StorageException e) {
				LOGGER.log(Level.WARNING, "Exception while storing the authentication level", e);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Exception while storing the authentication level", e);
			}
		}
		else {
			LOGGER.warning("Authorization level to save must not be null");
		}

	}

	/**
	 * Returns the id stored by storeSelectedAuthorizationLevel for the current user. A missing key
	 * reads as the default -1, so any negative value counts as "nothing stored" and yields null.
	 * Lookup errors are logged and also yield null.
	 */
	protected Integer getStoredAuthorizationLevelId() {
		LOGGER.fine("Loading the authorization level from the secure store");
		try {
			String username = LicenseManager.INSTANCE.getLocalLicenseService().getUsername();
			final ISecurePreferences root = SecurePreferencesFactory.getDefault();
			final ISecurePreferences node = root.node(new StringBuilder(STORE_ID).append(username).toString());
			LOGGER.finer(new StringBuilder("Trying to access the secure store '").append(STORE_ID).append(username).append("'").toString());
			int id = node.getInt("lastSelection", -1);
			if(id < 0) {
				return null;
			}
			LOGGER.finer(new StringBuilder("Successfully read the authorization level '").append(id).append("' from the secure store").toString());
			return Integer.valueOf(id);
		} catch (InvalidLoginException e) {
			LOGGER.log(Level.WARNING, "Exception while loading the authentication level", e);
		} catch (StorageException e) {
			LOGGER.log(Level.WARNING, "Exception while loading the authentication level", e);
		}
		return null;
	}

}
