/*
 * Stand-in for the maker's license-manager library (not served by any registry): a hardware id listener.
 */
package com.quaterio.license.hardwareid;

/**
 * Told when the hardware id changes, e.g. when a dongle is plugged in.
 */
public interface HardwareIdChangedListener {

	void hardwareIdChanged(int newHwId);
}
