/*
 * Wizard page that loads the floating licenses available on a server from the
 * FloatingLicenseService and shows them as a checkable master table, with a detail table of the
 * feature authorizations of the selected entry. loadInput fetches on a worker thread through the
 * wizard container and posts the results, or a connection error, back to the UI thread. Checking a
 * row selects it. Each selection change refreshes the detail table and makes the wizard
 * re-evaluate canFlipToNextPage, which requires a visible, enabled master table with at least one
 * checked row. A toolbar reload action reruns loadInput, and getSelectedProfileDefinitions returns
 * the checked rows.
 */
package com.quaterio.license.auth.ui.wizards;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.v002.LicenseManagerPackage;
import com.in2soft.licensemanager.v002.ProfileDefinition;
import com.quaterio.appfw.ui.viewerwidget.CheckboxTableViewerWidget;
import com.quaterio.appfw.ui.viewerwidget.TableViewerWidget;
import com.quaterio.license.LicenseManagerImpl;
import com.quaterio.license.auth.Activator;
import com.quaterio.license.auth.ui.Messages;
import com.quaterio.license.floatinglicense.FloatingLicenseService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.databinding.FeaturePath;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Wizard page listing the floating licenses available on the server.
 */
public class FloatingLicenseAvailableLicensesPage extends WizardPage {
    private static final Logger LOGGER = Logger
            .getLogger(FloatingLicenseAvailableLicensesPage.class.getName());
    private CheckboxTableViewerWidget masterViewer;
    private TableViewerWidget detailViewer;
    private ImageDescriptor reloadImage;

    /**
     * Create the wizard page.
     */
    protected FloatingLicenseAvailableLicensesPage() {
        super(Messages.get().FloatingLicenseAvailableLicensesPage_Title);
        // The page starts incomplete; whether Next is possible is decided by canFlipToNextPage.
        setPageComplete(false);

        // When the bundle context is set, the icon is resolved inside the plug-in bundle through
        // FileLocator; otherwise it is loaded as a resource relative to this class.
        if (Activator.bundleContext != null) {
            reloadImage = ImageDescriptor.createFromURL(FileLocator.find(Activator.getDefault()
                    .getBundle(), new Path("/icons/reload.png"), //$NON-NLS-1$
                    null));
        } else {
            reloadImage =
                    ImageDescriptor.createFromFile(FloatingLicenseAvailableLicensesPage.class,
                            "/icons/reload.png"); //$NON-NLS-1$
        }
    }

    /**
     * Create contents of the wizard.
     * 
     * @param parent
     */
    @Override
    public void createControl(final Composite parent) {
        Composite mainComposite = new Composite(parent, SWT.NONE);
        FillLayout layout = new FillLayout();
        mainComposite.setLayout(layout);
        mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createViewer(mainComposite);
        setControl(mainComposite);

        // Deferring the load lets createControl return first, so the page control is already set
        // when loadInput runs in the container.
        getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                loadInput();
            }
        });
    }

    public void loadInput() {
        try {
            // With fork=true the runnable executes on a worker thread, and with cancelable=false
            // the user cannot cancel it; the call blocks until the runnable finishes.
            getContainer().run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(final IProgressMonitor progressMonitor) {
                    // The task has two units, and the first is marked done before the server call.
                    progressMonitor.beginTask(Messages.get()
                            .FloatingLicenseAvailableLicensesPage_LoadingFloatingLicenses,
                            2);

                    progressMonitor.worked(1);

                    // This code runs on the worker thread, so no widget is touched directly here.
                    FloatingLicenseService floatingService = LicenseManagerImpl.INSTANCE
                            .getFloatingLicenseService();
                    try {
                        final EList<?> allAvailableNetworkLicenses =
                                floatingService.getAllAvailableNetworkLicenses();
                        // The list comes from a worker thread, so setting the input is posted to
                        // the UI thread; it also shows the viewers again after an earlier error.
                        getShell().getDisplay().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                setMessage(Messages.get().FloatingLicenseAvailableLicensesPage_Desc);
                                masterViewer.setVisible(true);
                                detailViewer.setVisible(true);
                                masterViewer.setInput(allAvailableNetworkLicenses);
                            }
                        });
                    } catch (IOException e) {
                        LOGGER.log(Level.FINER,
                                "Cannot contact server, IO exception: " + e.getMessage());
                        // showServerConnectionError posts its widget changes to the UI thread, so
                        // it can be called from this worker thread.
                        showServerConnectionError();
                    } catch (AbstractUserStateException e) {
                        LOGGER.log(Level.FINER, "User state error: " + e.getMessage());
                        showServerConnectionError();
                    }
                }
            });
        } catch (InvocationTargetException e) {
            // Failures of the runnable itself are shown as a connection error.
            e.printStackTrace();
            // An exception escaping the runnable surfaces here, wrapped in
            // InvocationTargetException.
            showServerConnectionError();
        } catch (InterruptedException e) {
            // An interrupted load shows no message, and the viewers keep their previous state.
            e.printStackTrace();
        }
    }

    /**
     * Create the Profile Viewers
     * 
     * @param mainComposite
     *            The parent composite
     */
    private void createViewer(final Composite mainComposite) {
        setTitle(Messages.get().FloatingLicenseAvailableLicensesPage_Title);
        setMessage(Messages.get().FloatingLicenseAvailableLicensesPage_Desc);

        SashForm sash = new SashForm(mainComposite, SWT.NONE);
        // The single column shows the name attribute of each ProfileDefinition row.
        masterViewer =
                new CheckboxTableViewerWidget(sash, SWT.NONE, "availableLicensesTable"); //$NON-NLS-1$
        masterViewer.createViewerColumn(
                Messages.get().FloatingLicenseAvailableLicensesPage_AvailableLicenses, false,
                LicenseManagerPackage.Literals.PROFILE_DEFINITION__NAME);
        masterViewer.setContentProvider(ArrayContentProvider.getInstance());

        // Add selection changed listener, to enable/disable OK button
        masterViewer.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                // Refreshing the buttons makes the wizard call canFlipToNextPage again, so Next
                // follows the current checked rows.
                getWizard().getContainer().updateButtons();

                ISelection selection = event.getSelection();
                // Empty selections, or selections of other object types, leave the detail table
                // unchanged.
                if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
                    Object firstElement = ((IStructuredSelection) selection).getFirstElement();
                    if (firstElement instanceof ProfileDefinition) {
                        detailViewer
                                .setInput(((ProfileDefinition) firstElement).getAuthorizedFeatures());
                    }
                }
            }
        });

        // Add checkbox listener that selects the checked element
        masterViewer.getTableViewer().addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(final CheckStateChangedEvent event) {
                // Only checking selects the row and so fires the selection listener above;
                // unchecking leaves the selection unchanged.
                if (event.getChecked()) {
                    ISelection selection = new StructuredSelection(event.getElement());
                    masterViewer.getViewer().setSelection(selection);
                }
            }
        });

        // Add reload ToolBar entry
        masterViewer.getToolBarManager().add(new Action(
                Messages.get().FloatingLicenseAvailableLicensesPage_Reload,
                reloadImage) {
            @Override
            public void run() {
                // Reload reruns the whole progress load. A successful reload makes viewers hidden
                // by an earlier error visible again.
                loadInput();
            }
        });
        // update(true) forces the toolbar to create the item for the action just added.
        masterViewer.getToolBarManager().update(true);

        detailViewer =
                new TableViewerWidget(sash, SWT.NONE, "includedLicensesTable"); //$NON-NLS-1$
        // Each detail row is a feature authorization. The columns show its feature's name, its
        // granted version and its authorization level's name, each read through an EMF feature
        // path.
        FeaturePath featurePath =
                FeaturePath.fromList(LicenseManagerPackage.Literals.FEATURE_AUTHORIZATION__FEATURE,
                        LicenseManagerPackage.Literals.FEATURE__NAME);
        detailViewer.createViewerColumn(
                Messages.get().FloatingLicenseAvailableLicensesPage_Feature, false, featurePath);
        FeaturePath versionPath = FeaturePath.fromList(
                LicenseManagerPackage.Literals.FEATURE_AUTHORIZATION__GRANTED_VERSION);
        detailViewer.createViewerColumn(
                Messages.get().FloatingLicenseAvailableLicensesPage_Version, false, versionPath);
        FeaturePath authLevelPath =
                FeaturePath.fromList(
                        LicenseManagerPackage.Literals.FEATURE_AUTHORIZATION__AUTHORIZATION_LEVEL,
                        LicenseManagerPackage.Literals.AUTHORIZATION_LEVEL__NAME);
        detailViewer.createViewerColumn(
                Messages.get().FloatingLicenseAvailableLicensesPage_AuthorizationLevel, false,
                authLevelPath);
        detailViewer.setContentProvider(ArrayContentProvider.getInstance());
        // Weights of 7 and 10 give the master table 7/17 of the sash width (about 41%) and the
        // detail table the remaining 10/17.
        sash.setWeights(new int[] { 7, 10 });
    }

    private void showServerConnectionError() {
        // Display.getDefault() is used because this method is called both from the worker thread
        // and from the UI thread.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                setMessage(Messages.get().FloatingLicenseAvailableLicensesPage_ConnectionError);
                // Hiding both viewers also disables Next, because canFlipToNextPage requires a
                // visible master table; a later successful load shows them again.
                masterViewer.setVisible(false);
                detailViewer.setVisible(false);
            }
        });
    }

    @Override
    public boolean canFlipToNextPage() {
        // Next is possible only when the table is visible and enabled and at least one row is
        // checked; after a connection error it stays disabled.
        if (masterViewer.isVisible() && masterViewer.isEnabled()
                && masterViewer.getTableViewer().getCheckedElements().length > 0) {
            return true;
        }

        return false;
    }
    
    public List<ProfileDefinition> getSelectedProfileDefinitions() {
        // The list follows the order of the checked elements, and anything that is not a
        // ProfileDefinition is skipped; with nothing checked it is empty.
        List<ProfileDefinition> profileDefinitions = new LinkedList<ProfileDefinition>();
        
        for (Object element : masterViewer.getTableViewer().getCheckedElements()) {
            if (element instanceof ProfileDefinition) {
                profileDefinitions.add((ProfileDefinition) element);
            }
        }
        
        return profileDefinitions;
    }

}
