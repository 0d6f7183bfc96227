package com.ss.aivsp;

import android.os.Handler;
import android.os.Message;

/**
 * @ClassName: MediaLiver
 * @Description:帮助客户端采用系统摄像机、MIC获取音视频流做音视频的直播
 *             概念：
 *                   CameraSource:作为从系统中采集的视频数据流，需要时经过VFiltersSource的过滤（如水印）后，
 *             设置到视频编码器中
 *             MICSource:作为从系统MIC中采集的音频数据流
 */

public class MediaLiver extends Handler implements OnErrorListener {

	public final static int CLOSED = 0; //已经关闭，没有打开推流器
	public final static int OPENED = 1; //已经打开，可以开始正式工作
	public final static int STOPED = 2; //录制已经停止
	public final static int STARTED = 3;//正在进行录制
	public final static int PAUSED = 4; //录制暂停状态

	private static final int MSG_IS_LIVER_CORE = 2; //处理推流核心部分的message
	private static final int VIDEO_SUCESS = 0x01;
	private static final int AUDIO_SUCESS = 0x02;

	private int mStatue = CLOSED;
	private long mWriterSource; //写文件的数据源
	private int mWidth;
	private int mHeight;
	private int mSourceRotation = -1;
	private AVLiver mLiver;             /*处理HAL数据的核心*/
	private AVMediaInfo mMediaInfo;     /*媒体信息*/
	private Object mLocker = new Object();

	private CameraSource mCameraSource; /*系统camera的数据源*/
	private MICSource mMICSource; /*MIC的数据源*/
	private VFiltersSource mVFiltersSource; /*Camera和filter相关的数据源*/
	protected PreviewSource mPreviewSource; /*视频显示的数据源*/
	private OnErrorListener mOnErrorListener;
	private OnSizeChangeListener mOnSizeChangeListener;
	private SyncClock mSyncClock; /*一个音视频同步的时钟*/

	public AIVSPer getAivsper() {
		return mLiver;
	}

	public void setPreviewSource(PreviewSource previewSource) {
		this.mPreviewSource = previewSource;
		// 设置Camera预览输出数据显示
		mCameraSource.setPreviewDisplay(this.mPreviewSource);
	}

	/**
	 * Orientation 1 swaps the stored width and height, so media of 1280x720 becomes 720x1280. The
	 * preview is then rotated 90 degrees and the source uses the media rotation. Any other
	 * orientation uses 0 for both.
	 */
	public MediaLiver(AVMediaInfo mediaInfo) {
		mMediaInfo = mediaInfo;

		/*创建所有的数据源*/
		mLiver = new AVLiver();     //数据处理的核心
		mSyncClock = new SyncClock(mLiver);
		mLiver.setErrorListener(this);
		//创建一个系统camera的数据源,而camera的打开操作放在MediaLiver的open()函数里面
		mCameraSource = new CameraSource(mMediaInfo, mLiver, mSyncClock);
		// 方向为1时交换宽高并设置旋转角度
		if (mMediaInfo.getOrientation() == AVMediaInfo.LANDSCAPE) {
			mSourceRotation = mMediaInfo.getRotation();//旋转角度
			int width = mMediaInfo.getWidth();
			int height = mMediaInfo.getHeight();
			mMediaInfo.setWidth(height);//宽高发生变化
			mMediaInfo.setHeight(width);
			mCameraSource.setSourceRotation(mSourceRotation);//设置源图像数据的旋转度数
			mCameraSource.setPreviewRotation(90);//设置预览图像数据的旋转度数
		} else {
			mCameraSource.setSourceRotation( 0);
			mCameraSource.setPreviewRotation( 0);
		}
		// 设置Camera预览输出数据显示
		mCameraSource.setPreviewDisplay(mPreviewSource);
	}

	/**
	* @MethodName: open
	* @Description: 打开视频和音频的数据源
	* @return: int
	*/
	public synchronized int open() {
		try {
			/*1.创建视频的数据源*/
			int source = 0;
			int ret = openVideo();
			if (ret < 0) {
				return -1;
			}
			// Results are OR-ed as bit flags: VIDEO_SUCESS is 1 and AUDIO_SUCESS is 2. With both
			// streams open, source is 3.
			source |= ret;//    <--此时的ret应该是1
			// From here a failure calls close(), which returns at once while CLOSED
			mStatue = OPENED;
			/*2.创建音频数据源*/
			ret = openAudio();
			if (ret < 0) {
				close();
				return ret;
			}
			source |= ret;  //     <--此时的ret应该是2
			// Neither stream was requested or created, so there is nothing to write.
			if (source == 0) {
				close();
				return -1;
			}
			/*3.打开source中数据输出的数据源设置*/
			ret = openWriter(source);
			if (ret == 0) {
				// The media info goes to the core only here, after the constructor swap and after
				// openVideo may have changed the pixel format.
				mLiver.setMediaInfo(mMediaInfo);
				ret = mLiver.open();
			}
			if (ret != 0) {
				close();
			}
			return ret;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	* @MethodName: close
	* @Description: 录制结束的时候，关闭推流核心和音视频数据源
	* @return: void
	*/
	public synchronized void close() {
		// Calls while CLOSED return at once, so a repeated close does nothing.
		if (mStatue == CLOSED) {
			return;
		}
		// A running session stops first, so the MIC thread ends before its recorder is released
		stop();
		/*关闭推流核心*/
		mLiver.close();
		if (mMICSource != null) {
			mMICSource.close();
			mMICSource = null;
		}
		if (mCameraSource != null) {
			mCameraSource.close();
			mCameraSource.releasePreview();
			// The camera source is created only in the constructor. Once it is nulled here, this
			// instance has no camera left.
			mCameraSource = null;
		}
		mStatue = CLOSED;
	}

	public synchronized void release() {
		close();
		mPreviewSource = null;
	}

	/**
	* @MethodName: start
	* @Description: 开始进行音视频的录制
	* @return: int
	*/
	public synchronized int start() {

		/*1.录制地址的有效性检测*/
		if (mMediaInfo.getUri() == null) {
			return -1;
		}
		if (mStatue == CLOSED) {
			return -1;
		}
		/*2. 如果是暂停状态，先恢复*/
		if (mStatue == PAUSED) {
			resume();
		}
		// Starting twice returns success without restarting the sources.
		if (mStatue == STARTED) {
			return 0;
		}

		/*3.启动音视频数据源*/
		int ret = 0;
		if (mMICSource == null && mCameraSource == null) {
			return -1;
		}
		if (mCameraSource != null) {
			if (!mCameraSource.IsPreviewing()) {
				mCameraSource.startPreview();
			}
			// Start results are summed, so any nonzero result from either source fails the whole
			// start before the core starts.
			ret += mCameraSource.start();
		}
		if (mMICSource != null) {
			ret += mMICSource.start();
		}

		if (ret != 0) {
			return -1;
		}
		/*启动推流核心*/
		ret = mLiver.start();
		if (ret != 0) {
			return ret;
		}
		mStatue = STARTED;
		return 0;
	}

	/**
	* @MethodName: stop
	* @Description: 停止录制的操作
	* @return: void
	*/
	public synchronized void stop() {
		synchronized (mLocker) {
			// Only CLOSED is refused by start(), so a STOPED liver can be started again.
			if (mStatue != STARTED && mStatue != PAUSED) {
				return;
			}
			/*1.停止视频和音频数据源*/
			if (mMICSource == null && mCameraSource == null) {
				return ;
			}
			if (mCameraSource != null) mCameraSource.stop();
			if (mMICSource != null) mMICSource.stop();
			/*2.中止core部分的工作*/
			mLiver.stop();
			mStatue = STOPED;
		}
	}

	/**
	* @MethodName: asyncStop
	* @Description: 在后台线程中停止录制
	* @return: void
	*/
	public synchronized void asyncStop() {
		synchronized (mLocker) {
			// The thread calls stop(), which locks this object. It therefore runs only after the
			// caller has left this method.
			new LiverThread(this,LiverThread.IS_STOP).start();
		}
	}

	/**
	* @ClassName: LiverThread
	* @Description: 在后台线程中执行推流器的操作
	*/
	public static class LiverThread extends Thread {

		public final static int IS_STOP = 0;
		public final static int IS_PAUSE = 1;

		MediaLiver mLiver;
		int mOperation;

		public LiverThread(MediaLiver liver,int operation) {
			mLiver = liver;
			mOperation = operation;
		}

		@Override
		public void run() {
			if(mOperation == IS_STOP) mLiver.stop();
			else if(mOperation == IS_PAUSE) mLiver.pause();
		}
	}

	/**
	* @MethodName: pause
	* @Description: 暂停录制，释放预览，暂停音视频数据源
	* @return: void
	*/
	public synchronized void pause() {
		// The preview is released before the state check, so it drops even when recording is not
		// STARTED.
		if (mCameraSource.IsPreviewing()){
			mCameraSource.releasePreview();
		}
		if (mStatue != STARTED) {
			return;
		}
		mCameraSource.pause();
		if (mMICSource != null) mMICSource.pause();
		mStatue = PAUSED;
	}

	/**
	* @MethodName: resume
	* @Description: 音视频的恢复录制
	* @return: void
	*/
	public synchronized void resume() {
		// The preview restarts before the state check, whatever the state is.
		if (!mCameraSource.IsPreviewing()){
			mCameraSource.startPreview();
		}
		if (mStatue != PAUSED) {
			return;
		}
		mCameraSource.resume();
		if (mMICSource != null) mMICSource.resume();
		mStatue = STARTED;
	}

	/**
	* @MethodName: setUrl
	* @Description: 改变录制视频的存放地址
	* @param: 视频的全路径地址
	* @return: void
	*/
	public void setUrl(String url) {
		mMediaInfo.setUri(AVUri.get(url));
		if (mMediaInfo.getUri() == null)  return;
		//文件类型的地址需要重置写文件数据源的路径
		if (mMediaInfo.getUri().getType() == AVUri.RTMP) {
			// This is the URL key openWriter sets on the writer source.
			AVSourceUtils.setValue(mWriterSource, AVSourceUtils.RTMPSource_KeyIsRTMPUrl,mMediaInfo.getUri().getUri());
		}
	}

	public int getStatue() {
		return mStatue;
	}

	public AVMediaInfo getMedia() {
		return mMediaInfo;
	}

	public boolean isStarted() {
		return mStatue == STARTED;
	}

	/**
	* @MethodName: switchCamera
	* @Description: 切换前后摄像头
	* @return: void
	*/
	public void switchCamera() {
		if (mCameraSource != null && mCameraSource.canSwitchCamera()) {
			//切换camera
			if (mCameraSource.switchCamera()) {
				resetVideo();
			}
		}
	}

	/**
	* @MethodName : setIsMute
	* @Description: 设置音频数据是不是要发送出去
	* @param: mute true 不发送 ， false 发送
	* @return : void
	*/
	public void setIsMute(boolean mute) {
		if (null != mMICSource) mMICSource.setIsMute(mute);
	}

	/**
	* @MethodName : isMute
	* @Description: 判断音频数据是否是静音
	* @return : boolean
	*/
	public boolean isMute() {
		if (mMICSource != null) return mMICSource.isMute();
		return false;
	}

	/**
	* @MethodName : isFontCamera
	* @Description: 是否是前置摄像头
	* @return : boolean
	*/
	public boolean isFontCamera() {
		if (mCameraSource != null) return mCameraSource.isFontCamera();
		return false;
	}

	/**
	* @MethodName : getFlashStatus
	* @Description: 判断闪光灯的状态，是开还是关
	* @return : boolean
	*/
	public boolean getFlashStatus() {
		if (mCameraSource != null) return mCameraSource.getFlashStatus();
		return false;
	}

	/**
	* @MethodName : switchFlash
	* @Description: 手动设置闪光灯的状态
	* @return : void
	*/
	public void switchFlash() {
		if (mCameraSource != null) mCameraSource.switchFlash();
	}

	/** 获取显示宽度 */
	public int getPreviewWidth() {
		return mCameraSource.getCameraFrameWidth();
	}

	/** 获取显示高度 */
	public int getPreviewHeight() {
		return mCameraSource.getCameraFrameHeight();
	}

	/** 获取显示旋转角度 */
	public int getPreviewRotate() {
		return mCameraSource.getDisplayRotation();
	}

	public void handleMessage(Message msg) {
		if (msg.obj == null || !(msg.obj instanceof AVCoreMsg)) return;
		int error, param;
		AVCoreMsg msgPacket = (AVCoreMsg) msg.obj;
		error = msgPacket.getError();
		param = msgPacket.getValue();
		// Fatal errors stop recording first. The listener then gets COMPLETE_LIVER_ERROR and
		// afterwards the original error, as two callbacks.
		if (error == OnErrorListener.CREATE_MEDIA_CODEC_FAIL
				|| error == OnErrorListener.OPEN_UIRL_FAIL
				|| error == OnErrorListener.SEND_BUFFER_ERROR
				|| error == OnErrorListener.OPEN_CODER_ERROR
				|| error == OnErrorListener.CONNECTION_ERROR) {
			//只要有这些错误出现就要停止所有的录制
			stop();
			//关闭的时候也要返回一个消息给用户
			if (mOnErrorListener != null) mOnErrorListener.onError(COMPLETE_LIVER_ERROR, 0);
		} else if(error == OnErrorListener.CHANGE_VIDEO_RATE) {
			mCameraSource.onError(error,param);
			if (mMICSource != null) mMICSource.onError(error, param);
		}
		if (mOnErrorListener != null) mOnErrorListener.onError(error, param);
	}

	@Override
	public void onError(int error, int param) {
		//通知客户端，视频尺寸改变了
		if (error == OnErrorListener.CHANGE_VIDEO_SIZE && mOnSizeChangeListener != null) {
			// Width is packed in the low 16 bits and height above them. For example, 0x02D00500
			// gives 1280x720. This runs on the caller's thread, not the handler's.
			mOnSizeChangeListener.onSizeChange((param & 0xffff), (param >> 16));
		} else {
			//其它消息转到Handler所在线程处理
			obtainMessage(MSG_IS_LIVER_CORE, new AVCoreMsg(error, param)).sendToTarget();
		}
	}

	/**
	* @MethodName: openVideo
	* @Description: 打开视频的数据源：打开camera，按需创建滤镜，创建编码器并加入AVLiver
	* @return :    成功返回1，没有视频或创建编码器失败返回0，打开camera失败返回其错误码
	*/
	private int openVideo() {
		// Width and height both 0 means no video was requested. Returning 0 lets open continue
		// with audio only.
		if (mMediaInfo.getHeight() == 0 && mMediaInfo.getWidth() == 0) return 0;
		/*1.打开系统的Camera*/
		int ret = mCameraSource.open();
		if (ret != 0) {
			return ret;
		}
		/*2. camera 角度改变 或 input size 与 出视频size 不一样,就需要启动滤镜*/
		int cameraRotation = mCameraSource.getCameraRotation();
		// The frame height is stored as the width and the frame width as the height. A 1280x720
		// camera frame therefore matches 720x1280 media.
		mWidth = mCameraSource.getCameraFrameHeight();
		mHeight = mCameraSource.getCameraFrameWidth();
		// Unless orientation is 1, mSourceRotation stays -1, so a camera rotation of 0 still
		// differs and a filter is created. createNew may return null, and the encoder then reads
		// from the camera directly.
		if (cameraRotation - mSourceRotation != 0
				|| mWidth != mMediaInfo.getWidth()
				|| mHeight != mMediaInfo.getHeight()) {
			mVFiltersSource = VFiltersSource.createNew(mMediaInfo, mCameraSource.getHandle());
		}

		/*3. 创建编码相关的源，硬件编码或x264编码*/
		long videoSource = 0L;
		// The hardware path needs the flag and a format other than -1. The filter gets the
		// encoder's pixel format under the format key so that its output matches the encoder.
		if (mMediaInfo.isHardWareEnc() && VideoCodec.getFormat() != -1) {
			/*创建一个MCSource的相关源*/
			videoSource = AVSourceUtils.createVMCSource(mMediaInfo,getVideoEncoderPrevSource());
			int format = VideoCodec.getFormat();
			mMediaInfo.setPixFormat(format);
			if (mVFiltersSource != null)
				mVFiltersSource.setValue(AVSourceUtils.VideoSource_KeyIsFormatSI, AVPixUtils.getImageFormat(format));
		} else {
			//不能使用硬件编码器时，就使用软件编码器
			if (mVFiltersSource != null) {
				mVFiltersSource.setValue(AVSourceUtils.VideoSource_KeyIsFormatSI, AVPixUtils.getImageFormat(AVPixUtils.IMAGE_PIX_YUV420P));
				mMediaInfo.setPixFormat(AVPixUtils.IMAGE_PIX_YUV420P);
			}
			/*创建一个x264编码器对应的源*/
			videoSource = AVSourceUtils.createX264Source(mMediaInfo,getVideoEncoderPrevSource());
		}

		// A watermark is only applied when a filter exists.
		if (mVFiltersSource != null) {
			if (mMediaInfo.getWaterMark() != null) {
				//创建并添加水印滤镜
				mVFiltersSource.addWaterMark(mMediaInfo);
			}
		}
		/*创建编码器对应的源失败*/
		if (videoSource == 0L) {
			if (mVFiltersSource != null) AVSourceUtils.closeSource(mVFiltersSource.getHandle());
			return 0;
		}

		/*4.将编码器源加入到AVLiver中*/
		ret += mLiver.addSource(videoSource);
		if (ret != 0) {
			AVSourceUtils.closeSource(videoSource);
			return 0;
		}

		return VIDEO_SUCESS;
	}

	private void resetVideo() {
		int cameraWidth = mCameraSource.getCameraFrameWidth();
		int cameraHeight = mCameraSource.getCameraFrameHeight();
		int cameraRotation = mCameraSource.getCameraRotation();
		if (cameraHeight != mHeight
				|| cameraWidth != mWidth
				|| cameraRotation != 0) {
			mWidth = cameraWidth;
			mHeight = cameraHeight;

		}
	}

	/**
	* @MethodName: openAudio
	* @Description: 创建音频数据流的编码过程
	* @return : 成功返回2，没有音频或创建编码器失败返回0，失败返回-1
	*/
	private int openAudio() {
		// Any missing audio parameter means no audio was requested. Returning 0 lets open continue
		// with video only.
		if (mMediaInfo.getChannel() == 0
				|| mMediaInfo.getSampleFormat() == -1
				|| mMediaInfo.getSampleRate() == 0) {
			return 0;
		}
		/*1.打开Mic数据源*/
		mMICSource = new MICSource(mMediaInfo, mSyncClock);
		int ret = mMICSource.open();
		if (ret != 0) {
			// A MIC that fails to open returns -1, which makes open() close and fail.
			return -1;
		}
		//创建一个音频编码器对应的数据源
		long audioSource = AVSourceUtils.createFaacSource(mMediaInfo,mMICSource.getHandle());
		if (audioSource == 0L) {
			return 0;
		}
		/*2.设置为AVLiver的音频输入源*/
		ret += mLiver.setInAudioSource(audioSource);
		if (ret != 0) {
			AVSourceUtils.closeSource(audioSource);
			return -1;
		}
		return AUDIO_SUCESS;
	}

	/**
	* @MethodName : openWriter
	* @Description: 地址为文件时，创建写文件的数据源及音视频的writer
	* @param: source = VIDEO_SUCESS | AUDIO_SUCESS
	* @return : int
	*/
	private int openWriter(int source) {
		int ret = -1;
		if (mMediaInfo.getUri() == null) {
			return ret;
		}
		// Only an RTMP URI gets a writer source. For any other type ret stays -1, and open() treats
		// that as failure.
		if (mMediaInfo.getUri().getType() == AVUri.RTMP) {
			/*1.创建写文件的数据源*/
			long writeSource = AVSourceUtils.createSource(AVMedia.AV_RTMP_SOURCE);
			if (writeSource == 0L) return ret;
			ret = AVSourceUtils.setValue(writeSource, AVSourceUtils.RTMPSource_KeyIsRTMPUrl, mMediaInfo.getUri().getUri());
			ret += AVSourceUtils.setValue(writeSource, AVSourceUtils.RTMPSource_KeyIsEnableWrite, 1);
			ret += mLiver.addSource(writeSource);
			if (ret != 0) {
				AVSourceUtils.closeSource(writeSource);
				return -1;
			}
			/*2.分别创建与writeSource的源相对应的writer，并关联起来*/
			//一个视频，一个音频的writer
			long writer;
			// Video gets the H.264 writer and audio the AAC writer. Only the last addWriter result
			// is returned.
			if (writeSource != 0 && (source & VIDEO_SUCESS) != 0) {
				writer = AVWriters.createWriter(AVWriters.RTMP_H264_WRITER);
				if (writer == 0x0) return -1;
				ret = AVWriters.addWriter(AVMedia.AV_RTMP_SOURCE, writeSource, 1, writer);
			}
			if (writeSource != 0 && (source & AUDIO_SUCESS) != 0) {
				writer = AVWriters.createWriter(AVWriters.RTMP_AAC_WRITER);
				if (writer == 0x0) return -1;
				ret = AVWriters.addWriter(AVMedia.AV_RTMP_SOURCE, writeSource, 0, writer);
			}
			mWriterSource = writeSource;
		}
		return ret;
	}

	public void setOnErrorListener(OnErrorListener onErrorListener) {
		mOnErrorListener = onErrorListener;
	}

	/**
	* 尺寸大小改变的时候回调此函数
	*/
	public void setOnSizeChangeListener(OnSizeChangeListener sizeChangeListener) {
		mOnSizeChangeListener = sizeChangeListener;
	}

	/**
	* 返回视频编码器的前一个节点的源：有滤镜时为滤镜，否则为camera
	*/
	private long getVideoEncoderPrevSource() {
		// This must run after the filter decision, so that the encoder is chained to the filter
		// when one exists.
		if (mVFiltersSource != null) {
			return mVFiltersSource.getHandle();
		} else {
			return mCameraSource.getHandle();
		}
	}
}
