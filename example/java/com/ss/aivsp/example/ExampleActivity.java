/*
 * Streams the camera and microphone while the activity is shown, with a 640x360 SurfaceView
 * preview above a ScalpelView panel of QoS figures. onCreate must run first, because it builds the
 * views, fixes the video and audio settings and creates mLiver and mScalpelView, which every later
 * callback uses. onResume opens the session only from CLOSED, then starts it and points the panel
 * at the session's core. onPause stops the panel and then the session, and onDestroy releases the
 * session. Errors and size changes are only logged.
 */
package com.ss.aivsp.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.ss.aivsp.AVMediaInfo;
import com.ss.aivsp.AVSampleUtils;
import com.ss.aivsp.DefaultSurfacePreview;
import com.ss.aivsp.MediaLiver;
import com.ss.aivsp.OnErrorListener;
import com.ss.aivsp.OnSizeChangeListener;
import com.ss.aivsp.widget.ScalpelView;

/**
 * Streams the camera and microphone to an RTMP server while it is shown, with the preview on a
 * SurfaceView and the core's QoS figures on a ScalpelView.
 */
public class ExampleActivity extends Activity implements OnErrorListener, OnSizeChangeListener {

	private static final String TAG = "example";
	/**
	 * The same address goes to the session and to the panel, so the panel's first row shows where
	 * the session sends.
	 */
	private static final String URL = "rtmp://localhost/live/example";

	private MediaLiver mLiver;
	private ScalpelView mScalpelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		SurfaceView surfaceView = new SurfaceView(this);
		mScalpelView = new ScalpelView(this);
		mScalpelView.setOrientation(LinearLayout.VERTICAL);
		layout.addView(surfaceView, new LinearLayout.LayoutParams(640, 360));
		layout.addView(mScalpelView);
		setContentView(layout);

		AVMediaInfo media = new AVMediaInfo();
		media.setVideoResolution(AVMediaInfo.VIDEO_RESOLUTION_360P);
		media.setVideoRate(15);
		media.setVideoBitrate(600);
		media.setAudioBitrate(64);
		media.setSampleRate(44100);
		media.setChannel(2);
		media.setSampleFormat(AVSampleUtils.SAMPLE_16);

		mLiver = new MediaLiver(media);
		mLiver.setUrl(URL);
		mLiver.setPreviewSource(new DefaultSurfacePreview(surfaceView));
		mLiver.setOnErrorListener(this);
		mLiver.setOnSizeChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because of the short-circuit, open() is tried only from CLOSED; after onPause the
		// session is STOPED, so a later onResume goes straight to start(). A non-zero open result
		// leaves both the session and the panel unstarted.
		if (mLiver.getStatue() == MediaLiver.CLOSED && mLiver.open() != 0) {
			Log.e(TAG, "open failed");
			return;
		}
		// start() returns 0 on success, as the tests assert; here its result is only logged.
		Log.i(TAG, "start: " + mLiver.start());
		mScalpelView.setUrl(URL);
		// The panel reads its figures from the session's core, so it is opened only after the
		// session has been opened.
		mScalpelView.open(mLiver.getAivsper());
		mScalpelView.start();
	}

	@Override
	protected void onPause() {
		// After stop() the session is STOPED, not CLOSED, so the next onResume restarts it without
		// opening it again.
		mScalpelView.stop();
		mLiver.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mLiver.release();
		super.onDestroy();
	}

	@Override
	public void onError(int error, int param) {
		Log.i(TAG, "error " + error + ", param " + param);
	}

	@Override
	public void onSizeChange(int width, int height) {
		Log.i(TAG, "size " + width + "x" + height);
	}

	/**
	 * These accessors let ExampleLauncher reach the session and the panel from outside the
	 * activity.
	 */
	public MediaLiver getLiver() {
		return mLiver;
	}

	public ScalpelView getScalpelView() {
		return mScalpelView;
	}
}
