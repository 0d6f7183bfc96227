/*
 * Error codes passed to onError with one int parameter; MediaLiver stops recording on codes 1, 2,
 * 3, 4 and 6 and reports COMPLETE_LIVER_ERROR before the code itself.
 */
package com.ss.aivsp;

public interface OnErrorListener {

	static final int OPEN_LIVER_SUCESS = 0;  //打开推流器成功
	static final int CREATE_MEDIA_CODEC_FAIL = 1;  //创建媒体编码器失败
	static final int OPEN_UIRL_FAIL = 2;      //打开推流地址失败
	static final int SEND_BUFFER_ERROR = 3;  /*发送缓存出错*/
	static final int OPEN_CODER_ERROR = 4;   //打开编码器失败
	/**
	 * The param packs the width in its low 16 bits and the height above them.
	 */
	static final int CHANGE_VIDEO_SIZE = 5;  /*输出的视频的宽高发生了改变*/
	static final int CONNECTION_ERROR = 6;  //连接出错
	static final int CHANGE_VIDEO_RATE = 7;  /*改变编码速率*/
	static final int CHANGE_VIDEO_BITRATE = 8;  /*改变视频码率*/

	static final int COMPLETE_LIVER_ERROR = 100;   //因错误停止了推流

	void onError(int error, int param);
}
