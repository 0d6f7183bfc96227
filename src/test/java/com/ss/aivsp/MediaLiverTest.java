/*
 * Tests MediaLiver sessions end to end under Robolectric, using Phone's two cameras and timed
 * microphone. They cover the state flow from CLOSED through OPENED, STARTED, PAUSED and STOPED
 * back to CLOSED, handing the hardware back, camera, flash and mute control, the preview, the
 * listeners, watermarks and focus areas. Progress is read from the QoS counters of the core's
 * named nodes through Phone.value. tearDown stops and releases mLiver whatever state a test leaves
 * it in, including tests that already stopped it.
 */
package com.ss.aivsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaLiverTest {

	/**
	 * It is built in the constructor because JUnit makes a new instance for each test, so every
	 * test gets a fresh session on freshly registered cameras.
	 */
	private final MediaLiver mLiver;

	public MediaLiverTest() {
		Phone.setUp();
		mLiver = new MediaLiver(Phone.media());
		mLiver.setUrl("rtmp://localhost/live/test");
	}

	@After
	public void tearDown() {
		mLiver.stop();
		mLiver.release();
	}

	private int value(String name, int key) {
		return Phone.value(mLiver, name, key);
	}

	private int sent() {
		return value("rtmp", QosNode.QosSource_KeyIsSendBytesSI);
	}

	private void start() {
		assertEquals(0, mLiver.open());
		assertEquals(0, mLiver.start());
	}

	@Test
	public void pushesASessionToTheRtmpWriter() throws Exception {
		// Without a URL, open() returns -1, and start() before open() also returns -1.
		MediaLiver noUrl = new MediaLiver(Phone.media());
		assertEquals(-1, noUrl.open());
		assertEquals(-1, mLiver.start());

		assertEquals(0, mLiver.open());
		assertEquals(MediaLiver.OPENED, mLiver.getStatue());
		assertEquals(0, mLiver.start());
		Phone.frames(mLiver, 10);
		// Each stage, from camera input through x264, faac and liver to bytes sent over rtmp,
		// shows progress, so frames crossed the whole chain.
		assertTrue(value("camera", QosNode.QosSource_KeyIsInputFramesSI) > 0);
		assertTrue(value("x264", QosNode.QosSource_KeyIsOutputFramesSI) > 0);
		assertTrue(value("faac", QosNode.QosSource_KeyIsOutputFramesSI) > 0);
		assertTrue(value("liver", QosNode.QosSource_KeyIsOutputFramesSI) > 0);
		assertTrue(sent() > 0);

		mLiver.stop();
		assertEquals(MediaLiver.STOPED, mLiver.getStatue());
		// started again, the camera is not handed the buffer that it already holds
		assertEquals(0, mLiver.start());
		// getAddedCallbackBuffers lists every buffer handed to the camera; a set of equal size
		// proves that no buffer was added twice.
		List<byte[]> buffers = shadowOf(Phone.camera(mLiver)).getAddedCallbackBuffers();
		assertEquals(buffers.size(), new HashSet<>(buffers).size());
		mLiver.stop();
		mLiver.close();
		assertEquals(MediaLiver.CLOSED, mLiver.getStatue());
	}

	@Test
	public void pauseReleasesThePreviewAndResumeBringsFramesBack() throws Exception {
		start();
		Camera before = Phone.camera(mLiver);
		mLiver.pause();
		assertEquals(MediaLiver.PAUSED, mLiver.getStatue());
		// Pausing releases the camera and halts the microphone: its input count stays the same
		// over 400 ms.
		assertTrue(shadowOf(before).isReleased());
		int audio = value("mic", QosNode.QosSource_KeyIsInputFramesSI);
		Thread.sleep(400);
		assertEquals(audio, value("mic", QosNode.QosSource_KeyIsInputFramesSI));

		int sent = sent();
		mLiver.resume();
		assertEquals(MediaLiver.STARTED, mLiver.getStatue());
		// resume() opens a new camera that previews, and sending continues.
		assertTrue(shadowOf(Phone.camera(mLiver)).isPreviewing());
		Phone.frames(mLiver, 10);
		assertTrue(sent() > sent);

		// start() goes on from a pause without starting the sources a second time
		mLiver.pause();
		// From PAUSED, start() returns 0 and reaches STARTED; with only one MICSource thread, the
		// microphone was not started a second time.
		assertEquals(0, mLiver.start());
		assertEquals(MediaLiver.STARTED, mLiver.getStatue());
		Phone.frames(mLiver, 3);
		assertEquals(1, Phone.threads(MICSource.class));

		// A LiverThread with IS_PAUSE pauses the session on its own thread; join() waits for it
		// before the state is checked.
		MediaLiver.LiverThread pause = new MediaLiver.LiverThread(mLiver, MediaLiver.LiverThread.IS_PAUSE);
		pause.start();
		pause.join();
		assertEquals(MediaLiver.PAUSED, mLiver.getStatue());
	}

	@Test
	public void videoOnlySessionSendsItsFrames() throws Exception {
		// With no audio settings the session has no mic node, so Phone.value gives -1, and
		// Phone.frames' wait for a non-zero mic count ends at once.
		AVMediaInfo media = new AVMediaInfo();
		media.setVideoResolution(AVMediaInfo.VIDEO_RESOLUTION_360P);
		media.setVideoRate(15);
		media.setVideoBitrate(600);
		MediaLiver video = new MediaLiver(media);
		video.setUrl("rtmp://localhost/live/video");
		assertEquals(0, video.open());
		// isMute() is false even though this session has no audio.
		assertFalse(video.isMute());
		assertEquals(0, video.start());
		Phone.frames(video, 10);
		int sent = Phone.value(video, "rtmp", QosNode.QosSource_KeyIsSendBytesSI);
		assertTrue(sent > 0);

		video.pause();
		assertEquals(MediaLiver.PAUSED, video.getStatue());
		assertEquals(0, video.start());
		assertEquals(MediaLiver.STARTED, video.getStatue());
		Phone.frames(video, 5);
		assertTrue(Phone.value(video, "rtmp", QosNode.QosSource_KeyIsSendBytesSI) > sent);

		// Pending main-looper messages run before the listener is attached, so the list below
		// holds only the injected error.
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> errors = new ArrayList<>();
		video.setOnErrorListener((error, param) -> errors.addAll(Arrays.asList(error, param)));
		// Core errors reach the listener through the main looper, which is why it is idled before
		// the check.
		video.getAivsper().onError(OnErrorListener.CHANGE_VIDEO_RATE, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(OnErrorListener.CHANGE_VIDEO_RATE, 10), errors);
		assertEquals(MediaLiver.STARTED, video.getStatue());
		video.stop();
		video.release();
	}

	@Test
	public void closingGivesBackTheCameraAndTheMicrophone() throws Exception {
		// an open that fails once the camera is open closes what it opened
		MediaLiver noUrl = new MediaLiver(Phone.media());
		// A one-slot array lets the anonymous preview source hand out the camera it is given.
		Camera[] camera = new Camera[1];
		noUrl.setPreviewSource(new PreviewSource() {
			public void onPreviewStart(CameraManager cameraManager) {
				try {
					camera[0] = Phone.camera(cameraManager);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
			public void onPreviewStop() { }
			public boolean getPrevBuffer() { return false; }
			public void onPreviewBuffer(byte[] data, int width, int height, int rotation) { }
		});
		// This open fails for lack of a URL after the preview has already started, and the camera
		// it opened is released.
		assertEquals(-1, noUrl.open());
		assertTrue(shadowOf(camera[0]).isReleased());

		// released while it streams, the session ends its microphone thread before the recorder goes
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from library threads are collected here instead of being printed;
		// the old handler is put back afterwards.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		start();
		Phone.frames(mLiver, 3);
		// The recorder is fetched by reflection before release(), so its state can be checked once
		// release() has run.
		AudioRecord record = (AudioRecord) Phone.field(Phone.field(mLiver, "mMICSource"), "mAudioRecord");
		mLiver.release();
		Phone.waitFor(() -> Phone.threads(MICSource.class) == 0);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// The recorder ends uninitialized, and no thread crashed while the microphone thread shut
		// down.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		assertEquals(Collections.emptyList(), crashes);
	}

	@Test
	public void asyncStopEndsTheSessionOnAnotherThread() throws Exception {
		start();
		mLiver.asyncStop();
		Phone.waitFor(() -> mLiver.getStatue() == MediaLiver.STOPED);
		// After asyncStop() reaches STOPED, the liver node's connection state reads 1.
		assertEquals(1, value("liver", QosNode.QosSource_KeyIsConnectionStateSI));
	}

	@Test
	public void switchCameraTakesFramesFromTheOtherCamera() throws Exception {
		start();
		Camera back = Phone.camera(mLiver);
		// The session opens on the back camera, id 0; switching opens id 1 and releases the back
		// camera.
		assertFalse(mLiver.isFontCamera());
		mLiver.switchCamera();
		assertTrue(mLiver.isFontCamera());
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		int frames = value("camera", QosNode.QosSource_KeyIsInputFramesSI);
		Phone.frames(mLiver, 10);
		assertTrue(value("camera", QosNode.QosSource_KeyIsInputFramesSI) > frames);
	}

	@Test
	public void switchFlashTurnsTheTorchOnAndOff() throws Exception {
		assertEquals(0, mLiver.open());
		CameraSource source = (CameraSource) Phone.field(mLiver, "mCameraSource");
		assertTrue(source.isFlashSupported());
		Camera.Parameters parameters = Phone.camera(mLiver).getParameters();
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
		Phone.camera(mLiver).setParameters(parameters);
		// isFlashSupported() reads the camera's current parameters: once only FLASH_MODE_OFF is
		// listed, it reports false.
		assertFalse(source.isFlashSupported());
		// Each switchFlash() call toggles between TORCH and OFF, and getFlashStatus() follows the
		// change.
		mLiver.switchFlash();
		assertTrue(mLiver.getFlashStatus());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Phone.camera(mLiver).getParameters().getFlashMode());
		mLiver.switchFlash();
		assertFalse(mLiver.getFlashStatus());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, Phone.camera(mLiver).getParameters().getFlashMode());
	}

	@Test
	public void muteKeepsSendingSilence() throws Exception {
		start();
		mLiver.setIsMute(true);
		assertTrue(mLiver.isMute());
		int audio = value("faac", QosNode.QosSource_KeyIsOutputFramesSI);
		Phone.frames(mLiver, 10);
		// While muted, the faac encoder keeps producing frames.
		assertTrue(value("faac", QosNode.QosSource_KeyIsOutputFramesSI) > audio);
		mLiver.setIsMute(false);
		assertFalse(mLiver.isMute());
	}

	@Test
	public void previewGoesToTheSurfaceView() throws Exception {
		SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
		mLiver.setPreviewSource(new DefaultSurfacePreview(view));
		assertEquals(0, mLiver.open());
		Camera camera = Phone.camera(mLiver);
		// DefaultSurfacePreview gives the camera the view's holder as its display.
		assertSame(view.getHolder(), shadowOf(camera).getPreviewDisplay());
		Camera.Size size = camera.getParameters().getPreviewSize();
		assertEquals(size.width, mLiver.getPreviewWidth());
		assertEquals(size.height, mLiver.getPreviewHeight());
		// The back camera, registered at orientation 90 in Phone.setUp, gives a preview rotation
		// of 90, which equals the camera's display orientation.
		assertEquals(90, mLiver.getPreviewRotate());
		assertEquals(shadowOf(camera).getDisplayOrientation(), mLiver.getPreviewRotate());
	}

	@Test
	public void sizeListenerHearsTheFrameSizeWhenThePreviewStarts() {
		List<Integer> sizes = new ArrayList<>();
		mLiver.setOnSizeChangeListener((width, height) -> sizes.addAll(Arrays.asList(width, height)));
		// The size listener fires during open(), when the preview starts, before the session is
		// started.
		assertEquals(0, mLiver.open());
		// the back camera is turned by 90 degrees, so the frame stands upright
		assertEquals(Arrays.asList(mLiver.getPreviewHeight(), mLiver.getPreviewWidth()), sizes);
	}

	@Test
	public void coreErrorsReachTheListener() throws Exception {
		List<Integer> errors = new ArrayList<>();
		mLiver.setOnSizeChangeListener((width, height) -> { });
		mLiver.setOnErrorListener((error, param) -> errors.addAll(Arrays.asList(error, param)));
		mLiver.setUrl("rtmp://");
		start();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MediaLiver.STOPED, mLiver.getStatue());
		assertEquals(Arrays.asList(OnErrorListener.COMPLETE_LIVER_ERROR, 0, OnErrorListener.OPEN_UIRL_FAIL, 0), errors);

		errors.clear();
		mLiver.setUrl("rtmp://localhost/live/test");
		// From STOPED, start() works again with a good URL, without another open().
		assertEquals(0, mLiver.start());
		mLiver.getAivsper().onError(OnErrorListener.CHANGE_VIDEO_RATE, 20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(OnErrorListener.CHANGE_VIDEO_RATE, 20), errors);
		// CHANGE_VIDEO_RATE with param 20 also sets the camera source's mTargetRate to 20.
		assertEquals(20, ((CameraSource) Phone.field(mLiver, "mCameraSource")).mTargetRate);
		assertEquals(MediaLiver.STARTED, mLiver.getStatue());
		int sent = sent();
		Phone.frames(mLiver, 5);
		assertTrue(sent() > sent);
	}

	@Test
	public void waterMarkThatFitsBecomesAFilter() throws Exception {
		byte[] image = {1, 2, 3, 4, 5, 6};
		// A 100x50 mark at (10, 20) becomes a watermark filter that carries the mark's width,
		// height, position and image length.
		mLiver.getMedia().setWaterMark(new ByteArrayInputStream(Phone.waterMark(100, 50, 10, 20, image)));
		assertEquals(0, mLiver.open());
		VFiltersSource filters = (VFiltersSource) Phone.field(mLiver, "mVFiltersSource");
		long mark = filters.getFilter(AVFilterUtils.AVWATER_FILTER);
		assertNotEquals(0, mark);
		assertEquals(100, AVFilterUtils.getValue(mark, AVFilterUtils.AVWaterMark_KeyIsWidthSI, -1));
		assertEquals(50, AVFilterUtils.getValue(mark, AVFilterUtils.AVWaterMark_KeyIsHeightSI, -1));
		assertEquals(10, AVFilterUtils.getValue(mark, AVFilterUtils.AVWaterMark_KeyIsPosXSI, -1));
		assertEquals(20, AVFilterUtils.getValue(mark, AVFilterUtils.AVWaterMark_KeyIsPosYSI, -1));
		// The buffer key reports the image's length, 6 bytes.
		assertEquals(image.length, AVFilterUtils.getValue(mark, AVFilterUtils.AVWaterMark_KeyIsBufferU8PAFUN, -1));

		MediaLiver across = new MediaLiver(Phone.media());
		across.setUrl("rtmp://localhost/live/test");
		// Placed at x 300, the 100-pixel-wide mark runs to x 400, and this session creates no
		// watermark filter: getFilter returns 0.
		across.getMedia().setWaterMark(new ByteArrayInputStream(Phone.waterMark(100, 50, 300, 20, image)));
		assertEquals(0, across.open());
		assertEquals(0, ((VFiltersSource) Phone.field(across, "mVFiltersSource")).getFilter(AVFilterUtils.AVWATER_FILTER));
		across.release();
	}

	@Test
	public void focusAreasAndAutoFocusGoToTheCamera() throws Exception {
		CameraManager[] manager = new CameraManager[1];
		mLiver.setPreviewSource(new PreviewSource() {
			public void onPreviewStart(CameraManager cameraManager) { manager[0] = cameraManager; }
			public void onPreviewStop() { }
			public boolean getPrevBuffer() { return false; }
			public void onPreviewBuffer(byte[] data, int width, int height, int rotation) { }
		});
		assertEquals(0, mLiver.open());
		Camera camera = Phone.camera(manager[0]);
		// The area is a 100-unit square held inside -1000..999: (2000, -2000) becomes x 900..999
		// and y -1000..-901.
		manager[0].addFocusArea(2000, -2000);
		assertEquals(new Rect(900, -1000, 999, -901), camera.getParameters().getFocusAreas().get(0).rect);
		// the camera takes one area, so the next tap moves it
		manager[0].addFocusArea(0, 0);
		List<Camera.Area> areas = camera.getParameters().getFocusAreas();
		assertEquals(1, areas.size());
		// (0, 0) gives a square centred on the origin, (-50, -50) to (49, 49).
		assertEquals(new Rect(-50, -50, 49, 49), areas.get(0).rect);
		// a tap at the screen's top right: the preview is turned by 90 degrees, so the axes swap
		DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
		((CameraSource) Phone.field(mLiver, "mCameraSource")).addFocusArea(screen.widthPixels, 0);
		// The screen's right edge maps to camera x -1000..-901, and its top edge to camera y
		// 900..999.
		assertEquals(new Rect(-1000, 900, -901, 999), camera.getParameters().getFocusAreas().get(0).rect);

		manager[0].autoFocus();
		// autoFocus() makes the camera request an autofocus.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}
}
