/*
 * Immutable pair of an error code and its value, constructed only inside this package.
 */
package com.ss.aivsp;

public class AVCoreMsg {
	private int mError;
	private int mValue;
	
	
	AVCoreMsg(int error, int value) {
		this.mError = error;
		this.mValue = value;
	}

	public int getError() {
		return mError;
	}

	public int getValue() {
		return mValue;
	}

}
