package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.License;
import com.in2soft.licensemanager.v002.Profile;
import com.quaterio.license.licenseableunit.ILicensableUnit;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The Class ProfileLicenseDetailsTabFolder represents details of a profile as tabs.
 */
public class ProfileLicenseDetailsTabFolder extends ProfileLicenseDetailsComposite{

	private CTabFolder folder;
	
	/**
	 * Instantiates a new profile license details tab folder.
	 * 
	 * @param parent
	 *            the parent
	 * @param style
     *            the style
	 */
	public ProfileLicenseDetailsTabFolder(Composite parent,int style) {
		super(parent,style);
		setLayout(new FillLayout());
		folder = new CTabFolder(this, SWT.TOP | SWT.BORDER);
		folder.setUnselectedCloseVisible(false);
		folder.setLayout(new FillLayout());
	}
    
    /**
     * Adds the tab page.
     *
     * @param page the page
     */
    public void addTabPage(LicenseDetailsPage page) {
    	addTabPage(page, false);
    }
    
    /**
     * Adds the tab page.
     *
     * @param page the page
     * @param addInFront the add in front
     * @return the c tab item
     */
	public CTabItem addTabPage(LicenseDetailsPage page, boolean addInFront) {
    	// With addInFront the tab goes to index 0, otherwise it is appended after the existing
    	// tabs.
    	final CTabItem item = new CTabItem(folder, SWT.NONE, addInFront ? 0 : folder.getItemCount());
    	item.setText(page.getTitle());
    	item.setControl(page);
    	item.setImage(page.getImage());
    	// Keeps the tab icon in step with the page after it revalidates and sends IMAGE_CHANGED.
    	page.addListener(ProfileDetailsPage.IMAGE_CHANGED, new Listener() {
				
				public void handleEvent(Event event) {
					item.setImage(page.getImage());
				}
			});
    	// The first tab is always selected after each insertion, not the one just added.
    	folder.setSelection(0);
    	return item;
	}
	
    /**
     * Adds the tab page.
     *
     * @param page the page
     * @param addInFront the add in front
     * @return the c tab item
     */
	public CTabItem addTabPage(ProfileDetailsPage page, boolean addInFront) {
    	final CTabItem item = new CTabItem(folder, SWT.NONE, addInFront ? 0 : folder.getItemCount());
    	item.setText(page.getTitle());
    	item.setControl(page);
    	item.setImage(page.getImage());
    	page.addListener(ProfileDetailsPage.IMAGE_CHANGED, new Listener() {
				
				public void handleEvent(Event event) {
					item.setImage(page.getImage());
				}
			});
    	folder.setSelection(0);
    	return item;
	}
    
    /**
     * Gets the tab folder.
     *
     * @return the tab folder
     */
    public Composite getTabFolder() {
    	return folder;
    }

    /* (non-Javadoc)
     * @see com.quaterio.license.auth.ui.ProfileLicenseDetailsComposite#clear()
     */
    @Override
    public void clear() {
    	for (CTabItem tab : folder.getItems()) {
    		// Disposing a tab item does not dispose the page control it showed.
    		tab.dispose();
    	}
    }
    
    /* (non-Javadoc)
     * @see com.quaterio.license.auth.ui.ProfileLicenseDetailsComposite#showLicenseDetails(java.util.Collection, java.util.Collection)
     */
    @Override
    public void showLicenseDetails(Collection<License> licenses, Collection<ILicensableUnit> licensableUnits) {
		clear();
		// Starts with every unit and removes those some license covers; the units left over get
		// their own tab with no license.
		Set<ILicensableUnit> unlicensedUnits = new HashSet<>(licensableUnits);
		for (final License license : licenses) {
		    boolean luFound = false;
		    for (ILicensableUnit lizUnit : licensableUnits) {
                FeatureAuthorization featureAuthorization = license.getFeatureAuthorization();
                if (featureAuthorization != null && 
                    featureAuthorization.getFeature().getId().equals(lizUnit.getId())) {
                    unlicensedUnits.remove(lizUnit);
                    final LicenseDetailsPage licenseDetailsPage = new LicenseDetailsPage(folder, license, lizUnit, SWT.NONE);
                    // Product licenses go to the front, so the last product license added comes
                    // first.
                    addTabPage(licenseDetailsPage, licenseDetailsPage.isProductLicense());
                    luFound = true;
                    break;
                }
            }
		    // A license whose feature matches no licensable unit still gets a tab, with no unit
		    // attached.
		    if (!luFound) {//If there is no lizUnit for a given license 
		        final LicenseDetailsPage licenseDetailsPage = new LicenseDetailsPage(folder, license, null, SWT.NONE);
                addTabPage(licenseDetailsPage, licenseDetailsPage.isProductLicense());
		    }
        }
		
		for (ILicensableUnit unlicensedRootFeature : unlicensedUnits) {
		    final LicenseDetailsPage licenseDetailsPage = new LicenseDetailsPage(folder, null, unlicensedRootFeature, SWT.NONE);
		    addTabPage(licenseDetailsPage, licenseDetailsPage.isProductLicense());
        }
	}

    /* (non-Javadoc)
     * @see com.quaterio.license.auth.ui.ProfileLicenseDetailsComposite#showProfileDetails(java.util.Collection, java.util.Collection, java.util.Collection)
     */
	@Override
	public void showProfileDetails(Collection<Profile> profiles,
			final Collection<License> licenses, Collection<ILicensableUnit> licensableUnits) {
		clear();
		// Only tells apart units with and without a license; licensed units appear through the
		// profile pages, not as tabs of their own.
		Set<ILicensableUnit> unlicensedUnits = new HashSet<>(licensableUnits);
		for (License license : licenses) {
		    for (ILicensableUnit lizUnit : licensableUnits) {
		        FeatureAuthorization featureAuthorization = license.getFeatureAuthorization();
                if (featureAuthorization != null && 
                    featureAuthorization.getFeature().getId().equals(lizUnit.getId())) {
                    unlicensedUnits.remove(lizUnit);
                    break;
                }
            }
        }
		
		for (Profile profile : profiles) {
			// The page is created before the emptiness check, so an empty profile's page is still
			// built as a child of the folder even though it gets no tab.
			ProfileDetailsPage profileDetailsPage = new ProfileDetailsPage(folder, profile, licensableUnits, SWT.NONE);
			if (!profileDetailsPage.isEmptyProfile()) {
				addTabPage(profileDetailsPage, false);
			}
		}
        
        for (ILicensableUnit unlicensedRootFeature : unlicensedUnits) {
            final LicenseDetailsPage licenseDetailsPage = new LicenseDetailsPage(folder, null, unlicensedRootFeature, SWT.NONE);
            addTabPage(licenseDetailsPage, licenseDetailsPage.isProductLicense());
        }
	}
    
	/**
	 * Compute the size required by this composite. Width is ignored. 
	 * @see
	 * org.eclipse.swt.widgets.Control#computeSize(int, int)
	 */
	@Override
	public Point computeSize(int wHint, int hHint) {
		// The width is forced to 0 so this composite never asks its parent for more width than it
		// is given.
		Point size = super.computeSize(wHint, hHint);
		size.x = 0;
		return size;
	}

	/**
	 * Compute the size required by this composite. Width is ignored. 
	 * @see
	 * org.eclipse.swt.widgets.Control#computeSize(int, int,
	 * boolean)
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		size.x = 0;	
		return size;
	}

}
