/*
 * Plain JUnit checks, without Robolectric, of the pure rules: URL schemes, scale-to-fill geometry,
 * AVMediaInfo's resolution, orientation and keyframe-interval settings, and watermark file
 * parsing.
 */
package com.ss.aivsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

public class MediaRulesTest {

	@Test
	public void urlKindsFollowTheScheme() {
		assertEquals(AVUri.RTMP, AVUri.get("rtmp://localhost/live").getType());
		assertEquals(AVUri.RTSP, AVUri.get("rtsp://localhost/live").getType());
		assertEquals(AVUri.FILE, AVUri.get("file:///sdcard/a.flv").getType());
		assertEquals(AVUri.HTTP, AVUri.get("http://localhost/a.flv").getType());
		assertEquals("rtmp://localhost/live", AVUri.get("rtmp://localhost/live").getUri());
		assertNull(AVUri.get(null));
		// A null URL and an unknown scheme both give null instead of an AVUri.
		assertNull(AVUri.get("ftp://localhost/a.flv"));
	}

	@Test
	public void scalingFillsTheScreenAndCentres() {
		AVUtils.ScaleInfo wide = AVUtils.getScaleInfoFromSize(1280, 720, 1080, 1920);
		// 1280x720 is scaled to fill 1080x1920: the height scale is 1920/720, so the width becomes
		// 3413, and x = (1080 - 3413) / 2 = -1166 after Java's truncation.
		assertArrayEquals(new int[] {3413, 1920, -1166, 0}, new int[] {wide.w, wide.h, wide.x, wide.y});
		AVUtils.ScaleInfo tall = AVUtils.getScaleInfoFromSize(720, 1280, 1920, 1080);
		assertArrayEquals(new int[] {1920, 3413, 0, -1166}, new int[] {tall.w, tall.h, tall.x, tall.y});
	}

	@Test
	public void mediaSettingsFollowTheirRules() {
		AVMediaInfo info = new AVMediaInfo();
		info.setVideoResolution(AVMediaInfo.VIDEO_RESOLUTION_720P);
		assertEquals(720, info.getWidth());
		assertEquals(1280, info.getHeight());
		// An unknown resolution value is stored as given, while the size becomes 1080x1920.
		info.setVideoResolution(9);
		assertEquals(9, info.getVideoResolution());
		assertEquals(1080, info.getWidth());
		assertEquals(1920, info.getHeight());

		info.setOrientation(AVMediaInfo.LANDSCAPE);
		assertEquals(270, info.getRotation());
		// An unknown orientation, 7, leaves LANDSCAPE in place; switching to PORTRAIT still leaves
		// the rotation at 270.
		info.setOrientation(7);
		assertEquals(AVMediaInfo.LANDSCAPE, info.getOrientation());
		info.setOrientation(AVMediaInfo.PORTRAIT);
		assertEquals(270, info.getRotation());

		info.setVideoRate(15);
		// At 15 fps the default keyframe intervals are 15 at most and 7 at least; explicit setters
		// override both.
		assertEquals(15, info.getVideoMaxIInterval());
		assertEquals(7, info.getVideoMinIInterval());
		info.setVideoMaxIInterval(30);
		info.setMinIInterval(3);
		assertEquals(30, info.getVideoMaxIInterval());
		assertEquals(3, info.getVideoMinIInterval());
	}

	@Test
	public void waterMarkFileGivesTheEntryOfFormatZero() throws IOException {
		byte[] image = {9, 8, 7, 6};
		byte[] file = Phone.waterMark(64, 32, 10, 20, image);
		AVMediaInfo info = new AVMediaInfo();
		info.setWaterMark(new ByteArrayInputStream(file));
		AVWaterMark mark = info.getWaterMark();
		assertEquals(64, mark.getWidth());
		assertEquals(32, mark.getHeight());
		assertEquals(10, mark.getPosX());
		assertEquals(20, mark.getPosY());
		// Phone.waterMark writes a format-1 entry before the image, so the parsed mark is the
		// later entry of format 0.
		assertEquals(0, mark.getFormat());
		assertArrayEquals(image, mark.getBuffer());

		byte[] badTag = file.clone();
		// A wrong leading tag, or a file one byte short, makes getWaterMark() return null.
		badTag[0] = 'x';
		info.setWaterMark(new ByteArrayInputStream(badTag));
		assertNull(info.getWaterMark());
		info.setWaterMark(new ByteArrayInputStream(Arrays.copyOf(file, file.length - 1)));
		assertNull(info.getWaterMark());
	}
}
