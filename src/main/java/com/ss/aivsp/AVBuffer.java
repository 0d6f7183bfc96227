/*
 * Holder for one media buffer whose public fields are filled from outside. mHandle points to
 * native data, which getValue reads by key.
 */
package com.ss.aivsp;

public class AVBuffer {
	public byte[] mBuffer;
	public int mSize;
	public int mType = 0;
	public int mLength;
	public long mTimeStamp;
	public long mHandle;
	
	public boolean isEof() {
		// A zero handle also counts as end of stream, so isEof and isEmpty both hold for an empty
		// buffer.
		return this.mType == AVMedia.AV_EOF_BUFFER || this.mHandle == 0;
	}
	
	public int getType() {
		return mType;
	}
	
	public int getValue(int keyIs, int defaultValue) {
		return _getValue(mHandle, keyIs, defaultValue);
	}
	
	private static final native int _getValue(long handle, int keyIs, int defaultValue);

	public long getTimestamp() {
		return mTimeStamp;
	}
	
	public boolean isEmpty() {
		return mHandle == 0;
	}

}
