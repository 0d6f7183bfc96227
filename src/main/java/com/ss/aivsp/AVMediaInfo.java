/*
 * Mutable settings for one stream's video and audio, read by AVLiver.setMediaInfo and by
 * AVFilterUtils.createWaterMarkFilter. A few setters derive other fields: setVideoResolution fills
 * width and height from VIDEO_RESOLUTIONS, setOrientation may set rotation, and the watermark
 * setters load an AVWaterMark. Unset I-frame intervals fall back to values computed from the frame
 * rate.
 */
package com.ss.aivsp;

import java.io.IOException;
import java.io.InputStream;

public class AVMediaInfo {

	public final static int VIDEO_RESOLUTION_320P 	= 0;
	public final static int VIDEO_RESOLUTION_360P 	= 1;
	public final static int VIDEO_RESOLUTION_480P	= 2;
	public final static int VIDEO_RESOLUTION_540P 	= 3;
	public final static int VIDEO_RESOLUTION_720P 	= 4;
	public final static int VIDEO_RESOLUTION_1080P 	= 5;
	public final static int TARGET_VIDEO_RATE 		= 15;
	public final static int LANDSCAPE 				= 1;
	public final static int PORTRAIT 				= 0;
	/**
	 * Rows are width then height, indexed by the VIDEO_RESOLUTION_* codes. For example,
	 * VIDEO_RESOLUTION_720P (4) gives 720 by 1280.
	 */
	public final static int VIDEO_RESOLUTIONS[][] = {
		{320, 560},
		{368, 640},
		{480, 848},
		{544, 960},
		{720, 1280},
		{1080, 1920}
	};
	

	private AVUri mUri;
	/**
	 * The defaults of 368 by 640 equal the VIDEO_RESOLUTION_360P row, which matches the default
	 * mVideoResolution.
	 */
	private int mWidth 					= 368;
	private int mHeight 				= 640;
	private int mVideoRate 				= TARGET_VIDEO_RATE;
	/**
	 * -1 means unset for pixel format, I-frame intervals, sample format, maximum bitrate and
	 * maximum B-frames. Only the I-frame getters substitute a derived value for it.
	 */
	private int mPixFormat 				= -1;
	private int mRotation 				= 0;
	private int mMaxIInterval 			= -1;
	private int mMinIInterval 			= -1;
	private boolean mAutoFocus 			= false;
	private int mSampleRate;
	private int mSampleFormat 			= -1;
	private int mSampleChannel;
	private int mAudioBitrate;
	private int mVideoBitrate;
	private int mVideoMaxBitrate 		= -1;
	private int mVideoMaxBFrames 		= -1;
	private int mVideoResolution 		= VIDEO_RESOLUTION_360P;
	private boolean mIsHWEnc 			= false;
	private boolean mIsFrontCamera 		= false;	
	private int mOrientation			= PORTRAIT;
	private AVWaterMark mWaterMark;

	public AVWaterMark getWaterMark() {
		return mWaterMark;
	}

	public void setIsHardWareEnc(boolean isHWEnc) {
		this.mIsHWEnc 		= isHWEnc;
	}

	public boolean isHardWareEnc() {
		return mIsHWEnc;
	}

	public int getRotation() {
		return mRotation;
	}

	public void setRotation(int rotation) {
		this.mRotation = rotation;
	}
	
	public void setPixFormat(int pixFormat) {
		this.mPixFormat = pixFormat;
	}

	public int getPixFormat() {
		return mPixFormat;
	}

	protected void setWidth(int width) {
		this.mWidth = width;
	}

	public int getWidth() {
		return mWidth;
	}
	
	/**
	 * Stores the code as given but clamps the table index to 1080P. For example, 7 is stored as 7
	 * yet sets 1080 by 1920. A negative code is stored and then throws
	 * ArrayIndexOutOfBoundsException before width and height change.
	 */
	public void setVideoResolution(int videoResolution) {
		this.mVideoResolution = videoResolution;
		if(videoResolution > AVMediaInfo.VIDEO_RESOLUTION_1080P) {
			videoResolution = AVMediaInfo.VIDEO_RESOLUTION_1080P;
		}
		
		this.setWidth(AVMediaInfo.VIDEO_RESOLUTIONS[videoResolution][0]);
		this.setHeight(AVMediaInfo.VIDEO_RESOLUTIONS[videoResolution][1]);
	}

	protected void setHeight(int height) {
		this.mHeight = height;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getVideoRate() {
		return mVideoRate;
	}

	public void setVideoRate(int videoRate) {
		this.mVideoRate = videoRate;
	}

	public int getVideoMaxBitrate() {
		return mVideoMaxBitrate;
	}
	
	public void setVideoMaxBitrate(int maxBitrate) {
		this.mVideoMaxBitrate = maxBitrate;
	}
	
	public int getVideoMaxBFrame() {
		return mVideoMaxBFrames;
	}
	
	public void setVideoMaxBFrame(int maxBFrames) {
		this.mVideoMaxBFrames = maxBFrames;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.mSampleRate = sampleRate;
	}

	public int getSampleFormat() {
		return mSampleFormat;
	}

	public void setSampleFormat(int sampleFormat) {
		this.mSampleFormat = sampleFormat;
	}

	public void setChannel(int channel) {
		this.mSampleChannel = channel;
	}

	public int getChannel() {
		return mSampleChannel;
	}

	public void setUri(AVUri uri) {
		this.mUri = uri;
	}

	public AVUri getUri() {
		return mUri;
	}

	public void setAudioBitrate(int bitrate) {
		this.mAudioBitrate = bitrate;
	}

	public int getAudioBitrate() {
		return mAudioBitrate;
	}

	public void setVideoBitrate(int bitrate) {
		this.mVideoBitrate = bitrate;
	}

	public int getVideoBitrate() {
		return mVideoBitrate;
	}

	public int getVideoResolution() {
		return mVideoResolution;
	}
	
	/**
	 * Replaces any earlier watermark. If load throws IOException, the exception propagates and the
	 * previous watermark stays.
	 */
	public void setWaterMarkPath(String path) throws IOException {
		this.mWaterMark = AVWaterMark.load(path, 0);
	}
	
	public void setWaterMark() {
		
	}

	public void setWaterMark(InputStream waterMark) throws IOException {
		this.mWaterMark = AVWaterMark.load(waterMark, 0);
	}
	
	public void setVideoMaxIInterval(int videoMaxIntervalTime) {
		this.mMaxIInterval = videoMaxIntervalTime;
	}
	
	public void setMinIInterval(int minIInterval) {
		this.mMinIInterval = minIInterval;
	}

	/**
	 * With no explicit value, the maximum interval equals the frame rate, for example 15 at the
	 * default rate.
	 */
	public int getVideoMaxIInterval() {
		if(this.mMaxIInterval != -1) {
			return this.mMaxIInterval;
		}
		return mVideoRate;
	}

	public int getVideoMinIInterval() {
		if(this.mMinIInterval != -1) {
			return this.mMinIInterval;
		}
		// The default minimum is half the frame rate rounded down by the shift, for example 15 >>
		// 1 = 7.
		return mVideoRate >> 1;
	}
	
	public void setIsFrontCamera(boolean isFrontCamera) {
		this.mIsFrontCamera = isFrontCamera;
	}

	public boolean isFrontCamera() {
		return this.mIsFrontCamera;
	}
	
	public void setAutoFocus(boolean autoFocus) {
		this.mAutoFocus = autoFocus;
	}
	
	public boolean getAutoFocus() {
		return this.mAutoFocus;
	}
	
	public void setOrientation(int orientation) {
		// Other values are ignored. Only LANDSCAPE changes rotation, setting it to 270; PORTRAIT
		// keeps the rotation already stored.
		if(orientation != AVMediaInfo.LANDSCAPE && orientation != AVMediaInfo.PORTRAIT) {
			return;
		}
		this.mOrientation = orientation;
		if(this.mOrientation == AVMediaInfo.LANDSCAPE) {
			this.mRotation = 270;
		}
	}

	public int getOrientation() {
		return this.mOrientation;
	}
	
	/**
	 * AVLiver.setMediaInfo forwards these only when positive, so setting one to 0 or less stops it
	 * from being sent.
	 */
	private int mMinVideoBitrate = 200;
	private int mStepChangeBitrate = 100;
	private int mUpBitrateTime = 1200;

	public int getMinVideoBitrate() {
		return mMinVideoBitrate;
	}

	public void setVideoMinBitrate(int minVideoBitrate) {
		mMinVideoBitrate = minVideoBitrate;
	}

	public int getStepOfChangeBitrate() {
		return mStepChangeBitrate;
	}

	public void setStepOfChangeBitrate(int stepChangeBitrate) {
		mStepChangeBitrate = stepChangeBitrate;
	}

	public int getUpBitrateTime() {
		return mUpBitrateTime;
	}

	public void setUpBitrateTime(int upBitrateTime) {
		mUpBitrateTime = upBitrateTime;
	}

}
