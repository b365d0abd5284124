/*
 * Displays the licenses of one profile as a table on a tab page and marks the ones that fail
 * validation. fillDetails orders the profile's licenses depth first along the feature containment
 * tree and hands them to the viewer that createUi builds. When a hardware id service is present,
 * only licenses for this machine's id are listed. evaluateValidity asks the local license service
 * to check each license against its matching licensable unit. It records failures in three sets
 * that the column label providers read to paint cells red, and picks the valid or invalid tab
 * image. isEmptyProfile lets the tab folder skip profiles that have no license for this machine.
 */
package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.Profile;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.exception.ExpirationException;
import com.quaterio.license.exception.HardwareIdException;
import com.quaterio.license.exception.NoMatchingFeatureException;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.exception.VersionMismatchException;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseservice.LocalLicenseService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The Class ProfileDetailsPage shows the licenses of a profile in a table.
 */
public class ProfileDetailsPage extends AbstractDetailsPage {

    /**
     * Receives the severe messages from evaluateValidity when the local license service is missing
     * or a platform setup check fails.
     */
    private static final Logger LOGGER = Logger.getLogger(ProfileDetailsPage.class.getName());

    /** The profile. */
    private Profile profile;

    /** The table. */
    private Table table;

    /** The profile table viewer. */
    private TableViewer profileTableViewer = null;

    /** The Constant IMAGE_CHANGED. */
    public static final int IMAGE_CHANGED = 123456;

    /** The date format. */
    private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /** The licensable units. */
    private Collection<ILicensableUnit> licensableUnits;

    /** The invalid version licenses. */
    private Set<License> invalidVersionLicenses = new HashSet<License>();

    /** The invalid expiration licenses. */
    private Set<License> invalidExpirationLicenses = new HashSet<License>();

    /** The invalid licenses. */
    private Set<License> invalidLicenses = new HashSet<License>();

    /**
     * Instantiates a new profile details page.
     *
     * @param tabFolder       the tab folder
     * @param profile the profile
     * @param licensableUnits the licensable units
     * @param style           the style
     */
    public ProfileDetailsPage(CTabFolder tabFolder, Profile profile, Collection<ILicensableUnit> licensableUnits,
            int style) {
        super(tabFolder, style);
        this.profile = profile;
        this.licensableUnits = licensableUnits;
        // The profile and units are assigned before createPage() runs, so any overridden hook it
        // reaches can read them; the date format and the license sets are field initializers,
        // already set once super returns.
        createPage();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quaterio.license.auth.ui.AbstractDetailsPage#fillDetails()
     */
    @Override
    protected void fillDetails() {
        setTitle(profile.getProfileDefinition().getName());
        // ArrayContentProvider turns the list passed to setInput below into one table row per
        // license.
        profileTableViewer.setContentProvider(ArrayContentProvider.getInstance());

        // find the root container
        EObject rootContainer = null;
        if (profile.getContainedLicenses().size() > 0) {
            // The first license's feature is the starting point of the walk; with no licenses
            // rootContainer stays null and the ordered list stays empty.
            rootContainer = profile.getContainedLicenses().get(0).getFeatureAuthorization().getFeature();
            // Walks up while the current object is a Feature with a container, stopping at the
            // first non-Feature ancestor or at the topmost object. For C inside B inside A inside
            // a non-Feature model M, the walk goes C, B, A, M and ends at M, whose direct children
            // are the top-level features.
            while (rootContainer.eContainer() != null && rootContainer instanceof Feature) {
                rootContainer = rootContainer.eContainer();
            }
        }

        // Null here means no filtering: getOrderedLicenseList compares hardware ids only when this
        // is non-null, so without the service every license is listed.
        String hardwareId = null;
        HardwareIdService hardwareIdService = LicenseManager.INSTANCE.getService(HardwareIdService.class);
        if (hardwareIdService != null) {
            int hardwareKey = hardwareIdService.getHardwareId();
            // The int key is compared as its decimal string, so a key of 42 matches a license
            // whose hardware id is "42".
            hardwareId = hardwareKey + "";
        }
        List<License> orderedList = new ArrayList<License>();
        getOrderedLicenseList(profile.getContainedLicenses(), rootContainer, orderedList, hardwareId);
        profileTableViewer.setInput(orderedList);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quaterio.license.auth.ui.AbstractDetailsPage#createUi()
     */
    @Override
    protected void createUi() {
        // TableColumnLayout sizes the columns from the ColumnPixelData given to each, and it has
        // to be the layout of the composite that directly holds the table, which is this page.
        TableColumnLayout profileTableColumnLayout = new TableColumnLayout();
        setLayout(profileTableColumnLayout);

        profileTableViewer = new TableViewer(this, SWT.BORDER);
        table = profileTableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        TableViewerColumn featureNameViewerColumn = new TableViewerColumn(profileTableViewer, SWT.NONE);
        TableColumn featureNameColumn = featureNameViewerColumn.getColumn();
        // A 100 pixel column that the user can resize, with the width counting the column trim;
        // the other columns follow the same pattern with their own widths.
        profileTableColumnLayout.setColumnData(featureNameColumn, new ColumnPixelData(100, true, true));
        featureNameColumn.setText(Messages.get().LicenseDialog_FeatureName);
        featureNameViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                if (element instanceof License) {
                    int level = 0;

                    // compute the level of each feature in the tree
                    EObject root = ((License) element).getFeatureAuthorization().getFeature();
                    // Counts every containment step up to the topmost object, including a
                    // non-Feature model root, so even top-level features get a level of at least
                    // one.
                    while (root.eContainer() != null) {
                        root = root.eContainer();
                        level++;
                    }

                    String text = "";
                    // Two spaces per level: a feature two containers below the topmost object is
                    // shown with four leading spaces, which renders the ordered list as an
                    // indented tree.
                    for (; level > 0; level--) {
                        text += "  ";
                    }

                    text += ((License) element).getFeatureAuthorization().getFeature().getName();
                    return text;
                }
                return "";
            }

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.jface.viewers.CellLabelProvider#
             * getForeground(java.lang.Object)
             */
            @Override
            public Color getForeground(Object element) {
                // evaluateValidity adds every failed license to invalidLicenses, so the name turns
                // red for any failure kind, while the version and expiration columns turn red only
                // for their own kind.
                if (invalidLicenses.contains(element)) {
                    return getDisplay().getSystemColor(SWT.COLOR_RED);
                }
                return super.getForeground(element);
            }
        });

        TableViewerColumn versionViewerColumn = new TableViewerColumn(profileTableViewer, SWT.NONE);
        TableColumn versionColumn = versionViewerColumn.getColumn();
        profileTableColumnLayout.setColumnData(versionColumn, new ColumnPixelData(60, true, true));
        versionColumn.setText(Messages.get().LicenseDialog_FeatureVersion);
        versionViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                if (element instanceof License) {
                    String version = "";
                    // A license without a granted version is shown with the disabled text instead
                    // of a version, and its level, expiration and maintenance cells are left
                    // blank.
                    if (isLicenseDisabled((License) element)) {
                        version = Messages.get().LicenseDialog_FeatureDisabled;
                    } else {
                        version = ((License) element).getFeatureAuthorization().getGrantedVersion();
                    }
                    return version;
                }
                return "";
            }

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.jface.viewers.CellLabelProvider#
             * getForeground(java.lang.Object)
             */
            @Override
            public Color getForeground(Object element) {
                // Filled only when the license service reports a version mismatch for this
                // license.
                if (invalidVersionLicenses.contains(element)) {
                    return getDisplay().getSystemColor(SWT.COLOR_RED);
                }
                return super.getForeground(element);
            }
        });

        TableViewerColumn levelViewerColumn = new TableViewerColumn(profileTableViewer, SWT.NONE);
        TableColumn levelColumn = levelViewerColumn.getColumn();
        profileTableColumnLayout.setColumnData(levelColumn, new ColumnPixelData(90, true, true));
        levelColumn.setText(Messages.get().LicenseDialog_AuthorizationLevel);
        levelViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                // Disabled licenses leave this cell empty; otherwise the name of the granted
                // authorization level is shown.
                if ((element instanceof License) && !isLicenseDisabled((License) element)) {
                    return ((License) element).getFeatureAuthorization().getAuthorizationLevel().getName();
                }
                return "";
            }
        });

        TableViewerColumn expirationViewerColumn = new TableViewerColumn(profileTableViewer, SWT.NONE);
        TableColumn expirationColumn = expirationViewerColumn.getColumn();
        profileTableColumnLayout.setColumnData(expirationColumn, new ColumnPixelData(110, true, true));
        expirationColumn.setText(Messages.get().LicenseDialog_ExpirationDate);
        expirationViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                if ((element instanceof License) && !isLicenseDisabled((License) element)) {
                    // Short date and time style in the default locale, shared with the maintenance
                    // column.
                    return dateFormat.format(((License) element).getExpiration());
                }
                return "";
            }

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.jface.viewers.CellLabelProvider#
             * getForeground(java.lang.Object)
             */
            @Override
            public Color getForeground(Object element) {
                // Filled only when the license service reports an expiration failure for this
                // license.
                if (invalidExpirationLicenses.contains(element)) {
                    return getDisplay().getSystemColor(SWT.COLOR_RED);
                }
                return super.getForeground(element);
            }
        });

        TableViewerColumn maintenanceViewerColumn = new TableViewerColumn(profileTableViewer, SWT.NONE);
        TableColumn maintenanceColumn = maintenanceViewerColumn.getColumn();
        profileTableColumnLayout.setColumnData(maintenanceColumn, new ColumnPixelData(110, true, true));
        maintenanceColumn.setText(Messages.get().LicenseDialog_MaintenanceDate);
        maintenanceViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                // Blank for disabled licenses, like the level and expiration columns.
                if ((element instanceof License) && !isLicenseDisabled((License) element)) {
                    return dateFormat.format(((License) element).getMaintenance());
                }
                return "";
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.quaterio.license.auth.ui.AbstractDetailsPage#evaluateValidity()
     */
    @Override
    protected void evaluateValidity() {
        // Cleared first so a repeated evaluation does not keep failures from an earlier run.
        invalidExpirationLicenses.clear();
        invalidVersionLicenses.clear();
        invalidLicenses.clear();

        // Stays true unless a license of a nested feature fails; failures of licenses whose
        // feature has no container only colour their rows.
        boolean isRootValid = true;

        // Starts as "" rather than null as in fillDetails, so the hardwareId != null check below
        // always holds and every license is compared against this value.
        String hardwareId = "";
        HardwareIdService hardwareIdService = LicenseManager.INSTANCE.getService(HardwareIdService.class);
        if (hardwareIdService != null) {
            int hardwareKey = hardwareIdService.getHardwareId();
            hardwareId = hardwareKey + "";
        }
        for (License license : profile.getContainedLicenses()) {
            if (hardwareId != null) {
                if (!license.getHardwareid().equals(hardwareId)) {
                    continue;
                }
            }
            ILicensableUnit licensableUnit = null;
            FeatureAuthorization featureAuthorization = license.getFeatureAuthorization();
            if (featureAuthorization != null) {
                // The first unit whose id equals the feature id wins; a license with no matching
                // unit is never checked and so never lands in the invalid sets.
                for (ILicensableUnit lizUnit : licensableUnits) {
                    if (featureAuthorization.getFeature().getId().equals(lizUnit.getId())) {
                        licensableUnit = lizUnit;
                        break;
                    }
                }
            }
            // Only licenses of nested features, those with a container, can make the tab image
            // invalid.
            boolean isNestedFeature = false;
            EObject root = license.getFeatureAuthorization().getFeature();
            // Any container counts, so a feature directly under a non-Feature model root is also
            // treated as nested here.
            if (root.eContainer() != null) {
                isNestedFeature = true;
            }
            if (license != null && licensableUnit != null) {
                boolean isLicenseValid = true;
                try {
                    try {
                        LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
                        if (localLicenseService != null) {
                            // Called only for its exceptions: it gets just this license, and a
                            // normal return leaves the license valid.
                            localLicenseService.findLicenses(licensableUnit, Collections.singleton(license));
                        } else {
                            LOGGER.severe("Local license service not found");
                            // Runs inside the loop, so the dialog opens once for each license that
                            // has a matching unit.
                            MessageDialog.openError(getShell(), Messages.get().LoginDialog_InvalidSetup,
                                    Messages.get().LoginDialog_InvalidSetup);
                        }
                    } catch (VersionMismatchException e) {
                        // A version mismatch marks the license in the name column and the version
                        // column.
                        invalidLicenses.add(license);
                        invalidVersionLicenses.add(license);
                        isLicenseValid = false;
                    } catch (NoMatchingFeatureException e) {
                        // No matching feature or a hardware id failure only marks the name column.
                        invalidLicenses.add(license);
                        isLicenseValid = false;
                    } catch (HardwareIdException e) {
                        invalidLicenses.add(license);
                        isLicenseValid = false;
                    } catch (ExpirationException e) {
                        // An expiration failure marks the name column and the expiration column.
                        invalidLicenses.add(license);
                        invalidExpirationLicenses.add(license);
                        isLicenseValid = false;
                    }
                } catch (PlatformSetupException e) {
                    // A platform setup failure is only logged; isLicenseValid stays true, so the
                    // license is neither painted red nor counted against the tab image.
                    LOGGER.log(Level.SEVERE, "License visualization failed due to:", e);
                }
                if (isNestedFeature && !isLicenseValid) {
                    isRootValid = false;
                }
            }
        }
        // validImage and invalidImage come from the base page; one failing nested license is
        // enough to switch the tab to the invalid image.
        setImage(isRootValid ? validImage : invalidImage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.quaterio.license.auth.ui.AbstractDetailsPage#isProductLicense()
     */
    @Override
    public boolean isProductLicense() {
        // Profile pages never count as product licenses; the tab folder adds them at the end with
        // addInFront false.
        return false;
    }

    /**
     * Checks if is empty profile.
     *
     * @return true, if is empty profile
     */
    public boolean isEmptyProfile() {
        // As in evaluateValidity, the id starts as "", so without the service every license is
        // compared against that value.
        String hardwareId = "";
        HardwareIdService hardwareIdService = LicenseManager.INSTANCE.getService(HardwareIdService.class);
        if (hardwareIdService != null) {
            int hardwareKey = hardwareIdService.getHardwareId();
            hardwareId = hardwareKey + "";
        }
        for (License license : profile.getContainedLicenses()) {
            if (hardwareId != null) {
                if (!license.getHardwareid().equals(hardwareId)) {
                    continue;
                }
            }
            // Returns at the first license for this machine, so a profile whose licenses all carry
            // other hardware ids counts as empty and the tab folder does not add its page.
            return false;
        }
        return true;
    }

    /**
     * Fills the ordered license list, each license followed by the licenses of its child features.
     *
     * @param licenses list of licences to order
     * @param rootFeature the root feature
     * @param orderedList the list the ordered licenses are added to
     * @param hardwareId the hardwareId
     */
    private void getOrderedLicenseList(List<License> licenses, EObject rootFeature, List<License> orderedList,
            String hardwareId) {
        // Iterates the profile's contained licenses, which is the list fillDetails passes in. Each
        // call rescans the whole list for direct children of rootFeature, which gives a pre-order:
        // for top-level A with child B, B with child C, and top-level D, the result is A, B, C, D.
        for (License license : profile.getContainedLicenses()) {
            if (hardwareId != null) {
                if (!license.getHardwareid().equals(hardwareId)) {
                    continue;
                }
            }
            Feature licenseFeature = license.getFeatureAuthorization().getFeature();
            // add in ordered list if feature's container is the same as
            // root feature
            if (licenseFeature.eContainer() == rootFeature) {
                orderedList.add(license);

                // find and add the child licenses of feature.
                getOrderedLicenseList(licenses, licenseFeature, orderedList, hardwareId);
            }
        }
    }

    /**
     * Checks if is license disabled.
     *
     * @param license the license
     * @return true, if is license disabled
     */
    private boolean isLicenseDisabled(final License license) {
        String licenseVersion = license.getFeatureAuthorization().getGrantedVersion();
        // A null or empty granted version is what makes a license disabled for the version, level,
        // expiration and maintenance columns.
        if (licenseVersion == null || licenseVersion.isEmpty()) {
            return true;
        }
        return false;
    }
}
