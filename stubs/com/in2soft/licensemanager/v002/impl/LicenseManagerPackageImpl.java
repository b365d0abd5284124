/*
 * Stand-in for the license model bundle (not served by any registry): the EPackage, built in code.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.LicenseManagerPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Builds the classes of the license model and registers the package under its nsURI, so XML
 * documents naming that namespace load.
 */
public class LicenseManagerPackageImpl extends EPackageImpl implements LicenseManagerPackage
{
	/**
	 * Creates, fills and registers the package; called once by {@link LicenseManagerPackage#eINSTANCE}.
	 */
	public static LicenseManagerPackage init()
	{
		LicenseManagerPackageImpl thePackage = new LicenseManagerPackageImpl();
		thePackage.setName(eNAME);
		thePackage.setNsPrefix(eNS_PREFIX);
		thePackage.setNsURI(eNS_URI);
		thePackage.setEFactoryInstance(new LicenseManagerFactoryImpl());
		thePackage.createContents();
		EPackage.Registry.INSTANCE.put(eNS_URI, thePackage);
		return thePackage;
	}

	/**
	 * Returns the feature of the given class, for the Literals.
	 */
	public static EStructuralFeature feature(String className, String featureName)
	{
		return ((EClass) eINSTANCE.getEClassifier(className)).getEStructuralFeature(featureName);
	}

	private void createContents()
	{
		EClassifier string = EcorePackage.Literals.ESTRING;
		EClassifier date = EcorePackage.Literals.EDATE;

		EClass authorizationLevel = createClass("AuthorizationLevel", false);
		attribute(authorizationLevel, "id", EcorePackage.Literals.EINT, false);
		attribute(authorizationLevel, "name", string, false);

		EClass feature = createClass("Feature", false);
		attribute(feature, "id", string, false);
		attribute(feature, "name", string, false);
		attribute(feature, "availableVersions", string, true);
		reference(feature, "subFeature", feature, true, true);

		EClass featureAuthorization = createClass("FeatureAuthorization", false);
		reference(featureAuthorization, "feature", feature, false, false);
		attribute(featureAuthorization, "grantedVersion", string, false);
		reference(featureAuthorization, "authorizationLevel", authorizationLevel, false, false);

		EClass license = createClass("License", false);
		attribute(license, "hardwareid", string, false);
		attribute(license, "expiration", date, false);
		attribute(license, "expirationFloat", date, false);
		attribute(license, "maintenance", date, false);
		reference(license, "featureAuthorization", featureAuthorization, false, true);

		EClass profileDefinition = createClass("ProfileDefinition", false);
		attribute(profileDefinition, "name", string, false);
		reference(profileDefinition, "authorizedFeatures", featureAuthorization, true, true);

		EClass profile = createClass("Profile", false);
		reference(profile, "profileDefinition", profileDefinition, false, true);
		reference(profile, "containedLicenses", license, true, false);

		EClass abstractUser = createClass("AbstractUser", true);
		attribute(abstractUser, "name", string, false);
		attribute(abstractUser, "password", string, false);
		attribute(abstractUser, "email", string, false);
		attribute(abstractUser, "company", string, false);
		attribute(abstractUser, "contactperson", string, false);
		attribute(abstractUser, "enabled", EcorePackage.Literals.EBOOLEAN, false);
		reference(abstractUser, "allLicenses", license, true, true);

		EClass user = createClass("User", false);
		user.getESuperTypes().add(abstractUser);
		attribute(user, "firstname", string, false);
		attribute(user, "lastname", string, false);
		reference(user, "profiles", profile, true, true);

		EClass grantedLicenses = createClass("GrantedLicenses", false);
		reference(grantedLicenses, "user", abstractUser, false, true);
		reference(grantedLicenses, "features", feature, true, true);
		reference(grantedLicenses, "authorizationLevels", authorizationLevel, true, true);

		// The typed password of a Password is a plain field, so the class has no features.
		createClass("Password", false);

		EClass registrationRequest = createClass("RegistrationRequest", false);
		for (String name : new String[] { "firstname", "lastname", "email", "company", "address", "phone", "fax", "locale",
			"contactperson", "password", "hardwareid" })
		{
			attribute(registrationRequest, name, string, false);
		}
		attribute(registrationRequest, "creation", date, false);
		reference(registrationRequest, "features", feature, true, true);
	}

	private EClass createClass(String name, boolean isAbstract)
	{
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		eClass.setAbstract(isAbstract);
		getEClassifiers().add(eClass);
		return eClass;
	}

	private void attribute(EClass owner, String name, EClassifier type, boolean many)
	{
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		attribute.setUpperBound(many ? -1 : 1);
		owner.getEStructuralFeatures().add(attribute);
	}

	private void reference(EClass owner, String name, EClass type, boolean many, boolean containment)
	{
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setUpperBound(many ? -1 : 1);
		reference.setContainment(containment);
		owner.getEStructuralFeatures().add(reference);
	}
}
