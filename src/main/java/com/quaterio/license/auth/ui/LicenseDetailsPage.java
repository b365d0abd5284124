/*
 * Shows one license as a tab page: its feature name, authorization level, granted version,
 * expiration date and maintenance date. When no license is given, it shows the id and version of
 * the licensable unit instead. The constructor stores both inputs before calling createPage, so
 * every hook that createPage runs sees them. fillDetails copies the license's own values into the
 * labels. evaluateValidity asks the local license service to check the license against the unit,
 * then rewrites labels and colours and picks the valid or invalid image according to the outcome.
 * An info icon's tooltip lists the licensed feature under its containing features as an indented
 * tree.
 */
package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.v002.AuthorizationLevel;
import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.License;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.exception.ExpirationException;
import com.quaterio.license.exception.HardwareIdException;
import com.quaterio.license.exception.NoMatchingFeatureException;
import com.quaterio.license.exception.PlatformSetupException;
import com.quaterio.license.exception.VersionMismatchException;
import com.quaterio.license.licenseableunit.ILicensableUnit;
import com.quaterio.license.licenseservice.LocalLicenseService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolTip;

public class LicenseDetailsPage extends AbstractDetailsPage
{
   private static final Logger LOGGER = Logger.getLogger(LicenseDetailsPage.class.getName());

   public static final int IMAGE_CHANGED = 123456;

   private License license;

   private Label featureLabel;

   private Label versionLabel;

   private Label expirationDateLabel;

   private Label authorizationLevelLabel;

   /**
    * Short date and short time in the default locale; this one formatter produces every date text
    * on the page.
    */
   private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

   private Label maintenanceDateLabel;

   private ILicensableUnit licensableUnit;

   /**
    * This initializer runs after the super constructor has built the composite, so getShell() has
    * a shell to use. It also runs before the constructor body, so the tooltip already exists when
    * createPage is called.
    */
   final ToolTip featureTreeToolTip = new ToolTip(getShell(), SWT.NONE);

   public LicenseDetailsPage(CTabFolder tabFolder, License license, ILicensableUnit licensableUnit, int flag)
   {
      super(tabFolder, flag);
      this.license = license;
      this.licensableUnit = licensableUnit;
      createPage();
   }

   @Override
   protected void fillDetails()
   {
      // With a license, each label is written only when its value is non-null and non-empty; any
      // other label keeps its earlier text.
      if (license != null)
      {
         FeatureAuthorization featureAuthorization = license.getFeatureAuthorization();
         if (featureAuthorization != null)
         {
            Feature feature = featureAuthorization.getFeature();
            if (feature != null)
            {
               String name = feature.getName();
               if (name != null && !name.isEmpty())
               {
                  featureLabel.setText(name);
                  // The page title follows the feature name, so a license without a named feature
                  // keeps whatever title it had before.
                  setTitle(name);
               }
            }
            AuthorizationLevel authorizationLevel = featureAuthorization.getAuthorizationLevel();
            if (authorizationLevel != null)
            {
               String name = authorizationLevel.getName();
               if (name != null && !name.isEmpty())
                  authorizationLevelLabel.setText(name);
            }
            String grantedVersion = featureAuthorization.getGrantedVersion();
            if (grantedVersion != null && !grantedVersion.isEmpty())
               versionLabel.setText(grantedVersion);
         }
         expirationDateLabel.setText(getExpirationDate(license));
         Date maintenanceDate = license.getMaintenance();
         if (maintenanceDate != null)
         {
            String dateString = dateFormat.format(maintenanceDate);
            if (dateString != null && !dateString.isEmpty())
               maintenanceDateLabel.setText(dateString);
         }
      }
      // So the license does not exist. Display info on the licensableUnit
      else
      {
         // With no license, the page describes licensableUnit instead, so this branch needs a
         // non-null unit.
         setTitle(Messages.get().LicenseDetailsPage_UnlicensedFeature);
         featureLabel.setText(licensableUnit.getId());
         authorizationLevelLabel.setText("");
         versionLabel.setText(licensableUnit.getVersion());
         expirationDateLabel.setText("");
         maintenanceDateLabel.setText("");
      }
   }

   /**
    * Takes the earlier of the fixed and floating expiration dates of the page's own license field,
    * whatever license is passed in. For example, if the floating date is a week before the fixed
    * date, the floating one is shown. Returns "" when no date is available.
    */
   protected String getExpirationDate(License license)
   {
      Date expirationDate = this.license.getExpiration();
      Date floatExpirationDate = this.license.getExpirationFloat();
      if (floatExpirationDate != null && floatExpirationDate.before(expirationDate))
         expirationDate = floatExpirationDate;
      if (expirationDate != null)
      {
         String dateString = dateFormat.format(expirationDate);
         if (dateString != null && !dateString.isEmpty())
            return dateString;
      }
      return "";
   }

   @Override
   protected void evaluateValidity()
   {
      // The service check runs only when both a license and a unit are present; otherwise the else
      // branch sets the image from whether a license exists.
      if (license != null && licensableUnit != null)
         try
         {
            Set<License> licenses = null;
            // Each check failure is stored instead of being handled inside its catch. The labels
            // are then updated in one place after the try. At most one of these is set per call,
            // because only one catch can run.
            VersionMismatchException versionMismatchException = null;
            NoMatchingFeatureException noMatchingFeatureException = null;
            HardwareIdException incorrectHardwareIdException = null;
            ExpirationException expirationException = null;
            try
            {
               LocalLicenseService localLicenseService = LicenseManager.INSTANCE.getLocalLicenseService();
               if (localLicenseService != null)
               {
                  licenses = localLicenseService.findLicenses(licensableUnit, Collections.singleton(license));
                  // Reached only when findLicenses returns normally; a thrown check exception
                  // skips this, and a later branch sets the invalid image.
                  setImage(validImage);
               }
               else
               {
                  LOGGER.severe("Local license service not found");
                  // With no service, no image is set and the labels keep the values from
                  // fillDetails.
                  MessageDialog.openError(getShell(), Messages.get().LoginDialog_InvalidSetup,
                     Messages.get().LoginDialog_InvalidSetup);
               }
            }
            catch (VersionMismatchException e)
            {
               versionMismatchException = e;
            }
            catch (NoMatchingFeatureException e)
            {
               noMatchingFeatureException = e;
            }
            catch (HardwareIdException e)
            {
               incorrectHardwareIdException = e;
            }
            catch (ExpirationException e)
            {
               expirationException = e;
            }
            // On success, the labels are refreshed from the first license the service returned and
            // drawn in black, in case an earlier failed check had turned them red.
            if (licenses != null && !licenses.isEmpty())
            {
               // This local shadows the field; only its authorization feeds the feature and
               // version labels.
               License license = licenses.iterator().next();
               if (license != null)
               {
                  FeatureAuthorization featureAuthorization = license.getFeatureAuthorization();
                  if (featureAuthorization != null)
                  {
                     featureLabel.setText(featureAuthorization.getFeature().getName());
                     featureLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
                     versionLabel.setText(featureAuthorization.getGrantedVersion());
                     versionLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
                     expirationDateLabel.setText(getExpirationDate(license));
                     expirationDateLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
                  }
               }
            }
            // A hardware id mismatch keeps the normal black labels with the exception's feature,
            // version and expiration date; only the image marks the license as invalid.
            if (incorrectHardwareIdException != null)
            {
               featureLabel.setText(incorrectHardwareIdException.featureAuthorization.getFeature().getName());
               featureLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
               versionLabel.setText(incorrectHardwareIdException.featureAuthorization.getGrantedVersion());
               versionLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
               expirationDateLabel.setText(dateFormat.format(incorrectHardwareIdException.expirationDate));
               expirationDateLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
               setImage(invalidImage);
            }
            if (expirationException != null)
            {
               featureLabel.setText(expirationException.featureAuthorization.getFeature().getName());
               featureLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
               versionLabel.setText(expirationException.featureAuthorization.getGrantedVersion());
               versionLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
               // Shows the expiration date, then " < ", then the current date and time, in red, so
               // the user sees that the date has passed.
               expirationDateLabel.setText(getExpirationDate(license) + " < " + dateFormat.format(new Date()));
               expirationDateLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
               setImage(invalidImage);
            }
            if (versionMismatchException != null)
            {
               featureLabel.setText(versionMismatchException.featureAuthorization.getFeature().getName());
               featureLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
               // Shown as requested version, then " > ", then granted version, in red. For
               // example, requesting 3.0 under a 2.5 grant reads "3.0 > 2.5".
               versionLabel.setText(versionMismatchException.requestedVersion.getOriginal() + " > "
                  + versionMismatchException.grantedVersion.getOriginal());
               versionLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
               setImage(invalidImage);
            }
            if (noMatchingFeatureException != null)
            {
               // Nothing has been found, so display the default status for
               // invalid
               featureLabel.setText("Invalid");
               featureLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
               setImage(invalidImage);
            }
         }
         catch (PlatformSetupException e)
         {
            // A PlatformSetupException escapes the inner try because it has no catch there; it is
            // only logged, and the labels and image stay as they were.
            LOGGER.log(Level.SEVERE, "License visualization failed due to:", e);
         }
      else
      {
         if (license == null)
            setImage(invalidImage);
         else
            setImage(validImage);
      }
   }

   @Override
   protected void createUi()
   {
      // Lays out rows of caption plus value. The feature row has an extra icon cell, and every
      // other value label spans two columns, so all rows fill the same number of grid cells.
      createLabel(Messages.get().LicenseDialog_FeatureName);

      featureLabel = new Label(this, SWT.NONE);
      // Gives the label a key under SWTBot's widget-key data name, so UI tests can find this label
      // by that key.
      featureLabel.setData("org.eclipse.swtbot.widget.key", "featureLabel"); //$NON-NLS-1$ //$NON-NLS-2$
      GridData descriptionValueData = new GridData(SWT.FILL, SWT.TOP, false, false);
      featureLabel.setLayoutData(descriptionValueData);

      createFeatureInfoIconSWT();

      createLabel(Messages.get().LicenseDialog_AuthorizationLevel);

      authorizationLevelLabel = new Label(this, SWT.NONE);
      authorizationLevelLabel.setData("org.eclipse.swtbot.widget.key", "authorizationLevelLabel"); //$NON-NLS-1$ //$NON-NLS-2$
      descriptionValueData = new GridData(SWT.FILL, SWT.TOP, false, false);
      descriptionValueData.horizontalSpan = 2;
      authorizationLevelLabel.setLayoutData(descriptionValueData);

      createLabel(Messages.get().LicenseDialog_FeatureVersion);

      versionLabel = new Label(this, SWT.NONE);
      versionLabel.setData("org.eclipse.swtbot.widget.key", "versionLabel"); //$NON-NLS-1$ //$NON-NLS-2$
      descriptionValueData = new GridData(SWT.FILL, SWT.TOP, false, false);
      descriptionValueData.horizontalSpan = 2;
      versionLabel.setLayoutData(descriptionValueData);

      createLabel(Messages.get().LicenseDialog_ExpirationDate);

      expirationDateLabel = new Label(this, SWT.NONE);
      expirationDateLabel.setData("org.eclipse.swtbot.widget.key", "expirationLabel"); //$NON-NLS-1$ //$NON-NLS-2$
      descriptionValueData = new GridData(SWT.FILL, SWT.TOP, false, false);
      descriptionValueData.horizontalSpan = 2;
      expirationDateLabel.setLayoutData(descriptionValueData);

      createLabel(Messages.get().LicenseDialog_MaintenanceDate);

      maintenanceDateLabel = new Label(this, SWT.NONE);
      maintenanceDateLabel.setData("org.eclipse.swtbot.widget.key", "maintenanceLabel"); //$NON-NLS-1$ //$NON-NLS-2$
      descriptionValueData = new GridData(SWT.FILL, SWT.TOP, false, false);
      descriptionValueData.horizontalSpan = 2;
      maintenanceDateLabel.setLayoutData(descriptionValueData);
   }

   @Override
   public boolean isProductLicense()
   {
      if (license != null && licensableUnit != null)
      {
         FeatureAuthorization featureAuthorization = license.getFeatureAuthorization();
         if (featureAuthorization != null)
         {
            Feature feature = featureAuthorization.getFeature();
            if (feature != null)
            {
               String name = feature.getId();
               if (name != null)
                  return name.equals(licensableUnit.getId());
            }
         }
      }
      return false;
   }

   private Label createLabel(String text)
   {
      Label label = new Label(this, SWT.NONE);
      // Captions align left and do not grab extra space, unlike the value labels, which fill their
      // cells horizontally.
      GridData descriptionValueData = new GridData(SWT.LEFT, SWT.TOP, false, false);
      label.setLayoutData(descriptionValueData);
      if (text != null)
         label.setText(text);
      return label;
   }

   private Label createFeatureInfoIconSWT()
   {
      // Fixed at a 16-pixel width hint so the icon column stays narrow.
      Label infoIconLabel = new Label(this, SWT.NONE);
      GridData descriptionValueData = new GridData(SWT.LEFT, SWT.TOP, false, false);
      descriptionValueData.widthHint = 16;
      infoIconLabel.setLayoutData(descriptionValueData);
      infoIconLabel.setImage(infoIcon);

      // The feature tree text is set both on the ToolTip object, with auto-hide off, and as the
      // icon label's own tooltip text.
      featureTreeToolTip.setAutoHide(false);
      String descriptionString = getLicenseTree(license);
      featureTreeToolTip.setMessage(descriptionString);

      infoIconLabel.setToolTipText(descriptionString);

      return infoIconLabel;
   }

   /**
    * Returns "" when there is no license or no feature authorization.
    */
   private String getLicenseTree(License license)
   {
      List<Feature> featureList = new ArrayList<Feature>();
      String featureTree = "";
      if (license != null)
      {
         if (license.getFeatureAuthorization() != null)
         {
            Feature licensedFeature = license.getFeatureAuthorization().getFeature();

            Feature topLevelFeature = licensedFeature;
            featureList.add(topLevelFeature);
            // Climbs the EMF containment chain while the container is a Feature. The list is
            // therefore ordered from the licensed feature up to its top-level ancestor.
            while (topLevelFeature.eContainer() instanceof Feature)
            {
               topLevelFeature = (Feature)topLevelFeature.eContainer();
               featureList.add(topLevelFeature);
            }

            featureTree += createFeatureToolTipFromList(featureList, license);
         }
      }
      return featureTree;
   }

   /**
    * Reads the list from its end, so the top-level feature comes first. Each line gets two spaces
    * of indent per level, ends with CRLF, and the licensed feature is indented most. For example,
    * the list [Leaf, Mid, Root] gives "Root\r\n  Mid\r\n    Leaf\r\n".
    */
   private String createFeatureToolTipFromList(List<Feature> featureList, License license)
   {
      String tree = "";

      for (int i = 0; i < featureList.size(); i++)
      {
         Feature feature = featureList.get(featureList.size() - i - 1);
         // Create the indent
         for (int space = 0; space < i; space++)
            tree += "  ";
         tree += feature.getName();
         tree += "\r\n";
      }
      return tree;
   }

}
