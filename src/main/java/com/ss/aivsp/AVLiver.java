/*
 * Live-streaming pipeline object. The constructor tags it AV_LIVER_SOURCE and calls
 * AVSource.create, which gets the safe and general native handles from the createSafe and
 * getGeneral overrides below. Input and output sources are attached with addSource. Encoding
 * settings go to native code through the safe handle, either one at a time or all together from an
 * AVMediaInfo.
 */
package com.ss.aivsp;

public class AVLiver extends AIVSPer {
	
	public static final int RESET_SYNC = 0;

	/**
	 * Keys for _setValue; setMediaInfo uses only the minimum bitrate, bitrate step and up-bitrate
	 * time keys.
	 */
	public static final int KeyIsStepOfFramerateSI = 0;
	public static final int KeyIsMinVideoRateSI = 1;
	public static final int KeyIsMinVideoBitrateSI 	= 2;
	public static final int KeyIsStepOfBitrateSI 	= 3;
	public static final int KeyIsVideoBitrateSI = 4;
	public static final int KeyIsAudioBitrateSI = 5;
	public static final int KeyIsVideoResolutionSI = 6;
	public static final int KeyIsVideoRateSI = 7;
	public static final int KeyIsUpBitrateTimeSI = 8;
	
	/**
	 * create() depends on the createSafe and getGeneral overrides below. mSourceType is set first,
	 * so getType() is correct from construction.
	 */
	public AVLiver() {
		mSourceType = AVMedia.AV_LIVER_SOURCE;
		create();
	}

	/**
	 * Every setIn and setOut overload makes the same addSource call, so the method name does not
	 * tell addSource which role the source plays.
	 */
	public int setInVideoSource(long src) {
		return addSource(src);
	}
	
	public int setInAudioSource(long src) {
		return addSource(src);
	}
	
	public int setInVideoSource(AVSource src) {
		return addSource(src);
	}
	
	public int setInAudioSource(AVSource src) {
		return addSource(src);
	}
	
	public int setOutSource(long src) {
		return addSource(src);
	}

	public int setOutSource(AVSource src) {
		return addSource(src);
	}

	@Override
	protected long createSafe() {
		return _createSafe();
	}
	
	@Override
	protected long getGeneral(long handle) {
		return _getGeneral(handle);
	}

	public void setBitrate(int type, int bitrate) {
		_setBitrate(this.mSafeHandle, type, bitrate);
	}

	public void setVideoResolution(int videoResolution) {
		_setVideoResolution(this.mSafeHandle, videoResolution);
	}
	
	public void setVideoRate(int fps) {
		_setVideoRate(this.mSafeHandle, fps);
	}

	/**
	 * Sets resolution, video bitrate (type 0), audio bitrate (type 1) and frame rate
	 * unconditionally. The last three keys are sent only when positive, so a value of 0 or less
	 * leaves the native setting untouched.
	 */
	public void setMediaInfo(AVMediaInfo info) {
		this.setVideoResolution(info.getVideoResolution());
		this.setBitrate(0, info.getVideoBitrate());
		this.setBitrate(1, info.getAudioBitrate());
		this.setVideoRate(info.getVideoRate());
		if(info.getMinVideoBitrate() > 0) {
			_setValue(this.mSafeHandle, AVLiver.KeyIsMinVideoBitrateSI, info.getMinVideoBitrate());
		}
		if(info.getStepOfChangeBitrate() > 0) {
			_setValue(this.mSafeHandle, AVLiver.KeyIsStepOfBitrateSI, info.getStepOfChangeBitrate());
		}		
		if(info.getUpBitrateTime() > 0) {
			_setValue(this.mSafeHandle, AVLiver.KeyIsUpBitrateTimeSI, info.getUpBitrateTime());
		}				
	}
	
	private static final native long _createSafe();
	private static final native long _getGeneral(long handle);
	private static final native void _setBitrate(long safeHandle, int type, int bitrate);
	private static final native void _setVideoResolution(long safeHandle, int videoResolution);
	private static final native void _setVideoRate(long safeHandle, int fps);
	private static final native int _setValue(long handle, int keyIs, int value); 
}
