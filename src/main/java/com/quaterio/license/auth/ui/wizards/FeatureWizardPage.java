/*
 * Wizard page that lists the application's licensable units as Feature objects in a disabled,
 * read-only table. getFeatures builds the list once from the LicensableUnitProvider service and
 * caches it in featureList, and createControl uses it as the table input. The page needs no input
 * and always reports itself complete.
 */
package com.quaterio.license.auth.ui.wizards;

import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.LicenseManagerFactory;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.auth.ui.Messages;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseableunit.LicensableUnitProvider;

import java.util.Collections;
import java.util.Set;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Wizard page to display the licensable Features of the application based on information from the
 * {@link LicensableUnitProvider}.
 */
public class FeatureWizardPage extends WizardPage implements IWizardPage {
    /**
     * Viewer widget to display the available licensable Features, acting as a notice only
     */
    private TableViewer featureViewer;

    /** The list of all Features */
    private EList<Feature> featureList = null;

    /**
     * Create the page
     *
     * @param pageName
     *            The name of the page
     */
    protected FeatureWizardPage(final String pageName) {
        super(pageName);
        setTitle(pageName);
        setMessage(Messages.get().FeatureWizardPage_Message);
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // There are two columns: the caption on the left and the table on the right.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 10;
        composite.setLayout(gridLayout);

        Label featureLabel = new Label(composite, SWT.NONE);
        GridData gridData = new GridData();
        // Top alignment keeps the caption level with the first table row.
        gridData.verticalAlignment = SWT.TOP;
        featureLabel.setLayoutData(gridData);
        featureLabel.setText(Messages.get().FeatureWizardPage_Features);

        featureViewer = new TableViewer(composite, SWT.BORDER);
        featureViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        featureViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                // The cast holds because the input is the list from getFeatures, which contains
                // only Feature objects.
                Feature feature = (Feature) element;
                return feature.getName();
            }
        });
        featureViewer.setContentProvider(new ArrayContentProvider());
        featureViewer.setInput(getFeatures());
        // Disabling the table prevents selection, so the list is informational only.
        featureViewer.getTable().setEnabled(false);

        setControl(composite);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageComplete() {
        // Always complete, so the wizard can move on without any choice on this page.
        return true;
    }

    /**
     * Returns the application Features as defined by the {@link LicensableUnitProvider}
     *
     * @return List of available feature
     */
    public EList<Feature> getFeatures() {
        // The list is built only on the first call; later calls return the same cached list even
        // if the provider's units change.
        if (featureList == null) {
            featureList = new BasicEList<Feature>(2);
            LicensableUnitProvider licensableUnitProvider =
                    LicenseManager.INSTANCE.getService(LicensableUnitProvider.class);
            Set<ILicensableUnit> allLicensableUnits = null;
            if (licensableUnitProvider != null) {
                allLicensableUnits = licensableUnitProvider.getLicensableUnits();
            } else {
                // Without a provider, the empty set leaves the feature list empty.
                allLicensableUnits = Collections.emptySet();
            }
            featureList = new BasicEList<Feature>();
            for (ILicensableUnit unit : allLicensableUnits) {
                // Each unit maps to one Feature: a unit with id A and version V yields id A, name
                // A and available versions [V].
                Feature feature = LicenseManagerFactory.eINSTANCE.createFeature();
                feature.setId(unit.getId());
                feature.setName(unit.getId());
                feature.getAvailableVersions().add(unit.getVersion());
                featureList.add(feature);
            }
        }
        return featureList;
    }
}
