/*
 * Builds an object whose public String fields hold localized UI texts, read by reflection from one
 * resource bundle. get() first tries to load a class named after this one with the suffix "Impl".
 * If that works, that instance runs internalGet; otherwise a plain instance does. internalGet
 * resolves the bundle for the default locale and creates a fresh instance of the given class. It
 * then copies into each public non-static String field the bundle value whose key equals the field
 * name. Every get() call repeats this lookup and returns a new object, so a caller that keeps the
 * result keeps the texts of the locale current at that time.
 */
package com.quaterio.license.auth.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

  /**
   * Protected so that a subclass such as the "Impl" class can extend it; internalGet creates
   * instances by reflection from inside this class, where this constructor is reachable.
   */
  protected Messages() {
  }

  /**
   * Returns the populated message object, or null when the fallback path fails with an
   * instantiation or access error. A bundle that cannot be found at all surfaces in the fallback
   * path as a MissingResourceException, which this method does not catch.
   */
  public static Messages get() {
    Class clazz = Messages.class;
    try {
      // Class.forName resolves the name with this class's loader; when no such class exists, the
      // ClassNotFoundException lands in the catch below and the plain implementation is used
      // instead.
      Class<?> implClazz = Class.forName(Messages.class.getName() + "Impl");
      Messages nls = (Messages) implClazz.newInstance();
      // The Impl instance only hosts the call: the object returned is created from clazz, which is
      // Messages.class, so its type is Messages and its fields are filled exactly as in the
      // fallback path.
      return (Messages) nls.internalGet(clazz);
    } catch (Exception e) {
      // fallback to default implementation
    }
    // Reached when the Impl path throws anything, including a missing bundle; instance stays null
    // if construction fails, and the printed stack trace is the only report.
    Messages instance = null;
    try {
      instance = (Messages) new Messages().internalGet(clazz);
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    return instance;
  }

  /**
   * Base name of the properties bundle; ResourceBundle picks the closest match for the default
   * locale, falling back from country to language to the base file.
   */
  private static final String BUNDLE_NAME = "com.quaterio.license.auth.ui.messages"; //$NON-NLS-1$

  /**
   * Creates a new instance of clazz and fills it from the bundle; the loop tolerates failures per
   * field, so the result may have some fields left null.
   */
  private <T> T internalGet(Class<T> clazz) throws InstantiationException, IllegalAccessException {
    ClassLoader loader = clazz.getClassLoader();
    // Uses the class loader of clazz so the bundle is found next to the class, and reads
    // Locale.getDefault() at call time. If no bundle can be found, getBundle throws and no
    // instance is created.
    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), loader);
    T result = null;
    if (result == null) {
      // Needs an accessible no-argument constructor; an InstantiationException or
      // IllegalAccessException here propagates to get().
      result = clazz.newInstance();
      Field[] fields = clazz.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        String fieldName = fields[i].getName();
        try {
          // Only public instance fields are filled; the private static BUNDLE_NAME and any other
          // non-public or static field are skipped.
          if (Modifier.isPublic(fields[i].getModifiers()) && !Modifier.isStatic(fields[i].getModifiers())) {
            Object value = null;
            // A public field of another type gets no value and is left untouched by the null check
            // below. For a String field, getString throws MissingResourceException when the key is
            // absent. That throw happens outside the inner try, so the outer catch swallows it,
            // the field keeps null and the loop goes on with the next field.
            if (String.class.isAssignableFrom(fields[i].getType()))
              value = bundle.getString(fieldName);
            try {
              if (value != null) {
                fields[i].setAccessible(true);
                fields[i].set(result, value);
              }
            } catch (MissingResourceException mre) {
              fields[i].setAccessible(true);
              fields[i].set(result, ""); //$NON-NLS-1$
              throw mre;
            }
          }
        } catch (Exception e) {
        }
      }
    }
    // Never null here, since newInstance either returns an object or throws.
    return result;
  }

  /**
   * Each public String field below is a bundle key. The field name must match the key exactly, so
   * renaming a field without renaming its key leaves the field null at runtime. Adding a text only
   * needs a new public String field and a matching key in the bundle.
   */
  public String TimeResetDialog_Message;

  public String TimeResetDialog_Title;
  public String TimeResetDialog_SystemTime;
  public String TimeResetDialog_InternetTime;
  public String TimeResetDialog_TimeOffset;
  public String TimeResetDialog_NoInternet;
  public String TimeResetDialog_Error;

  public String FeatureWizardPage_Message;
  public String FeatureWizardPage_Features;

  public String LicenseDialog_ExpirationDate;
  public String LicenseDialog_MaintenanceDate;
  public String LicenseDialog_Expired;
  public String LicenseDialog_FeatureDisabled;
  public String LicenseDialog_FeatureInvalid;
  public String LicenseDialog_FeatureName;
  public String LicenseDialog_AuthorizationLevel;
  public String LicenseDialog_FeatureVersion;
  public String LicenseDialog_FileDoesNotExistMessage;
  public String LicenseDialog_HardwareKey;
  public String LicenseDialog_HardwareKeyInvalid;
  public String LicenseDialog_HelpMessage;
  public String LicenseDialog_ImportLicense;
  public String LicenseDialog_InvalidLicenseFileMessage;
  public String LicenseDialog_InvalidLicenseFileTitle;
  public String LicenseDialog_InvalidLicenseMessage;
  public String LicenseDialog_InvalidLicenseTitle;
  public String LicenseDialog_IOExceptionMessage;
  public String LicenseDialog_LicenseDetails;
  public String LicenseDialog_LicenseExpired;
  public String LicenseDialog_LicenseExpiredMessage;
  public String LicenseDialog_LicenseExpiredTitle;
  public String LicenseDialog_LicenseInvalidMessage;
  public String LicenseDialog_LicenseInvalidTitle;
  public String LicenseDialog_LicenseOwner;
  public String LicenseDialog_LicenseRequestedMessage;
  public String LicenseDialog_LicenseRequestedTitle;
  public String LicenseDialog_LicenseServer;
  public String LicenseDialog_NoAppropriateVersionTitle;
  public String LicenseDialog_NoAppropriateVersionMessage;
  public String LicenseDialog_NoFilenameMessage;
  public String LicenseDialog_NoLicenseMessage;
  public String LicenseDialog_NoLicenseTitle;
  public String LicenseDialog_RequestNewLicense;
  public String LicenseDialog_SoftwareInsufficient;
  public String LicenseDialog_StorageExceptionMessage;
  public String LicenseDialog_Title;
  public String LicenseDialog_Undefined;
  public String LicenseDialog_UserCompany;
  public String LicenseDialog_UserContactPerson;
  public String LicenseDialog_UserEmail;
  public String LicenseDialog_ValidLicenseMessage;
  public String LicenseDialog_ValidLicenseTitle;
  public String LicenseDialog_VersionInvalid;

  public String LicenseDialog_UpdateLicense;

  public String LicenseDialog_AccountDisabled;

  public String LicenseDialog_NotLoggedIn;

  public String LicenseDialog_FloatingLicenses;

  public String LicenseServerDialog_Configure;
  public String LicenseServerDialog_Change_URL_Title;
  public String LicenseServerDialog_Change_URL_Message;
  public String LicenseServerDialog_Change_PK_Title;
  public String LicenseServerDialog_Change_PK_Message;
  public String LicenseServerDialog_Title;
  public String LicenseServerDialog_Message;
  public String LicenseServerDialog_Server_Url_Label;
  public String LicenseServerDialog_Public_Key_Label;
  public String LicenseServerDialog_Apply_Title;
  public String LicenseServerDialog_Invalid_Value;
  public String LicenseServerDialog_Restart;

  public String LoginDialog_ForgotPassword;
  public String LoginDialog_DemoMode;
  public String LoginDialog_Login;
  public String LoginDialog_Message;
  public String LoginDialog_Incorrect_Message;
  public String LoginDialog_Username;
  public String LoginDialog_Password;
  public String LoginDialog_ChangePassword;
  public String LoginDialog_NoUsername;
  public String LoginDialog_NoInternet;
  public String LoginDialog_IncorrectSignature;
  public String LoginDialog_UnknownUser;
  public String LoginDialog_StoreError;
  public String LoginDialog_PasswordSent;
  public String LoginDialog_RememberUsernamePassword;
  public String LoginDialog_Options;
  public String LoginDialog_ShowLicenseDialog;

  public String LoginDialog_Register;

  /**
   * Field order does not matter: each field is matched to its key by name alone, whatever order
   * getDeclaredFields returns them in.
   */
  public String LicenseDialog_NoDongle;

  public String LicenseDialog_NoAccount;

  public String LicenseDialog_NoLicense;

  public String LoginDialog_ServerUnreachable;

  public String LoginDialog_InvalidSetup;

  public String LoginDialog_NotLoggedIn;

  public String LoginDialog_ConnectionError;

  public String LoginDialog_NetworkSettings;

  public String LicenseExchangeWizardPage_Filename;
  public String LicenseExchangeWizardPage_Help;
  public String LicenseExchangeWizardPage_RequestType;
  public String LicenseExchangeWizardPage_SaveAsFile;
  public String LicenseExchangeWizardPage_SendByInternet;
  public String LicenseExchangeWizardPage_Title;
  public String LicenseExchangeWizardPage_InternetOptions;
  public String LicenseExchangeWizardPage_ShowOptions;
  public String UserdataWizardPage_Address;
  public String UserdataWizardPage_Company;
  public String UserdataWizardPage_ContactPerson;
  public String UserdataWizardPage_email;
  public String UserdataWizardPage_Password;
  public String UserdataWizardPage_PasswordConfirmation;
  public String UserdataWizardPage_Fax;
  public String UserdataWizardPage_Firstname;
  public String UserdataWizardPage_Help;
  public String UserdataWizardPage_ContextHelp;
  public String UserdataWizardPage_Lastname;
  public String UserdataWizardPage_Locale;
  public String UserdataWizardPage_Message;
  public String UserdataWizardPage_Phone;
  public String UserdataWizardPage_UserData;
  public String UserdataWizardPage_FirstnameMissing;
  public String UserdataWizardPage_LastnameMissing;
  public String UserdataWizardPage_EmailMissing;
  public String UserdataWizardPage_PasswordMissing;
  public String UserdataWizardPage_PasswordMismatch;

  public String SessionKeyDialog_InvalidSessionKey;
  public String SessionKeyDialog_Intro;
  public String SessionKeyDialog_ApplicationKey;
  public String SessionKeyDialog_HardwareKey;
  public String SessionKeyDialog_FeatureAuthorizations;
  public String SessionKeyDialog_SessionKey;
  public String SessionKeyDialog_Title;

  public String LicenseExchangeWizardPage_IncorrectURL;
  public String LicenseExchangeWizardPage_InvalidPort;
  public String RequestLicenseWizard_ConnectionError_Title;
  public String RequestLicenseWizard_ConnectionError;
  public String RequestLicenseWizard_FileSaveError_Title;
  public String RequestLicenseWizard_FileSaveError;
  public String RequestLicenseWizard_SignatureError;
  public String RequestLicenseWizard_SignatureError_Title;
  public String RequestLicenseWizard_StorageError;
  public String RequestLicenseWizard_StorageError_Title;
  public String RequestLicenseWizard_IOError;
  public String RequestLicenseWizard_IOError_Title;

  /**
   * Generic button labels; PasswordChangeDialog uses OK and Cancel to relabel its standard
   * buttons.
   */
  public String OK;
  public String Cancel;
  public String Back;
  public String Next;
  public String Finish;

  public String RequestLicenseWizard_HwIdError_Title;
  public String RequestLicenseWizard_HwIdError;

  public String SummaryPage_Registration_Finished;
  public String SummaryPage_Registration_SuccessfullySent;
  public String SummaryPage_Registration_SuccessfullySaved;
  public String PasswordChangeDialog_Title;
  public String PasswordChangeDialog_Message;
  public String PasswordChangeDialog_PasswordMismatch;
  public String PasswordChangeDialog_PasswordTooShort;
  public String PasswordChangeDialog_Username;
  public String PasswordChangeDialog_OldPassword;
  public String PasswordChangeDialog_NewPassword;
  public String PasswordChangeDialog_NewPasswordConfirmation;
  public String PasswordChangeDialog_OldPasswordIncorrect;
  public String PasswordChangeDialog_NoInternet;

  public String RequestLicenseWizard_UserAlreadyExists;
  public String RequestLicenseWizard_UserAlreadyExists_Title;

  public String LicenseDetailsPage_UnlicensedFeature;

  public String AuthLevelSelectionDialog_AuthLevelLabel;

  public String AuthLevelSelectionDialog_Title;

  public String AuthLevelSelectionDialog_Message;

  public String AuthLevelSelectionDialog_Select;

  public String Floating_License;

  public String Profiles;

  public String Available_Licenses;

  public String FloatingLicenseWizard_Title;

  public String FloatingLicenseWizard_LicensesInstalled;

  public String FloatingLicenseWizard_LicensesInstallationFailed;

  public String FloatingLicenseWizard_ConnectionError;

  public String FloatingLicenseWizard_UserError;

  public String FloatingLicenseAvailableLicensesPage_Title;

  public String FloatingLicenseAvailableLicensesPage_Desc;

  public String FloatingLicenseAvailableLicensesPage_AvailableLicenses;

  public String FloatingLicenseAvailableLicensesPage_Feature;

  public String FloatingLicenseAvailableLicensesPage_Version;

  public String FloatingLicenseAvailableLicensesPage_AuthorizationLevel;

  public String FloatingLicenseAvailableLicensesPage_ConnectionError;

  public String FloatingLicenseAvailableLicensesPage_Reload;

  public String FloatingLicenseRequestPage_Title;
  public String FloatingLicenseRequestPage_Desc;

  public String FloatingLicenseAvailableLicensesPage_LoadingFloatingLicenses;
  public String FloatingLicenseWizard_LicenseOccupation;
}
