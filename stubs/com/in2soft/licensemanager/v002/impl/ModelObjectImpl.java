/*
 * Stand-in for the license model bundle (not served by any registry): base of the model objects.
 */
package com.in2soft.licensemanager.v002.impl;

import com.in2soft.licensemanager.v002.LicenseManagerPackage;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * A model object whose features are all held dynamically, so notifications, containment and
 * XML serialisation come from EMF.
 */
public abstract class ModelObjectImpl extends MinimalEObjectImpl.Container
{
	private final String className;

	protected ModelObjectImpl(String className)
	{
		this.className = className;
	}

	@Override
	protected EClass eStaticClass()
	{
		return (EClass) LicenseManagerPackage.eINSTANCE.getEClassifier(className);
	}

	@Override
	protected int eStaticFeatureCount()
	{
		return 0;
	}

	protected Object get(String feature)
	{
		return eGet(eClass().getEStructuralFeature(feature));
	}

	@SuppressWarnings("unchecked")
	protected <T> EList<T> list(String feature)
	{
		return (EList<T>) get(feature);
	}

	protected void set(String feature, Object value)
	{
		eSet(eClass().getEStructuralFeature(feature), value);
	}
}
