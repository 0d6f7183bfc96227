/*
 * Runs ExampleActivity through create, start and resume under Robolectric, feeds 30 preview frames
 * from each camera, and lets the main looper run for a second so the panel refreshes. It then
 * prints the panel's text rows and each QoS node's frame and byte counters, and finally pauses and
 * destroys the activity, printing the state after each step. Phone.setUp comes before
 * buildActivity because the cameras must be registered before the activity creates its MediaLiver.
 */
package com.ss.aivsp.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.ss.aivsp.MediaLiver;
import com.ss.aivsp.Phone;
import com.ss.aivsp.QosNode;
import com.ss.aivsp.widget.ScalpelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Runs ExampleActivity under Robolectric, which plays the phone, and prints what the library
 * reports: `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	/**
	 * Indexed by getStatue(), so it holds one name for each state value from 0 to 4, in order.
	 */
	private static final String[] STATES = {"CLOSED", "OPENED", "STOPED", "STARTED", "PAUSED"};

	@Test
	public void run() throws Exception {
		// Sends android Log output to standard out, so the activity's Log lines appear with the
		// printed results.
		ShadowLog.stream = System.out;
		Phone.setUp();
		// setup() runs onCreate, onStart and onResume, so by this point the session has already
		// been opened and started.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		MediaLiver liver = controller.get().getLiver();
		System.out.println("state " + STATES[liver.getStatue()] + ", front camera " + liver.isFontCamera());

		// Phone.frames first waits until the microphone has reached the core, then delivers the
		// frames at 15 a second.
		Phone.frames(liver, 30);
		liver.switchCamera();
		System.out.println("switched camera, front camera " + liver.isFontCamera());
		Phone.frames(liver, 30);
		// Advancing the main looper by one second lets the panel's once-a-second refresh run
		// before its rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		ScalpelView scalpel = controller.get().getScalpelView();
		for (int i = 0; i < scalpel.getChildCount(); i++) {
			if (scalpel.getChildAt(i) instanceof TextView) {
				System.out.println("scalpel: " + ((TextView) scalpel.getChildAt(i)).getText());
			}
		}
		for (QosNode node : liver.getAivsper().getQosGlean().getQosInfos()) {
			System.out.println(node.getName() + ": frames in " + node.getValue(QosNode.QosSource_KeyIsInputFramesSI)
					+ ", out " + node.getValue(QosNode.QosSource_KeyIsOutputFramesSI)
					+ ", dropped " + node.getValue(QosNode.QosSource_KeyIsDropCountSI)
					+ ", bytes sent " + node.getValue(QosNode.QosSource_KeyIsSendBytesSI));
		}

		// pause() calls onPause, which stops the session, so the state printed next is STOPED.
		controller.pause();
		System.out.println("state " + STATES[liver.getStatue()]);
		controller.stop().destroy();
		System.out.println("state " + STATES[liver.getStatue()]);
	}
}
