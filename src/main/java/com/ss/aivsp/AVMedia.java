/*
 * Shared integer codes for buffer kinds, source kinds and connection states used across the
 * package.
 */
package com.ss.aivsp;

public class AVMedia {

	/**
	 * Buffer kind codes held in AVBuffer.mType; AVBuffer.isEof treats AV_EOF_BUFFER as end of
	 * stream.
	 */
	public final static int AV_YUV_BUFFER 		= 0;
	public final static int AV_H264_BUFFER		= 1;
	public final static int AV_VUSER_BUFFER		= 100;
	public final static int AV_VIDEO_BUFFER		= 200;
	public final static int AV_PCM_BUFFER		= 201;
	public final static int AV_AAC_BUFFER		= 202;
	public final static int AV_AUSER_BUFFER		= 300;
	public final static int AV_AUDIO_BUFFER		= 400;
	public final static int AV_QOS_BUFFER       = 700;
	public final static int AV_EOF_BUFFER		= 800;

	/**
	 * Source kind codes stored in AVSource.mSourceType and returned by getType, which AIVSPer
	 * passes to native code. They reuse buffer code values, for example 0 is both AV_YUV_BUFFER
	 * and AV_YUV_SOURCE, so the two sets must not be mixed.
	 */
	public final static int AV_YUV_SOURCE 		= 0;
	public final static int AV_CAMERA_SOURCE 		= 1;
	public final static int AV_X264_SOURCE 		= 2;
	public final static int AV_VFILTER_SOURCE 		= 3;
	public final static int AV_SURFACE_SOURCE 		= 4;
	public final static int AV_VUSER_SOURCE 		= 100;
	public final static int AV_VMC_SOURCE 		= 101;
	public final static int AV_VIDEO_SOURCE 		= 200;
	public final static int AV_PCM_SOURCE 		= 201;
	public final static int AV_MIC_SOURCE 		= 202;
	public final static int AV_FAAC_SOURCE 		= 203;
	public final static int AV_AUSER_SOURCE 		= 300;
	public final static int AV_AUDIO_SOURCE 		= 400;
	public final static int AV_RTMP_SOURCE 		= 401;
	public final static int AV_FILE_SOURCE 		= 402;
	public final static int AV_METIME_SOURCE 	= 403;
	public final static int AV_PUSER_SOURCE 		= 500;
	public final static int AV_PROTOCOL_SOURCE 	= 600;
	public final static int AV_LIVER_SOURCE 		= 601;
	public final static int AV_PLAYER_SOURCE 	= 602;
	public final static int AV_MAKER_SOURCE 		= 603;
	public final static int AV_AIVSP_SOURCE 		= 604;

	/**
	 * Connection state codes, separate from the buffer and source codes.
	 */
	public final static int IsConnectioned 		= 0;
	public final static int IsDisConnection 		= 1;
	public final static int IsRestartSuccess 	= 2;

}
