/*
 * Stand-in for the maker's license-manager library (not served by any registry): a service.
 */
package com.quaterio.license;

/**
 * Marks the services that {@link LicenseManager#getService(Class)} hands out.
 */
public interface Service {
}
