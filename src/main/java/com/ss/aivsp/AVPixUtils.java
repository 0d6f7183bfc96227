/*
 * Pixel format codes 0 to 8 with native helpers. createWaterMarkFilter maps AVMediaInfo's stored
 * pixel format through getImageFormat before passing it to the watermark filter.
 */
package com.ss.aivsp;

public class AVPixUtils {
	
	public static final int IMAGE_PIX_YUV420P 	= 0;
	public static final int IMAGE_PIX_NV21 		= 1;
	public static final int IMAGE_PIX_NV12 		= 2;
	public static final int IMAGE_PIX_ARGB 		= 3;
	public static final int IMAGE_PIX_RGBA 		= 4;
	public static final int IMAGE_PIX_ABGR 		= 5;
	public static final int IMAGE_PIX_BGRA 		= 6;
	public static final int IMAGE_PIX_RGB565 	= 7;
	public static final int IMAGE_PIX_YV12 		= 8;
	
	public static final native int getImageSize(int pixFormat, int width, int height, int align);
	public static final native int getImageFormat(int pixFormat);
	public static final native int saveRgb32(String filePath, Object bitmap);
}
