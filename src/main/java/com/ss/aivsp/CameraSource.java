/*
 * Drives the device camera as a video source for the native pipeline. startPreview builds a
 * CameraManager, opens the front or back camera with the configured resolution, rate and
 * orientation, and reports the frame size through the AIVSPer. open() then pushes format, size,
 * rotation, rate and line sizes to the native side with setValue before the base open. While
 * recording, one callback buffer circulates: onPreviewFrame passes each frame to the
 * PreviewSource, writes it natively as often as the SyncClock asks, then returns the buffer to the
 * camera. mLocker serializes that write loop with setRecording and onError rate changes.
 */
package com.ss.aivsp;

import android.content.res.Resources;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraSource extends AVSource implements Camera.PreviewCallback, Camera.AutoFocusCallback {

	private static String TAG = CameraSource.class.getSimpleName();

	private SurfaceView mSurfaceView = null;
	private SurfaceHolder mSurfaceHolder = null;
	private CameraManager mCameraManager = null;
	private AVMediaInfo mMediaInfo = null;
	private CamcorderProfile mProfile;
	private AIVSPer mAIVSPer;
	private PreviewSource mPreviewSource;
	
	private int mScreenWidth;
	private int mScreenHeight;
	private SyncClock mSyncClock;

	private boolean mAutoFocus = false;
	private boolean mFlash = false;
	private boolean mIsRecording = false;
	private boolean mIsPreviewing = false;
	private boolean mIsBufferQueued = false;
	private boolean mFrontFacing = true;
	/**
	 * Guards mIsRecording, mTotalFrames and the rate fields between the camera frame callback and
	 * control calls.
	 */
	private Object mLocker = new Object();

	public int mTargetResolution = 2;
	public int mTargetRate;
	private int mPreviewRotation = 0;
	/**
	 * Subtracted from the camera rotation in every rotation sent downstream.
	 */
	private int mSourceRotation = 0;
	private long mTotalFrames;
	private int mFrameWidth;
	private int mFrameHeight;
	private float mFrameDuration;
	private int mCameraRotation;

	private byte[] mBuffer;

	public CameraSource(AVMediaInfo info, AIVSPer aivsp, SyncClock syncClock) {
		mSourceType = AVMedia.AV_CAMERA_SOURCE;
		mMediaInfo = info;
		mAIVSPer = aivsp;
		mFrontFacing = mMediaInfo.isFrontCamera();
		mTargetRate = mMediaInfo.getVideoRate();
		mAutoFocus = mMediaInfo.getAutoFocus();
		mSyncClock = syncClock;
	}


	/**
	 * Set PreviewSource
	 * @param previewSource Preview Source
	 */
	public void setPreviewDisplay(PreviewSource previewSource) {
		mPreviewSource = previewSource;
	}

	/**
	 * start Preview
	 */
	public synchronized void startPreview() {
		if(mIsPreviewing) {
			return;
		}

		mCameraManager = new CameraManager(this);
		if (openDefaultCamera(mFrontFacing)) {
			mIsPreviewing = true;
		} else {
			mIsPreviewing = false;
			return;
		}

		mCameraRotation = mCameraManager.getCameraRotation();

		// Report the frame size, packed as (first << 16 | second) depending on orientation
		final int rotation = Math.abs(mCameraManager.getDisplayRotation() - mPreviewRotation);
		// Example: display rotation 90 with preview rotation 0 gives 90, so a 1280x720 preview
		// reports 1280 << 16 | 720; at 0 it reports 720 << 16 | 1280.
		if (rotation == 90 || rotation == 270) {
			mAIVSPer.onError(OnErrorListener.CHANGE_VIDEO_SIZE, 
					mCameraManager.getPreviewWidth() << 16 | mCameraManager.getPreviewHeight());
		} else {
			mAIVSPer.onError(OnErrorListener.CHANGE_VIDEO_SIZE, 
					mCameraManager.getPreviewHeight() << 16 | mCameraManager.getPreviewWidth());
		}

		setSourceRotation();

		// Only sources that want raw frames get the callback buffer here; otherwise it is queued
		// when recording starts.
		if (mPreviewSource != null && mPreviewSource.getPrevBuffer()) {
			startRecvBuffer();
		}
	}

	private void setSourceRotation() {
		// Portrait leaves mSourceRotation at its previous value, which is 0 unless
		// setSourceRotation(int) changed it.
		if(mMediaInfo.getOrientation() == AVMediaInfo.LANDSCAPE) {
			if(mFrontFacing) {
				mSourceRotation = 270;
			} else {
				mSourceRotation = 90;
			}
		}
	}

	/**
	 * Release Preview
	 */
	public synchronized void releasePreview() {
		if (mCameraManager != null) {
			mCameraManager.releaseCameraAndPreview();
		}
		mIsPreviewing = false;
		mCameraManager = null;
	}

	/* (non-Javadoc)
	 * @see com.ss.aivsp.AVSource#open()
	 */
	@Override
	public int open() {
		int ret = create();

		if(!mIsPreviewing) {
			startPreview();
		}

		if(mIsPreviewing){
			setValues();
		}

		// Integer division: a rate of 15 gives 66 ms, 30 gives 33.
		mFrameDuration = 1000 / mTargetRate;
		mSyncClock.setVideoFrameRate(mTargetRate);
		ret = super.open();
		if(ret != 0) {
			return -1;
		}

		return 0;
	}

	private void setValues() {
		int width = mCameraManager.getPreviewWidth();
		int height = mCameraManager.getPreviewHeight();

		int format = mCameraManager.getImageFormat();
		setValue(AVSourceUtils.VideoSource_KeyIsFormatSI, AVPixUtils.getImageFormat(format));
		setValue(AVSourceUtils.VideoSource_KeyIsWidthSI, width);
		setValue(AVSourceUtils.VideoSource_KeyIsHeightSI, height);
		// May be negative; camera rotation 90 with source rotation 270 sends -180.
		setValue(AVSourceUtils.VideoSource_KeyIsRotationSI, mCameraRotation-mSourceRotation);
		setValue(AVSourceUtils.VideoSource_KeyIsRateFUN, mTargetRate, 1);

		// For width 640 the line sizes are 640, 160, 160, 0.
		int[] linesize = new int[4];
		linesize[0] = width;
		linesize[1] = width>>2;
		linesize[2] = width>>2;
		linesize[3] = 0;
		setValue(AVSourceUtils.CameraSource_KeyIsLineSize, linesize);
	}

	public void startRecvBuffer() {
		// Queued once per opened camera: onPreviewFrame hands the buffer back after each frame.
		if(mIsBufferQueued) {
			return;
		}
		// The buffer is kept when the frame size matches and reallocated when it does not, so a
		// camera with another preview size gets a buffer that fits.
		if(mBuffer == null || mBuffer.length != mCameraManager.getFrameSize()) {
			mBuffer = new byte[mCameraManager.getFrameSize()];
		}
		mCameraManager.addCallbackBuffer(mBuffer);
		mIsBufferQueued = true;
	}

	/* (non-Javadoc)
	 * @see com.ss.aivsp.AVSource#close()
	 */
	@Override
	public void close() {
		setRecording(false);
		super.close();
		if(mPreviewSource != null) {
			mPreviewSource.onPreviewStop();
		}
	}

	/* (non-Javadoc)
	 * @see com.ss.aivsp.AVSource#start()
	 */
	@Override
	public int start() {
		// The base start runs before the camera checks, so it happens even when this returns -1.
		super.start();
		if (mCameraManager == null) {
			return -1;
		}

		if (!mCameraManager.isCameraReady()) {
			return -1;
		}

		// The rate is reread from the media info, replacing any rate set earlier through onError.
		mTotalFrames = 0;
		mTargetRate = mMediaInfo.getVideoRate();
		setRecording(true);
		return 0;
	}

	public int pause() {
		setRecording(false);
		// Also cleared by setRecording(true), so resume restarts counting from 0.
		mTotalFrames = 0;
		return 0;
	}

	public int resume() {
		setRecording(true);
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ss.aivsp.AVSource#stop()
	 */
	@Override
	public void stop() {
		setRecording(false);
		super.stop();
	}

	private boolean openDefaultCamera(boolean front) {
		// A null profile means no camera was opened. A newly opened camera holds no buffer yet.
		mIsBufferQueued = false;
		mProfile = mCameraManager.openDefaultCamera(front);
		if (mProfile != null) {
			boolean started = false;
			// Any exception while configuring the preview counts as failure.
			try {
				started = startCameraPreview();
			} catch (Exception e) {
			}

			if (started) {
				return true;
			}
			releasePreview();
		}
		return false;
	}

	private boolean startCameraPreview() {
		if (isCameraReady()) {
			mCameraManager.fixPreviewResolution(
					AVMediaInfo.VIDEO_RESOLUTIONS[mMediaInfo.getVideoResolution()][0],
					AVMediaInfo.VIDEO_RESOLUTIONS[mMediaInfo.getVideoResolution()][1]);
			mCameraManager.fixPreviewRate(mTargetRate);
			mCameraManager.fixPreviewOrientation(mPreviewRotation);
			mCameraManager.startPreview(mFlash,mAutoFocus);

			if(mPreviewSource != null) {
				mPreviewSource.onPreviewStart(mCameraManager);
			}

			// The size and rotation cached here are what every frame callback sends downstream.
			mCameraRotation = mCameraManager.getCameraRotation();
			mFrameWidth = mCameraManager.getPreviewWidth();
			mFrameHeight = mCameraManager.getPreviewHeight();
			return true;
		}
		return false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if(mPreviewSource != null) {
			mPreviewSource.onPreviewBuffer(data, mFrameWidth, mFrameHeight, 
					mCameraRotation - mSourceRotation);
		}

		if(mIsRecording) {
			synchronized (mLocker) {
				// The clock returns how many copies of this frame to write: 0 drops it, 1 writes
				// it once, more write the same data again, each copy with the next frame number.
				int framesCnt = mSyncClock.isDropVideoFrame();
				for(int i = 0; i < framesCnt; ++i) {
					int ret = _writeBuffer(mSafeHandle, data, data.length, mTotalFrames,
							mFrameWidth, mFrameHeight, mCameraRotation - mSourceRotation);

					// A full result leaves the frame count unchanged and tells the clock the video
					// side is full.
					if(ret == 0) {
						++mTotalFrames;
						mSyncClock.setVideoFrame(mTotalFrames);
					} else if(ret == 1) { //full
						mSyncClock.setVideoFulled(true);
					}
				}
			}
		}

		// Returning the buffer lets the camera deliver the next frame; this runs even when
		// recording is off.
		camera.addCallbackBuffer(data);
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}

	public CameraManager getCameraManager() {
		return mCameraManager;
	}

	/* (non-Javadoc)
	 * @see com.ss.aivsp.AVSource#onError(int, int)
	 */
	@Override
	public void onError(int message, int value) {
		if (OnErrorListener.CHANGE_VIDEO_RATE == message) {
			// Under the lock so a running frame loop never mixes the old count with the new rate;
			// value 15 gives a 66 ms duration and numbering restarts at 0.
			synchronized (mLocker) {
				mTotalFrames = 0L;
				mTargetRate = value;
				mFrameDuration = 1000 / value;
				mSyncClock.setVideoFrameRate(mTargetRate);
			}
		}
	}

	public boolean switchCamera() {
		if (canSwitchCamera()) {
			// Flash is turned off before switching, so the new camera starts without it.
			if (getFlashStatus()) {
				switchFlash();
			}

			// Facing flag, source rotation and buffer change only when the new camera opened and
			// started its preview.
			if (openDefaultCamera(!mFrontFacing)) {
				mFrontFacing = !mFrontFacing;
				setSourceRotation();
				startRecvBuffer();
				return true;
			}
		}
		return false;
	}

	public boolean canSwitchCamera() {
		if (CameraManager.hasFrontFacingCamera() && CameraManager.hasBackFacingCamera()) {
			return true;
		}
		return false;
	}

	public boolean isFontCamera() {
		return mFrontFacing;
	}

	public void setSourceRotation(int rotate) {
		mSourceRotation = rotate;
	}

	public void setPreviewRotation(int rotate) {
		mPreviewRotation = rotate;
	}

	public int getPreviewRotation() {
		return mPreviewRotation;
	}

	public boolean isCameraReady() {
		return mCameraManager.isCameraReady();
	}

	public boolean isFlashSupported() {
		return mCameraManager.isFlashSupported();
	}

	public boolean isBothFrontAndBackCameraSupported() {

		if (mCameraManager.isFrontCameraSupported()
				&& mCameraManager.isBackCameraSupported()) {
			return true;
		}

		return false;
	}

	public long getTotalFrames() {
		return mTotalFrames;
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	public boolean IsPreviewing() {
		return mIsPreviewing;
	}

	public int getDisplayRotation() {
		return mCameraManager.getDisplayRotation();
	}

	public int getCameraRotation() {
		return mCameraManager.getCameraRotation();
	}

	public int getCameraFrameWidth() {
		return mCameraManager.getPreviewWidth();
	}

	public int getCameraFrameHeight() {
		return mCameraManager.getPreviewHeight();
	}

	public void setRecording(boolean recording) {
		synchronized (mLocker) {
			mIsRecording = recording;
			// Turning recording on restarts frame numbering and makes sure the buffer is queued;
			// turning it off only stops the writes in onPreviewFrame.
			if(mIsRecording) {
				mTotalFrames = 0;
				startRecvBuffer();
			}
		}
	}

	public boolean getFlashStatus() {
		return mFlash;
	}

	public void switchFlash() {
		mFlash = !mFlash;
		mCameraManager.changeFlashState(mFlash);
	}

	public void addFocusArea(int x, int y) {
		final int rotation = mCameraManager.getDisplayRotation();
		mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		mScreenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
		// Map screen coordinates to the camera's -1000..1000 focus area range
		final int figureX = x * 2000 / mScreenWidth - 1000;
		final int figureY = y * 2000 / mScreenHeight - 1000;

		if(rotation == 90 || rotation == 270) {  //vertical
			mCameraManager.addFocusArea(figureY, figureX);
		} else {
			mCameraManager.addFocusArea(figureX, figureY);
		}
	}

	public AVMediaInfo getMediaInfo() {
		return mMediaInfo;
	}

	@Override
	protected long createSafe() {
		return _createSafe();
	}

	@Override
	protected long getGeneral(long handle) {
		return _getGeneral(handle);
	}

	private final static native long _createSafe();
	private final static native long _getGeneral(long handle);
	private final static native int _writeBuffer(long handle, byte[] data, int len, long fc, 
			int width, int height, int rotation);
}
