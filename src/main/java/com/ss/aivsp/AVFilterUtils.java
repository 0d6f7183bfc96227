/*
 * Static bridge to native image filters addressed by long handles. _create makes a filter of a
 * given type, and setValue and getValue write and read its settings by integer key.
 * createWaterMarkFilter builds a watermark filter from an AVWaterMark and the stream's pixel
 * format. No method here releases a handle.
 */
package com.ss.aivsp;

public class AVFilterUtils {

	/**
	 * Filter type codes passed to _create; createWaterMarkFilter uses only AVWATER_FILTER.
	 */
	public static final int AVCROPER_FILTER = 0;
	public static final int AVROTATER_FILTER = 1;
	public static final int AVWATER_FILTER 	= 2;

	/**
	 * Keys for all three filters share one numbering from 0 to 19, and no two keys are equal. The
	 * prefix names the filter each key belongs to.
	 */
	public static final int AVWaterMark_KeyIsBufferU8PAFUN 		= 0;
	public static final int AVWaterMark_KeyIsWidthSI 			= 1;
	public static final int AVWaterMark_KeyIsHeightSI 			= 2;
	public static final int AVWaterMark_KeyIsPosXSI 				= 3;
	public static final int AVWaterMark_KeyIsPosYSI 				= 4;
	public static final int AVWaterMark_KeyIsFormatSI 			= 5;	// 图像的格式 12yuv 为值为0，其他的以后再定
	
	public static final int AVRotater_KeyIsFormatSI 				= 6;	// 图像的格式 12yuv 为值为0，其他的以后再定
	public static final int AVRotater_KeyIsRotationSI 			= 7;
	public static final int AVRotater_KeyIsWidthSI 				= 8;
	public static final int AVRotater_KeyIsHeightSI 				= 9;
	
	public static final int AVCroper_KeyIsDstFormatSI 			= 10;
	public static final int AVCroper_KeyIsDstWidthSI 			= 11;
	public static final int AVCroper_KeyIsDstHeightSI 			= 12;
	public static final int AVCroper_KeyIsSrcFormatSI 			= 13;
	public static final int AVCroper_KeyIsSrcWidthSI 			= 14;
	public static final int AVCroper_KeyIsSrcHeightSI 			= 15;
	public static final int AVCroper_KeyIsCropLeftSI 			= 16;
	public static final int AVCroper_KeyIsCropRightSI 			= 17;
	public static final int AVCroper_KeyIsCropTopSI 				= 18;
	public static final int AVCroper_KeyIsCropBottomSI 			= 19;
	
	/**
	 * Returns the new handle after six setValue calls. The int results of those calls are
	 * discarded, so a rejected setting is not reported. mark and info must be non-null.
	 */
	public static final long createWaterMarkFilter(AVWaterMark mark, AVMediaInfo info) {
		long filterHandle = AVFilterUtils._create(AVWATER_FILTER);
		AVFilterUtils.setValue(filterHandle, AVFilterUtils.AVWaterMark_KeyIsWidthSI, mark.getWidth());
		AVFilterUtils.setValue(filterHandle, AVFilterUtils.AVWaterMark_KeyIsHeightSI, mark.getHeight());
		AVFilterUtils.setValue(filterHandle, AVFilterUtils.AVWaterMark_KeyIsPosXSI, mark.getPosX());
		AVFilterUtils.setValue(filterHandle, AVFilterUtils.AVWaterMark_KeyIsPosYSI, mark.getPosY());
		// The stored pixel format is first mapped through AVPixUtils.getImageFormat into the
		// filter's format code.
		AVFilterUtils.setValue(filterHandle, AVFilterUtils.AVWaterMark_KeyIsFormatSI, AVPixUtils.getImageFormat(info.getPixFormat()));
		AVFilterUtils.setValue(filterHandle, AVFilterUtils.AVWaterMark_KeyIsBufferU8PAFUN, mark.getBuffer());
		return filterHandle;
	}

	private static final native long _create(int type);
	
	/**
	 * The byte[] and int overloads reach the matching native _setValue by argument type.
	 */
	public static final int setValue(long handle, int keyIs, byte[] value) {
		return _setValue(handle, keyIs, value);
	}
	public static final int setValue(long handle, int keyIs, int value) {
		return _setValue(handle, keyIs, value);
	}
	public static final int getValue(long handle, int keyIs, int defaultValue) {
		return _getValue(handle, keyIs, defaultValue);
	}

	public static final native int _setValue(long handle, int keyIs, byte[] buffer);
	public static final native int _setValue(long handle, int keyIs, int value); 
	public static final native int _getValue(long handle, int keyIs, int defaultValue);

}
