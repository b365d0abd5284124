/*
 * Stand-in for the license model's edit bundle (not served by any registry): item providers of the
 * license model, on EMF.Edit's reflective item providers.
 */
package com.in2soft.licensemanager.provider;

import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

/**
 * Adapts license model objects to item providers for labels, trees and properties; containment
 * references give the children (a Feature's sub-features).
 */
public class LicenseManagerItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory
{
}
