/*
 * Runs an NTP responder on a local UDP port, writes that port into the settings and checks what
 * the time reset dialog shows and stores. ntpServer must run before any dialog opens. pressOk sets
 * the volatile offset that the responder thread reads, opens the dialog, clicks OK and hands a
 * still-open shell to the check. A null offset keeps the responder silent, so the dialog has to
 * give up within the tested bound. The kept time is read back from the timetracker file in folder.
 */
package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.labels;
import static com.quaterio.license.auth.DialogDriver.message;
import static com.quaterio.license.auth.DialogDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaterio.license.auth.DialogDriver;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The time reset dialog asks the NTP server of the settings, here one on this machine that
 * answers only when a test sets the offset of its time.
 */
public class TimeResetDialogTest {

	/**
	 * The .licensemanager folder under the temporary home, where the dialog keeps its timetracker
	 * file.
	 */
	private static File folder;

	private static DatagramSocket ntp;

	/** The offset of the answered time to the clock; null: no answer. */
	private static volatile Long offset;

	@BeforeClass
	public static void ntpServer() throws Exception {
		folder = new File(DialogDriver.useTemporaryHome(), ".licensemanager");
		// Port 0 takes any free port, which the settings then name.
		ntp = new DatagramSocket(0);
		DialogDriver.writeSettings("ntpPort=" + ntp.getLocalPort() + "\n");
		Thread server = new Thread(() -> {
			// One 48-byte buffer, the size of an NTP header, is reused for every request.
			DatagramPacket packet = new DatagramPacket(new byte[48], 48);
			try {
				while (true) {
					ntp.receive(packet);
					Long answer = offset;
					// Without an offset the request is dropped, so the dialog's wait runs out.
					if (answer == null)
						continue;
					long time = System.currentTimeMillis() + answer;
					ByteBuffer reply = ByteBuffer.wrap(new byte[48]);
					reply.put(0, (byte) 0x24); // version 4, server
					// The client's transmit timestamp at byte 40 comes back as the originate
					// timestamp at byte 24, as NTP replies carry it.
					reply.putLong(24, ByteBuffer.wrap(packet.getData()).getLong(40)); // the request's time
					// The transmit timestamp is whole seconds counted from 1900, then the
					// millisecond rest as a fraction of 2^32; 500 ms gives 500 * 2^32 / 1000 =
					// 2147483648.
					reply.putInt(40, (int) (time / 1000 + 2208988800L));
					reply.putInt(44, (int) ((time % 1000) * 0x100000000L / 1000));
					ntp.send(new DatagramPacket(reply.array(), 48, packet.getSocketAddress()));
				}
			} catch (Exception e) {
				// closed
			}
		});
		// As a daemon the thread does not keep the JVM alive; closing the socket makes receive
		// throw, which ends the loop.
		server.setDaemon(true);
		server.start();
	}

	@AfterClass
	public static void stopNtpServer() {
		ntp.close();
	}

	/** Opens the dialog, presses OK with the server answering so, and hands the shell to the check. */
	private static int pressOk(Long answer, Consumer<Shell> check) {
		offset = answer;
		return open(new TimeResetDialog(null), shell -> {
			click(button(shell, Messages.get().OK));
			// A matching time closes the dialog on OK, so the check runs only when it stayed open,
			// and closing it then lets open return.
			if (!shell.isDisposed()) {
				check.accept(shell);
				shell.close();
			}
		});
	}

	/** Whether one of the texts shows the time, to the minute. */
	private static boolean shows(List<String> texts, long time) {
		for (String text : texts) {
			try {
				// Texts are parsed with the default locale's date-time format; one within a minute
				// of the time counts, unparsable ones are skipped.
				if (Math.abs(DateFormat.getDateTimeInstance().parse(text).getTime() - time) < 60000)
					return true;
			} catch (ParseException e) {
				// another label
			}
		}
		return false;
	}

	@Test
	public void showsTheSystemTimeAndStaysOpenWithoutAnAnswer() {
		List<String> seen = new ArrayList<String>();
		long start = System.currentTimeMillis();
		assertEquals(Window.CANCEL, pressOk(null, shell -> {
			seen.add(message(shell));
			seen.addAll(labels(shell));
		}));
		// The dialog must give up on a silent server within ten seconds.
		assertTrue("NTP wait bounded", System.currentTimeMillis() - start < 10000);
		assertEquals(Messages.get().TimeResetDialog_NoInternet, seen.get(0));
		assertTrue(seen.contains(Messages.get().TimeResetDialog_SystemTime));
		assertTrue(seen.toString(), shows(seen, start));
	}

	@Test
	public void anOffsetShowsBothTimesAndAStorageFailureIsReported() throws Exception {
		List<String> seen = new ArrayList<String>();
		long hour = 3600000L;
		pressOk(-5 * hour, shell -> {
			seen.add(message(shell));
			seen.addAll(labels(shell));
		});
		assertEquals(Messages.get().TimeResetDialog_TimeOffset, seen.get(0));
		assertTrue(seen.contains(Messages.get().TimeResetDialog_InternetTime));
		assertTrue(seen.toString(), shows(seen, System.currentTimeMillis() - 5 * hour));

		// the time cannot be kept where a folder stands
		File timetracker = new File(folder, "timetracker");
		// The folder is deleted right after the dialog, so the next test can write the file.
		timetracker.mkdirs();
		seen.clear();
		pressOk(0L, shell -> seen.add(message(shell)));
		timetracker.delete();
		assertEquals(Messages.get().TimeResetDialog_Error, seen.get(0));
	}

	@Test
	public void aMatchingTimeIsKeptAndCloses() throws Exception {
		long before = System.currentTimeMillis();
		// A one-second offset counts as matching: the dialog keeps the time and closes with OK.
		assertEquals(Window.OK, pressOk(1000L, shell -> {
		}));
		// The file holds decimal milliseconds, expected to lie between the clock before opening
		// and after closing.
		long kept = Long.parseLong(new String(Files.readAllBytes(new File(folder, "timetracker").toPath())).trim());
		assertTrue(kept >= before && kept <= System.currentTimeMillis());
	}
}
