/*
 * Stand-in for the maker's license-manager library (not served by any registry): the licensable units.
 */
package com.quaterio.license.licenseableunit;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.Service;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * The licensable units named in the settings, one key per bundle:
 * licensableUnits.&lt;bundle symbolic name&gt;=&lt;id&gt;:&lt;version&gt;, ... (a missing version is 0.0.0).
 */
public class LicensableUnitProvider implements Service {

	private static final String KEY = "licensableUnits.";

	/** The units of all bundles. */
	public Set<ILicensableUnit> getLicensableUnits() {
		Properties properties = LicenseManager.INSTANCE.getProperties();
		Set<ILicensableUnit> units = new LinkedHashSet<ILicensableUnit>();
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith(KEY))
				units.addAll(parse(properties.getProperty(name)));
		}
		return units;
	}

	/** The units of the given bundle. */
	public Set<ILicensableUnit> getLicensableUnits(Bundle bundle) {
		return parse(LicenseManager.INSTANCE.getProperties().getProperty(KEY + bundle.getSymbolicName(), ""));
	}

	private static Set<ILicensableUnit> parse(String value) {
		Set<ILicensableUnit> units = new LinkedHashSet<ILicensableUnit>();
		for (String entry : value.split(",")) {
			entry = entry.trim();
			if (entry.isEmpty())
				continue;
			int colon = entry.lastIndexOf(':');
			if (colon < 0)
				units.add(new LicensableUnit(entry, "0.0.0"));
			else
				units.add(new LicensableUnit(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim()));
		}
		return units;
	}

	private static final class LicensableUnit implements ILicensableUnit {

		private final String id;

		private final String version;

		LicensableUnit(String id, String version) {
			this.id = id;
			this.version = version;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getVersion() {
			return version;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof LicensableUnit && id.equals(((LicensableUnit) other).id)
					&& version.equals(((LicensableUnit) other).version);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, version);
		}

		@Override
		public String toString() {
			return id + ":" + version;
		}
	}
}
