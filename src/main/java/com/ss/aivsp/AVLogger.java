/*
 * Level-filtered logging to Android Log under one tag, with each message formatted as <tag>msg.
 * Each level is one bit of the shared LogTurnOn mask. The mask is loaded from native code when the
 * class loads, and turnOn updates both the Java copy and the native one.
 */
package com.ss.aivsp;

import android.util.Log;

public class AVLogger {
	private static final String TAG = "aivsp";
	
	public static final boolean DEBUG = false;
	public static final int LOG_VERBOSE = 0;
	public static final int LOG_DEBUG = 0x1;
	
	public static final int LOG_INFO = 0x2;
	public static final int LOG_TRACK = 0x3;
	public static final int LOG_KILL = 0x4;
	
	public static final int LOG_WARN = 0x5;
	public static final int LOG_ERROR = 0x6;

	public static final String FORMAT = "<%s>%s";
	public static int LogTurnOn = 0x70;
	static {
		System.loadLibrary("aivsp");
		LogTurnOn = _getStatus();
	}
	
	private static final native void _turnOn(int level, int isTurnOn);
	private static final native int _getStatus();

	/**
	 * Clears bit who and then ORs in isTurnOn, so isTurnOn must be 0 or 1. For example, who=5
	 * (LOG_WARN) with isTurnOn=0 turns 0x70 into 0x70 & ~0x20 = 0x50.
	 */
	public static void turnOn(int who, int isTurnOn) {
		int mask = 0x1 << who;
		mask = ~mask;
		LogTurnOn &= mask;
		LogTurnOn |= isTurnOn << who;
		_turnOn(who, isTurnOn);
	}
	
	public static void i(final String tag, final String msg) {
		if((LogTurnOn >> LOG_INFO & 0x1) == 0x1) {
			Log.i(TAG, String.format(FORMAT, tag, msg));
		}
	}

	public static void d(final String tag, final String msg) {
		if((LogTurnOn >> LOG_DEBUG & 0x1) == 0x1) {
			Log.d(TAG, String.format(FORMAT, tag, msg));
		}
	}

	public static void w(final String tag, final String msg) {
		if((LogTurnOn >> LOG_WARN & 0x1) == 0x1) {
			Log.w(TAG, String.format(FORMAT, tag, msg));
		}
	}

	/**
	 * The track and kill levels both log at Android debug priority, but each is gated by its own
	 * bit.
	 */
	public static void t(final String tag, final String msg) {
		if((LogTurnOn >> LOG_TRACK & 0x1) == 0x1) {
			Log.d(TAG, String.format(FORMAT, tag , msg));
		}
	}

	public static void k(final String tag, final String msg) {
		if((LogTurnOn >> LOG_KILL & 0x1) == 0x1) {
			Log.d(TAG, String.format(FORMAT, tag , msg));
		}
	}

	public static void e(final String tag, final String msg) {
		if((LogTurnOn >> LOG_ERROR & 0x1) == 0x1) {
			Log.e(TAG, String.format(FORMAT, tag, msg));
		}
	}

}
