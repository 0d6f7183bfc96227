/*
 * Wraps the android.hardware.Camera API for a capture pipeline. A static block sorts the device's
 * camera ids into front and back lists once per class load. openDefaultCamera and safeCameraOpen
 * open one camera in NV21 and choose a CamcorderProfile, and fixPreviewResolution, fixPreviewRate
 * and fixPreviewOrientation tune the open camera. startPreview records the frame geometry and
 * sends frames to the CameraSource callback in buffer mode, so frames only arrive once the caller
 * queues buffers through addCallbackBuffer. setPreviewDisplay only acts while previewing.
 */
package com.ss.aivsp;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraManager {

    private static final String LOG_TAG = CameraManager.class.getSimpleName();

    private final SparseArray<Camera> mCameras = new SparseArray<Camera>();

    /**
     * Ids of every camera whose facing is not front, in ascending order, so any non-front camera
     * lands here.
     */
    private static final Integer[] mBackFacing;

    private static final Integer[] mFrontFacing;

    static {
        // Runs once when the class loads. On a device with no cameras both arrays stay empty, and
        // getFirstBackFacingCameraId then throws ArrayIndexOutOfBoundsException.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int total = Camera.getNumberOfCameras();
        ArrayList<Integer> front_list = new ArrayList<Integer>();
        ArrayList<Integer> back_list = new ArrayList<Integer>();

        for (int i = 0; i < total; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                front_list.add(i);
            } else {
                back_list.add(i);
            }
        }

        mFrontFacing = front_list.toArray(new Integer[front_list.size()]);
        mBackFacing = back_list.toArray(new Integer[back_list.size()]);
    }

    /**
     * Set only after an open succeeds; it reports whether that camera came from the front list.
     */
    private boolean mIsCurrentFront = false;

    public boolean isCurrentFront() {
        return mIsCurrentFront;
    }

    private boolean mIsPreviewing;

    /**
     * Bytes per preview frame at the current format, computed in startPreview; each buffer given
     * to addCallbackBuffer needs at least this many bytes.
     */
    private int mFrameSize;

    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mFixedDegrees;
    private Camera mCamera;
    /**
     * -1 means no camera is open; releaseCameraAndPreview resets it, and openDefaultCamera
     * compares against it.
     */
    private int mCurrentCamera = -1;
    /**
     * Sensor mounting orientation of the camera last passed to getCameraDisplayOrientation.
     */
    private int mCameraRotate;
    private int mImageFormat;
    /**
     * One object serves both as the buffered preview callback and as the autofocus callback.
     */
    private CameraSource mPreviewCallback;

    public CameraManager(CameraSource previewCallback) {
        mPreviewCallback = previewCallback;
    }

    /**
     * Throws when no back camera exists, so check hasBackFacingCamera first.
     */
    public static int getFirstBackFacingCameraId() {
        return mBackFacing[0];
    }

    public static boolean hasBackFacingCamera() {
        final int count = mBackFacing.length;
        if (count > 0)
            return true;
        return false;
    }

    public static boolean hasCamera() {
        if (hasBackFacingCamera() == true ||
                hasFrontFacingCamera() == true) {
            return true;
        }
        return false;
    }

    public static boolean hasFrontFacingCamera() {
        final int count = mFrontFacing.length;
        if (count > 0)
            return true;
        return false;
    }

    /**
     * Stops the preview, detaches the callback, releases the Camera and resets the id to -1 so
     * that a later open starts fresh. Exceptions are printed and swallowed, which can leave the
     * fields partly reset.
     */
    protected void releaseCameraAndPreview() {
        try {
            if (mCamera != null) {
                stopPreview();
                mCamera.setPreviewCallback(null);
                mCameras.remove(mCurrentCamera);
                mCamera.release();
                mCamera = null;
                mCurrentCamera = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the first back camera when no front one exists and clears front to match. For
     * example, a front request on a device whose only camera is back id 0 opens id 0 with
     * front=false. With no cameras at all, the id stays -1 and null is returned.
     */
    public CamcorderProfile openDefaultCamera(boolean front) {
        int current_camera = -1;
        if (front && hasFrontFacingCamera()) {
            current_camera = mFrontFacing[0];
        } else if (hasBackFacingCamera()) {
            current_camera = mBackFacing[0];
            front = false;
        }

        if (current_camera == mCurrentCamera) {
            releaseCameraAndPreview();
        }
        return safeCameraOpen(front, current_camera);
    }

    /**
     * Any open camera is released before Camera.open. If the open or a parameter call throws, the
     * trace is printed and null is returned, and the id and facing fields are not updated.
     */
    private CamcorderProfile safeCameraOpen(boolean front, int id) {
        if (id == -1)
            return null;

        CamcorderProfile profile = null;

        try {
            releaseCameraAndPreview();
            mCamera = Camera.open(id);
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();

                parameters.getSupportedPreviewFormats();
                // NV21 is requested and the parameters are then read back, because the driver may
                // not apply the request; mImageFormat keeps whatever format is actually reported.
                parameters.setPreviewFormat(ImageFormat.NV21);

                mCamera.setParameters(parameters);
                parameters = mCamera.getParameters();

                mImageFormat = parameters.getPreviewFormat();
                if (ImageFormat.NV21 != mImageFormat) {
                }

                // Must be set before getCamcorderProfile, which looks up profiles by this id.
                mCurrentCamera = id;
                mIsCurrentFront = front;

                profile = getCamcorderProfile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return profile;
    }

    public boolean isCameraReady() {
        if (mCamera != null)
            return true;
        else
            return false;
    }

    protected boolean isPreviewing() {
        return mIsPreviewing;
    }

    protected void stopPreview() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
        mIsPreviewing = false;
    }

    /**
     * Frame size is bits per pixel times pixels divided by 8; for NV21 at 12 bits per pixel and
     * 640x480, that is 460800 bytes. Flash and focus are applied after the preview starts, and the
     * buffered callback is attached last.
     */
    protected void startPreview(boolean flash_on, boolean continuous_focus) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            int pixel_fmt = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            Camera.Size size = parameters.getPreviewSize();
            mFrameSize = (pixel_fmt * (size.width * size.height)) / 8;
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.startPreview();
            mIsPreviewing = true;

            enableFancyCameraFeatures(flash_on, continuous_focus);

            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        }
    }

    /**
     * Before startPreview, or after stopPreview, the surface is silently ignored.
     */
    public void setPreviewDisplay(SurfaceHolder surface) {
        if (isPreviewing() == true) {
            try {
                mCamera.setPreviewDisplay(surface);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setPreviewDisplay(SurfaceTexture surface) {
        if (isPreviewing() == true) {
            try {
                mCamera.setPreviewTexture(surface);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void addCallbackBuffer(byte[] buffer) {
        if (mCamera != null) {
            mCamera.addCallbackBuffer(buffer);
        }
    }

    /**
     * Needs an open camera; it reads the format live from the driver instead of using
     * mImageFormat.
     */
    public int getCurrentPreviewFormat() {
        Camera.Parameters params = mCamera.getParameters();
        return params.getPreviewFormat();
    }

    /**
     * Only NV21 maps to a pipeline pixel code; any other driver format gives -1.
     */
    public int getImageFormat() {
        if (mImageFormat == ImageFormat.NV21) return AVPixUtils.IMAGE_PIX_NV21;
        return -1;
    }

    public int getDisplayRotation() {
        return mFixedDegrees;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getCameraRotation() {
        return mCameraRotate;
    }

    public int getFrameSize() {
        return mFrameSize;
    }

    /**
     * Return true if front camera is supported by the phone otherwise, return false.
     *
     * @return true or false
     */
    public boolean isFrontCameraSupported() {
        if (null != mFrontFacing && mFrontFacing.length > 0)
            return true;
        else
            return false;
    }

    public boolean isBackCameraSupported() {
        if (null != mBackFacing && mBackFacing.length > 0)
            return true;
        else
            return false;
    }

    /**
     * Check whether flash feature is supported
     *
     * @return If supported, return true. Or return false.
     * @see Camera.Parameters
     */
    public boolean isFlashSupported() {
        boolean ret = false;
        // Reads the parameters of the open camera, so mCamera must not be null here.
        List<String> flashModes = mCamera.getParameters().getSupportedFlashModes();
        if (null != flashModes && 0 != flashModes.size()) {
            // Torch and off entries are skipped; the first other mode decides
            for (String flashMode : flashModes) {
                if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                    ret = true;
                    break;
                } else if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)
                        && !Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Change flash state, turn on or turn off.
     *
     * @param flashState Flash state, true is to turn on flash and false is to turn off flash
     */
    public void changeFlashState(boolean flashState) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (flashState) {
                // Torch keeps the light on continuously instead of firing only at capture time.
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Check whether android.os.Build.VERSION.SDK_INT is at least
     * android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH and the camera supports focus areas
     *
     * @return true access this condition, false the other
     * @see android.os.Build
     */
    public boolean isFocusAreasSupported() {
        final int SDKVersion = Build.VERSION.SDK_INT;
        if ((SDKVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                && (mCamera != null)
                && (mCamera.getParameters().getMaxNumFocusAreas() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Add a focus area instead of auto focus
     *
     * @param x x position, clamped to [-950, 950]
     * @param y y position, clamped to [-950, 950]
     */
    public void addFocusArea(int x, int y) {
        // Focus coordinates span -1000..1000. Clamping to ±950 keeps the 100x100 rectangle
        // (x-50..x+49) inside that range. Each call adds another area, at weight 500, to the
        // existing list, dropping the oldest once the camera's maximum is reached.
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Area> focus_area = parameters.getFocusAreas();
            if (null == focus_area) {
                focus_area = new ArrayList<Camera.Area>();
            }
            if (!focus_area.isEmpty() && focus_area.size() >= parameters.getMaxNumFocusAreas()) {
                focus_area.remove(0);
            }

            if (x < -950)
                x = -950;
            else if (x > 950)
                x = 950;

            if (y < -950)
                y = -950;
            else if (y > 950)
                y = 950;

            Rect rect = new Rect(x - 50, y - 50, x + 49, y + 49);
            Camera.Area new_area = new Camera.Area(rect, 500);
            focus_area.add(new_area);
            parameters.setFocusAreas(focus_area);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Set continuous auto focus.
     */
    private void startContinuousAutoFocus() {
        // Prefers continuous-video focus and falls back to infinity focus; parameters are written
        // only when one of the two is supported.
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.getFocusMode();
            List<String> modes = parameters.getSupportedFocusModes();

            boolean found = false;
            if (null != modes) {
                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    found = true;
                } else if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    found = true;
                }
            }

            if (found) {
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Focus is set before flash; a false flag leaves that setting as it was.
     */
    public void enableFancyCameraFeatures(boolean flash_on, boolean auto_focus) {
        if (auto_focus) {
            startContinuousAutoFocus();
        }
        if (flash_on) {
            changeFlashState(true);
        }
    }

    /**
     * Converts a Surface rotation constant to degrees, with unknown values counting as 0, and
     * records the sensor orientation. Front cameras are mirrored, so their sum is inverted:
     * orientation 270 with rotation 0 gives (360-270)%360 = 90. A back camera with orientation 90
     * and ROTATION_90 gives (90-90+360)%360 = 0.
     */
    public int getCameraDisplayOrientation(int rotation, int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        mCameraRotate = info.orientation;

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    public List<Integer> getSupportedPreviewFormat() {
        return mCamera.getParameters().getSupportedPreviewFormats();
    }

    /**
     * Needs an open camera. It passes the computed degrees minus the raw rotation argument, a
     * Surface constant, to setDisplayOrientation, and returns the computed degrees.
     */
    public int fixPreviewOrientation(int rotation) {
        mFixedDegrees = getCameraDisplayOrientation(rotation, mCurrentCamera);
        mCamera.setDisplayOrientation(mFixedDegrees - rotation);

        AVLogger.d(LOG_TAG, "Fixed orientation: {}" + mFixedDegrees);

        return mFixedDegrees;
    }

    /**
     * Tries 480p, then 720p, then QUALITY_HIGH for the current camera and keeps the first
     * available one; below Honeycomb nothing is tried and null is returned.
     */
    public CamcorderProfile getCamcorderProfile() {
        final int prefer_orders[] = {CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_HIGH};
        final int prefer_order_size = 3;

        CamcorderProfile camera_profile = null;
        for (int ii = 0; ii < prefer_order_size; ++ii) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    true == CamcorderProfile.hasProfile(mCurrentCamera, prefer_orders[ii])) {
                camera_profile = CamcorderProfile.get(mCurrentCamera, prefer_orders[ii]);
                if (camera_profile != null) {
                    break;
                }
            }
        }

        if (camera_profile != null) {
            // Force AAC audio and H.264 video in the camera profile
            camera_profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
            camera_profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        }
        return camera_profile;
    }

    /**
     * Fix the consumer preview size.
     * Change mPreviewWidth & mPreviewHeight toward width & height.
     */
    public void fixPreviewResolution(int width, int height) {
        // Chooses the smallest-area supported size that covers width x height in either
        // orientation; a 720x1280 request accepts 1280x720, and ties keep the earlier entry.
        // Otherwise it uses the preferred video size, and failing that it keeps the current size
        // without writing parameters.
        Camera.Parameters parameters = mCamera.getParameters();

        List<Camera.Size> size_list = parameters.getSupportedPreviewSizes();

        boolean bIsSetOk = false;
        if (size_list != null) {
            int index = -1;
            int minimal_area = 0;
            for (int ii = 0; ii < size_list.size(); ++ii) {
                Camera.Size psize = size_list.get(ii);
                if ((psize.width >= width && psize.height >= height) ||
                        (psize.width >= height && psize.height >= width)) {
                    int value = psize.width * psize.height;
                    if (index == -1) {
                        index = ii;
                        minimal_area = value;
                    } else {
                        if (minimal_area > value) {
                            minimal_area = value;
                            index = ii;
                        }
                    }
                }
            }

            if (index != -1) {
                bIsSetOk = true;
                Camera.Size psize = size_list.get(index);
                mPreviewWidth = psize.width;
                mPreviewHeight = psize.height;
            }
        }
        if (bIsSetOk == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Camera.Size csize = parameters.getPreferredPreviewSizeForVideo();
            if (csize != null) {
                mPreviewWidth = csize.width;
                mPreviewHeight = csize.height;
                bIsSetOk = true;
            }
        }
        if (bIsSetOk == true) {
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            mCamera.setParameters(parameters);
        } else {
            mPreviewWidth = parameters.getPreviewSize().width;
            mPreviewHeight = parameters.getPreviewSize().height;
        }
    }

    /**
     * Fix the consumer preview rate
     * return the rate be set
     */
    public int fixPreviewRate(int suggest_rate) {
        // Uses the first range that contains rate*1000; for example, 30 becomes 30000 and fits
        // [15000,30000]. Otherwise it picks the nearest discrete rate, with ties going to the
        // earlier entry, so 25 among {15, 24, 30} gives 24. An empty rate list sets nothing and
        // returns the suggested rate.
        Camera.Parameters parameters = mCamera.getParameters();
        List<int[]> fps_list = parameters.getSupportedPreviewFpsRange();

        if (fps_list != null) {
            // FPS ranges are expressed in frames per 1000 seconds
            int rate1000 = suggest_rate * 1000;
            for (int[] rate : fps_list) {
                int min_rate = rate[0];
                int max_rate = rate[1];

                if (min_rate <= rate1000 && max_rate >= rate1000) {
                    parameters.setPreviewFpsRange(min_rate, max_rate);
                    mCamera.setParameters(parameters);
                    return suggest_rate;
                }
            }
            // No range covers the rate, so the nearest supported frame rate is set below
        }

        List<Integer> rate_list = parameters.getSupportedPreviewFrameRates();
        if (null != rate_list) {
            int min_idx = -1;
            int min_diff = -1;
            int size = rate_list.size();
            for (int ii = 0; ii < size; ++ii) {
                int sr = rate_list.get(ii);
                int diff = Math.abs(sr - suggest_rate);
                if (min_idx == -1 || min_diff > diff) {
                    min_diff = diff;
                    min_idx = ii;
                }
            }
            if (min_idx != -1) {
                suggest_rate = rate_list.get(min_idx);
                parameters.setPreviewFrameRate(suggest_rate);
            }
        } else {
            parameters.setPreviewFrameRate(suggest_rate);
            AVLogger.d(LOG_TAG, "Supported FPS is null, using frame rate of {}." + suggest_rate);
        }
        mCamera.setParameters(parameters);
        return suggest_rate;
    }

    /**
     * Set camera preview format
     *
     * @param format The preview format
     *               1: NV21
     *               other: not supported
     */
    public void setImageFormat(int format) {
        // Only changes the stored value and not the camera parameters; codes other than NV21 are
        // logged and leave mImageFormat unchanged.
        if (AVPixUtils.IMAGE_PIX_NV21 == format) {
            mImageFormat = ImageFormat.NV21;
        } else {
            AVLogger.e(LOG_TAG, "format is not support!");
        }
    }

    /**
     * The focus result goes to the same CameraSource object that receives the preview frames.
     */
    public void autoFocus() {
        if (mCamera != null) {
            mCamera.autoFocus(mPreviewCallback);
        }
    }

    public void setForVideoRecording()
    {
        // Reapplies continuous focus and reattaches the buffered callback; unlike startPreview, it
        // neither starts the preview nor recomputes the frame size, and it leaves flash untouched.
        if (mCamera != null)
        {
            startContinuousAutoFocus();
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        }
    }
}
