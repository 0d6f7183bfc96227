package com.ss.aivsp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone under Robolectric: a back camera (id 0) and a front camera (id 1) with camcorder
 * profiles, and a microphone that takes as long as a buffer lasts. CameraManager reads the cameras
 * once, so every test, and the example, registers them before it makes a MediaLiver.
 */
public final class Phone {

	public static void setUp() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// 44100 Hz, 2 channels, 16 bits: 176400 bytes a second
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / 176400);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
		ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_720P,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P, 2, 2, 2000000, 30,
						1280, 720, 3, 128000, 44100, 2));
	}

	/** The settings an app gives for a session: 360P, 15 fps, 44100 Hz stereo 16-bit. */
	static AVMediaInfo media() {
		AVMediaInfo info = new AVMediaInfo();
		info.setVideoResolution(AVMediaInfo.VIDEO_RESOLUTION_360P);
		info.setVideoRate(15);
		info.setVideoBitrate(600);
		info.setAudioBitrate(64);
		info.setSampleRate(44100);
		info.setChannel(2);
		info.setSampleFormat(AVSampleUtils.SAMPLE_16);
		return info;
	}

	/** The camera that the library has open. */
	static Camera camera(MediaLiver liver) throws ReflectiveOperationException {
		return camera(((CameraSource) field(liver, "mCameraSource")).getCameraManager());
	}

	static Camera camera(CameraManager manager) throws ReflectiveOperationException {
		return (Camera) field(manager, "mCamera");
	}

	/** A part that the library keeps to itself, such as the camera it opened. */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** A watermark file: its header, an entry of format 1, then one of format 0 holding image. */
	static byte[] waterMark(int width, int height, int posX, int posY, byte[] image) {
		ByteBuffer file = ByteBuffer.allocate(28 + 12 + 3 + 12 + image.length);
		file.put("wtmk".getBytes()).putInt(0).putInt(width).putInt(height).putInt(posX).putInt(posY).putInt(2);
		file.put("wmdt".getBytes()).putInt(3).putInt(1).put(new byte[3]);
		file.put("wmdt".getBytes()).putInt(image.length).putInt(0).put(image);
		return file.array();
	}

	/**
	 * Delivers preview frames at 15 a second as the camera does, once the microphone, where the
	 * session has one, has reached the core: SyncClock lets video through only as far as audio has come.
	 */
	public static void frames(MediaLiver liver, int count) throws Exception {
		waitFor(() -> value(liver, "mic", QosNode.QosSource_KeyIsInputFramesSI) != 0);
		ShadowCamera camera = shadowOf(camera(liver));
		for (int i = 0; i < count; i++) {
			camera.invokePreviewCallback(new byte[liver.getPreviewWidth() * liver.getPreviewHeight() * 3 / 2]);
			Thread.sleep(1000 / 15);
		}
	}

	/** A QoS value of the core's node of that name, -1 where there is none. */
	public static int value(MediaLiver liver, String name, int key) {
		for (QosNode node : liver.getAivsper().getQosGlean().getQosInfos()) {
			if (node.getName().equals(name)) {
				return node.getValue(key);
			}
		}
		return -1;
	}

	/** How many threads run code of that class, as seen from their stack traces. */
	static long threads(Class<?> type) {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(type.getName()))).count();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
