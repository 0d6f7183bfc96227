/*
 * Abstract source tied to the aivsp native library. open() runs the base open and then registers
 * the safe handle with native code. Native errors are passed to the listener set by
 * setErrorListener.
 */
package com.ss.aivsp;

public abstract class AIVSPer extends AVSource {
	static {
		System.loadLibrary("aivsp");
	}

	public QosGlean getQosGlean() {
		return _getQosGlean(mSafeHandle, getType());
	}

	@Override
	public int open() {
		int ret = super.open();
		_register(mSafeHandle);
		return ret;
	}

	protected void onError(int error, int value) {
		// Call setErrorListener before any error arrives, because the listener is used here
		// without a null check.
		mOnErrorListener.onError(error, value);
	}

	private static final native QosGlean _getQosGlean(long handle, int type);

	private final native void _register(long handle);

	private final native void _sendWraperStatue(long handle, int errMsg);

	private OnErrorListener mOnErrorListener;

	public void setErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void sendWraperStatue(int errMsg) {
		_sendWraperStatue(mSafeHandle, errMsg);
	}

}
