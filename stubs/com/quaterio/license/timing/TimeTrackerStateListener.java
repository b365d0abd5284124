/*
 * Stand-in for the maker's license-manager library (not served by any registry): a time tracker listener.
 */
package com.quaterio.license.timing;

/**
 * Told by the {@link TimeTrackerService} when it finds the clock in a wrong state.
 */
public interface TimeTrackerStateListener {

	void timeTrackerStateChange(TimeTrackerService.State state);
}
