/*
 * Connects a SurfaceView to the camera preview: surface callbacks store the current holder and
 * hand it to the CameraManager when one exists, and onPreviewStart applies the stored holder to a
 * newly started camera, so either may come first. mLocker keeps holder and manager in step between
 * both paths.
 */
package com.ss.aivsp;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DefaultSurfacePreview implements PreviewSource {
	
	private static final String TAG = DefaultSurfacePreview.class.getSimpleName();
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private CameraManager mCameraManager;
	private Object mLocker = new Object();
	private SurfaceHolderCallBack mCallBack;
	
	public DefaultSurfacePreview(SurfaceView surfaceView) {
		mCallBack = new SurfaceHolderCallBack();
		mSurfaceView = surfaceView;
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(mCallBack);
	}

	@Override
	public void onPreviewBuffer(byte[] buffer, int width, int height,
			int rotation) {
	}

	@Override
	public void onPreviewStart(CameraManager camera) {
		synchronized (mLocker) {
			mCameraManager = camera;
			if(mSurfaceHolder != null) {
				mCameraManager.setPreviewDisplay(mSurfaceHolder);
			}
		}
	}

	@Override
	public void onPreviewStop() {
	}

	@Override
	public boolean getPrevBuffer() {
		// False, so CameraSource queues no callback buffer for this preview in startPreview.
		return false;
	}
	
	/**
	 * A null holder on surface destruction detaches the display from the camera.
	 */
	private void setHolder(SurfaceHolder holder) {
		synchronized (mLocker) {
			if(mCameraManager != null) {
				mCameraManager.setPreviewDisplay(holder);
			}
			mSurfaceHolder = holder;
		}
	}
	
	public class SurfaceHolderCallBack implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			setHolder(holder);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			setHolder(holder);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			synchronized (mLocker) {
				setHolder(null);
			}
		}
		
	}
}
