/*
 * Stand-in for the maker's license-manager library (not served by any registry): the time tracker.
 */
package com.quaterio.license.timing;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.license.Service;
import com.quaterio.license.exception.InvalidTimeException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ntp.NTPUDPClient;

/**
 * Watches the clock against the last time seen, kept in the file timetracker of the user folder.
 * Its own timer thread checks first after one period (settings key timeTrackerPeriod, in seconds)
 * and then every period: a clock earlier than the kept time is reported to the listeners as
 * {@link State#NEGATIVE_TIME_PROGRESS}, any other time is kept.
 */
public class TimeTrackerService implements Service {

	private static final Logger LOGGER = Logger.getLogger(TimeTrackerService.class.getName());

	/** The largest difference between the clock and the NTP time that is taken as right. */
	private static final long MAX_OFFSET = 5 * 60 * 1000L;

	private static final Duration NTP_TIMEOUT = Duration.ofSeconds(3);

	public enum State {
		/** The clock is earlier than a time already seen. */
		NEGATIVE_TIME_PROGRESS
	}

	private final List<TimeTrackerStateListener> listeners = new CopyOnWriteArrayList<TimeTrackerStateListener>();

	private final File file = new File(LicenseManagerProperties.getUserFolder(), "timetracker");

	public TimeTrackerService() {
		long period = 1000L * Math.max(1, setting("timeTrackerPeriod", 60));
		new Timer("TimeTracker", true).schedule(new TimerTask() {
			@Override
			public void run() {
				check();
			}
		}, period, period);
	}

	public void addTimeTrackerStateListener(TimeTrackerStateListener listener) {
		listeners.add(listener);
	}

	/**
	 * Asks the NTP server of the settings (ntpHost, ntpPort) for the time; when it agrees with the
	 * clock, the clock becomes the kept time.
	 *
	 * @throws InvalidTimeException
	 *             without a time when the server does not answer, with the server's time when the
	 *             clock is too far from it
	 * @throws IOException
	 *             when the time cannot be kept
	 */
	public void resetTimeToNtpTime() throws IOException, InvalidTimeException {
		String host = LicenseManager.INSTANCE.getProperties().getProperty("ntpHost", "").trim();
		long ntpTime;
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(NTP_TIMEOUT);
		try {
			client.open();
			ntpTime = client.getTime(InetAddress.getByName(host), setting("ntpPort", 123)).getMessage()
					.getTransmitTimeStamp().getTime();
		} catch (IOException e) {
			LOGGER.log(Level.FINE, "No answer from the NTP server " + host, e);
			throw new InvalidTimeException("No answer from the NTP server " + host, null);
		} finally {
			client.close();
		}
		long now = System.currentTimeMillis();
		if (Math.abs(ntpTime - now) > MAX_OFFSET)
			throw new InvalidTimeException("The clock differs from the NTP time", ntpTime);
		keep(now);
	}

	private void check() {
		long now = System.currentTimeMillis();
		if (now >= keptTime()) {
			try {
				keep(now);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Cannot keep the time", e);
			}
			return;
		}
		LOGGER.warning("The clock was set back");
		for (TimeTrackerStateListener listener : listeners) {
			try {
				listener.timeTrackerStateChange(State.NEGATIVE_TIME_PROGRESS);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "Time tracker listener failed", e);
			}
		}
	}

	/** The kept time, 0 when none is kept. */
	private synchronized long keptTime() {
		try {
			return Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
		} catch (IOException | NumberFormatException e) {
			return 0;
		}
	}

	private synchronized void keep(long time) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Long.toString(time).getBytes(StandardCharsets.US_ASCII));
	}

	private static int setting(String key, int fallback) {
		try {
			return Integer.parseInt(LicenseManager.INSTANCE.getProperties().getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
