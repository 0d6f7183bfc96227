/*
 * Unit tests for SyncClock's drop decisions, run against 44100 Hz audio in 1024-sample buffers and
 * 25 fps video.
 */
package com.ss.aivsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SyncClockTest {

	/** 1024 samples a buffer at 44100 Hz: 23.2 ms of audio each; video at 25 fps: 40 ms a frame. */
	private final SyncClock mClock = new SyncClock(null);

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own clock.
	 */
	public SyncClockTest() {
		mClock.setAudioSampleHz(44100, 1024);
		mClock.setVideoFrameRate(25);
	}

	@Test
	public void videoFramesFollowHowFarAudioLeads() {
		assertEquals(0, mClock.isDropVideoFrame());
		mClock.setAudioFrames(10);
		assertEquals(2, mClock.isDropVideoFrame());
		mClock.setVideoFrame(5);
		assertEquals(1, mClock.isDropVideoFrame());
		mClock.setVideoFrame(6);
		assertEquals(0, mClock.isDropVideoFrame());
	}

	@Test
	public void audioIsDroppedOnceItLeadsByMoreThanHalfASecond() {
		assertFalse(mClock.isDropAudioFrame());
		// 100 buffers come to about 2322 ms of audio. 46 frames (1840 ms) leave a 482 ms lead,
		// while 45 frames (1800 ms) leave 522 ms, past half a second.
		mClock.setAudioFrames(100);
		mClock.setVideoFrame(46);
		assertFalse(mClock.isDropAudioFrame());
		mClock.setVideoFrame(45);
		assertTrue(mClock.isDropAudioFrame());
	}
}
