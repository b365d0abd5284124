/*
 * Stand-in for the maker's license-manager library (not served by any registry): the hardware dongle.
 * This machine has no dongle: the id is always -1, and it never changes.
 */
package com.quaterio.license.hardwareid;

import com.quaterio.license.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hardware id of the dongle; -1 when there is no dongle.
 */
public class HardwareIdService implements Service {

	/** The id when no dongle is present. */
	public static final int NO_DONGLE = -1;

	/** Kept for a dongle change, which never comes here. */
	private final List<HardwareIdChangedListener> listeners = new CopyOnWriteArrayList<HardwareIdChangedListener>();

	public int getHardwareId() {
		return NO_DONGLE;
	}

	public void addHardwareIdChangedListener(HardwareIdChangedListener listener) {
		listeners.add(listener);
	}
}
