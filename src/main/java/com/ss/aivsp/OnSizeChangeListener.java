/*
 * Callback through which MediaLiver reports new output video dimensions.
 */
package com.ss.aivsp;

public interface OnSizeChangeListener {

	/**
	 * 输出的视频的宽高发生了改变（CHANGE_VIDEO_SIZE）
	 */
	void onSizeChange(int width, int height);
}
