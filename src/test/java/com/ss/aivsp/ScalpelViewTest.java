/*
 * Checks the ScalpelView panel against a live session. Its children are the URL, a row of log
 * toggles, an info line, and then one row per QoS node. The node rows are refreshed on the main
 * looper every second while the panel is started and stay frozen after it is stopped. Each toggle
 * flips one bit of AVLogger.LogTurnOn and so decides whether messages at that level reach the
 * "aivsp" log tag.
 */
package com.ss.aivsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.ss.aivsp.widget.ScalpelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class ScalpelViewTest {

	private static final String URL = "rtmp://localhost/live/test";

	private final MediaLiver mLiver;
	private final ScalpelView mView = new ScalpelView(RuntimeEnvironment.getApplication());

	public ScalpelViewTest() {
		Phone.setUp();
		mLiver = new MediaLiver(Phone.media());
		mLiver.setUrl(URL);
	}

	@After
	public void tearDown() {
		mLiver.stop();
		mLiver.release();
	}

	private String text(int child) {
		return ((TextView) mView.getChildAt(child)).getText().toString();
	}

	/** The QoS rows follow the URL, the toggles and the info line. */
	private void assertRows(String status) {
		List<String> names = Arrays.asList("camera", "vfilter", "x264", "mic", "faac", "liver", "rtmp");
		// The three fixed rows come first, then one row per node in pipeline order from camera to
		// rtmp.
		assertEquals(3 + names.size(), mView.getChildCount());
		for (int i = 0; i < names.size(); i++) {
			assertTrue(text(3 + i), text(3 + i).startsWith(names.get(i) + ",s:" + status + ","));
		}
	}

	@Test
	public void panelShowsTheNodesAndRefreshesEverySecondUntilStopped() {
		assertEquals(0, mLiver.open());
		assertEquals(0, mLiver.start());
		mView.setUrl(URL);
		mView.open(mLiver.getAivsper());
		mView.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(URL, text(0));
		// A node status of 2 is shown while the session is started; after stop() and one refresh
		// second, the rows show 1.
		assertRows("2");
		// The info line shows CPU use with two decimals, then the 15 fps and 600 bitrate from
		// Phone.media.
		assertTrue(text(2), text(2).matches("cpu:\\d+\\.\\d\\d,video info frameRate:15,bitrate:600"));

		mLiver.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertRows("1");

		// After the panel is stopped, restarting the session leaves the rows at 1 for two more
		// seconds, because nothing refreshes them.
		mView.stop();
		assertEquals(0, mLiver.start());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertRows("1");
	}

	@Test
	public void togglesSwitchTheLogLevels() {
		mView.open(mLiver.getAivsper());
		// The list is indexed by log level; slot 0 is a null placeholder, so each logger sits at
		// its level's index.
		List<BiConsumer<String, String>> logs = Arrays.asList(null, AVLogger::d, AVLogger::i, AVLogger::t,
				AVLogger::k, AVLogger::w, AVLogger::e);
		for (int level = AVLogger.LOG_DEBUG; level <= AVLogger.LOG_ERROR; level++) {
			// Each toggle is found by a tag equal to its level.
			TextView toggle = mView.findViewWithTag(level);
			for (int click = 0; click < 2; click++) {
				// A click flips the level's bit, so the expected state is the inverse of the bit
				// before the click; two clicks turn the level on and then off again.
				boolean on = (AVLogger.LogTurnOn >> level & 1) == 0;
				toggle.performClick();
				assertEquals(on, toggle.getText().toString().endsWith(" ON  "));
				assertEquals(on, (AVLogger.LogTurnOn >> level & 1) == 1);
				// The log is cleared, so only this call's "<scalpel>message" line can match.
				ShadowLog.clear();
				logs.get(level).accept("scalpel", "message");
				assertEquals(on, ShadowLog.getLogsForTag("aivsp").stream()
						.anyMatch(log -> log.msg.equals("<scalpel>message")));
			}
		}
	}
}
