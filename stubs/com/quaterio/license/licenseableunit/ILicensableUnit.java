/*
 * Stand-in for the maker's license-manager library (not served by any registry): a licensable unit.
 */
package com.quaterio.license.licenseableunit;

/**
 * A part of the software that needs a license: the feature id and the version it asks for.
 */
public interface ILicensableUnit {

	String getId();

	String getVersion();
}
