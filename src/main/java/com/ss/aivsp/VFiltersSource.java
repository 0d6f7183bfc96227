/*
 * Native video filter placed between the camera source and the encoder. The constructor creates
 * the native object through createSafe. createNew links it after a previous source and sets
 * format, output size, zero rotation and frame rate. addWaterMark adds a watermark filter to the
 * inherited mSafeHandle once its bounds fit the media size.
 */
package com.ss.aivsp;

public class VFiltersSource extends AVSource {

	private static final String TAG = VFiltersSource.class.getSimpleName();
	private AVMediaInfo mMediaInfo;
	private int mRotation;

	public VFiltersSource(AVMediaInfo media) {
		mMediaInfo = media;
		create();
	}

	/**
	* @MethodName: 创建视频滤镜
	* @Description: 处理HAL实际数据帧大小与mediaInfo中大小，实际数据帧旋转角度与camera设置角度的问题
	* @param: 创建源 & 前视频源头
	* @return: 创建的滤镜源，设置失败时返回null
	*/
	public static final VFiltersSource createNew(AVMediaInfo media, long prevSource) {
		VFiltersSource vfilters = new VFiltersSource(media);

		// Step results are summed, so any non-zero result fails creation: the native source is
		// closed and null is returned.
		int ret = AVSourceUtils.addSource(vfilters.getHandle(), prevSource);
		ret += AVSourceUtils.setValue(vfilters.getHandle(), AVSourceUtils.VideoSource_KeyIsFormatSI, AVPixUtils.getImageFormat(media.getPixFormat()));
		// The width key takes the media width and the height key the height, so the filter outputs
		// the media size whatever the camera frame size is.
		ret += AVSourceUtils.setValue(vfilters.getHandle(), AVSourceUtils.VideoSource_KeyIsWidthSI, media.getWidth());
		ret += AVSourceUtils.setValue(vfilters.getHandle(), AVSourceUtils.VideoSource_KeyIsHeightSI, media.getHeight());
		ret += AVSourceUtils.setValue(vfilters.getHandle(), AVSourceUtils.VideoSource_KeyIsRotationSI, 0);
		/*设置视频的帧率*/
		ret += AVSourceUtils.setValueOfRate(vfilters.getHandle(), AVSourceUtils.VideoSource_KeyIsRateFUN, media.getVideoRate(),1);

		if (ret != 0) {
			AVSourceUtils.closeSource(vfilters.getHandle());
			vfilters = null;
		}
		return vfilters;
	}

	/*
	 * 添加并初始化水印滤镜
	 * @param media
	 */
	public void addWaterMark(AVMediaInfo media) {
		AVWaterMark waterMark = media.getWaterMark();
		// Edges may touch the frame, but none may pass it: on a 640-wide media, posX 600 with
		// width 40 ends at 640 and passes, while width 64 ends at 664 and is only logged.
		if (waterMark.getPosX() + waterMark.getWidth() > media.getWidth() ||
				waterMark.getPosX() < 0 ||
				waterMark.getPosY() < 0 ||
				waterMark.getPosY() + waterMark.getHeight() > media.getHeight()) {
			AVLogger.e(TAG, "water mark size or postion is error!");
			return;
		}

		long filter = AVFilterUtils.createWaterMarkFilter(media.getWaterMark(), media);

		_addFilter(mSafeHandle, filter);
	}

	@Override
	protected long createSafe() {
		return _createSafe();
	}

	@Override
	protected long getGeneral(long geneHandle) {
		return _getGeneral(geneHandle);
	}

	/**
	 * The filter type is passed straight to native code, which returns a handle.
	 */
	public long getFilter(int ftype) {
		return _getFilter(mSafeHandle,ftype);
	}

	private final static native long _createSafe();
	private final static native long _getGeneral(long handle);
	private final static native int _addFilter(long safeHandle,long filter);
	private final static native long _getFilter(long safeHandle,int type);

}
