/*
 * Tests that an install-referrer broadcast makes the receiver post a form to a local stub tracking
 * server. Each test starts the stub, points the tracking.url property at it, and stops it
 * afterwards. Each test then checks the forms that reached the stub and the log lines under the
 * TrackingReceiver tag.
 */
package com.evlato.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingReceiverTest {

	private TrackingServer tracker;

	@Before
	public void startTracker() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the URL.
		tracker = new TrackingServer(0);
		System.setProperty("tracking.url", "http://127.0.0.1:"
				+ tracker.server.getAddress().getPort() + "/track/");
	}

	@After
	public void stopTracker() {
		tracker.server.stop(0);
	}

	private static void broadcast(String referrer) {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		intent.putExtra("referrer", referrer);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling the main looper delivers the broadcast before this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackingReceiver")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void postsGuidFromReferrer() throws Exception {
		// The extra is percent-encoded, so it reads as utm_source=x&guid=ab12.
		broadcast("utm_source%3Dx%26guid%3Dab12");
		assertEquals("guid=ab12&sdkVersion=1.1", tracker.forms.poll(10, TimeUnit.SECONDS));
		String data = "Data: tracked guid=ab12&sdkVersion=1.1";
		// The form can reach the stub before the receiver logs the reply, so wait up to 10 seconds
		// for the log line.
		long end = System.currentTimeMillis() + 10000;
		while (!logged(data)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(logged("Status code: 200"));
		assertTrue(logged(data));
	}

	@Test
	public void postsNothingWithoutGuidOrNetwork() throws Exception {
		broadcast("utm_source%3Dguide");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		broadcast("guid%3Dab12");
		// Neither broadcast posts: the first has no guid, and the second is sent with no active
		// network.
		assertNull(tracker.forms.poll(1, TimeUnit.SECONDS));
	}
}
