/*
 * Checks that, with hardware encoding on, frames pass through a shadowed H.264 MediaCodec encoder
 * and reach the RTMP writer. It also checks that a bitrate change shows on the encoder's node
 * while frames keep flowing, and that stop ends the encoder thread within a second. The colour and
 * pixel formats are static on VideoCodec, so tearDown puts them back after each test.
 */
package com.ss.aivsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class HardwareEncoderTest {

	@After
	public void tearDown() {
		// These settings outlive a test because they are static, so they are reset to -1 here,
		// whatever the test's outcome.
		VideoCodec.setFormat(-1);
		VideoCodec.setColorFormat(-1);
	}

	@Test
	public void phoneEncoderCarriesTheFramesToTheRtmpWriter() throws Exception {
		Phone.setUp();
		// an H.264 encoder that hands its input on as output
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
				(in, out) -> out.put(in)));
		// The encoder's semi-planar YUV420 colour format and the NV12 pixel format describe the
		// same layout, so they are set together.
		VideoCodec.setColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		VideoCodec.setFormat(AVPixUtils.IMAGE_PIX_NV12);
		AVMediaInfo media = Phone.media();
		media.setIsHardWareEnc(true);
		MediaLiver liver = new MediaLiver(media);
		liver.setUrl("rtmp://localhost/live/test");
		assertEquals(0, liver.open());
		assertEquals(0, liver.start());

		Phone.frames(liver, 10);
		Phone.waitFor(() -> Phone.value(liver, "vmc", QosNode.QosSource_KeyIsOutputFramesSI) > 0);
		// While encoding runs, exactly one thread has VideoCodecL code on its stack.
		assertEquals(1, Phone.threads(VideoCodecL.class));
		// The counts are saved here so the second batch of frames can be shown to raise both of
		// them.
		int encoded = Phone.value(liver, "vmc", QosNode.QosSource_KeyIsOutputFramesSI);
		int sent = Phone.value(liver, "rtmp", QosNode.QosSource_KeyIsSendBytesSI);
		assertTrue(sent > 0);

		((AVLiver) liver.getAivsper()).setBitrate(0, 900);
		// setBitrate(0, 900) takes effect at once: the encoder node's current bitrate reads 900
		// without any further frames.
		assertEquals(900, Phone.value(liver, "vmc", QosNode.QosSource_KeyIsCurrentBitrateSI));
		Phone.frames(liver, 10);
		Phone.waitFor(() -> Phone.value(liver, "vmc", QosNode.QosSource_KeyIsOutputFramesSI) > encoded);
		assertTrue(Phone.value(liver, "rtmp", QosNode.QosSource_KeyIsSendBytesSI) > sent);

		long begin = System.currentTimeMillis();
		liver.stop();
		// stop() must return within one second and leave no VideoCodecL thread behind.
		assertTrue(System.currentTimeMillis() - begin < 1000);
		assertEquals(0, Phone.threads(VideoCodecL.class));
		liver.release();
	}
}
