/*
 * Base for native-backed media sources holding two handles. create() takes the safe handle from
 * the subclass's createSafe and passes it to getGeneral for the general handle. The general handle
 * is what open, close, start, stop, addSource and the value accessors use. Subclasses override
 * both methods and call create() before any other method.
 */
package com.ss.aivsp;

public abstract class AVSource {
	private long mHandle;
	protected long mSafeHandle;
	protected int mSourceType;

	public static final int OPERATION_START = 0x0;
	public static final int OPERATION_STOP = 0x1;
	public static final int OPERATION_PAUSE = 0x2;
	public static final int OPERATION_RESUME = 0x3;

	public int open() {
		if(this.mHandle != 0) {
			return _open(this.mHandle);
		}
		return -1;
	}

	/**
	 * Zeroing the handle makes a second close do nothing and makes later open calls return -1.
	 */
	public void close() {
		if(this.mHandle != 0) {
			_close(this.mHandle);
			this.mHandle = 0;
		}
	}
	
	/**
	 * Unlike open and close, start and stop pass the handle to native code even when it is zero.
	 */
	public int start() {
		return _start(this.mHandle);
	}

	public void stop() {
		_stop(this.mHandle);
	}

	/**
	 * Without overrides, createSafe and getGeneral log an error and return -1, so both handles
	 * become -1. open then passes -1 to native code, because only 0 is rejected.
	 */
	protected long createSafe() {
		AVLogger.e(this.getClass().getSimpleName(), "need over load createSafeSource");
		return -1;
	}

	protected long getGeneral(long safeHandle) {
		AVLogger.e(this.getClass().getSimpleName(), "need over load getGeneral");
		return -1;
	}

	protected int create() {
		this.mSafeHandle = this.createSafe();
		this.mHandle = this.getGeneral(this.mSafeHandle);
		return 0;
	}

	public int getType() {
		return this.mSourceType;
	}

	public long getHandle() {
		return mHandle;
	}

	/**
	 * A message from the core (OnErrorListener codes); sources that react to one override this.
	 */
	protected void onError(int message, int value) {
	}
	
	public int setValue(int keyIs, int value) {
		return AVSourceUtils.setValue(mHandle, keyIs, value);
	}

	public int setValue(int keyIs, int[] value) {
		return AVSourceUtils.setValue(mHandle, keyIs, value);
	}
	
	public void setValue(int keyIs, int num, int den) {
		AVSourceUtils.setValueOfRate(mHandle, keyIs, num, den);
	}
	
	public final int addSource(long src) {
		return _addSource(this.mHandle, src);
	}
	
	public final int addSource(AVSource src) {
		return _addSource(this.mHandle, src.getHandle());
	}

	/**
	 * A nonzero status from AVSourceUtils.getValue gives null; otherwise the string is parsed as a
	 * decimal int.
	 */
	public final Integer getValue(int keyIs) {
		String string = new String();
		int ret = AVSourceUtils.getValue(this.mHandle, keyIs, string);
		if(ret != 0) {
			return null;
		}
		return Integer.parseInt(string);
	}

	private final native int _open(long nativeHandle);
	private final native void _close(long nativeHandle);
	private final native int _start(long nativeHandle);
	private final native void _stop(long nativeHandle);
	private native int _addSource(long player, long source);
}
