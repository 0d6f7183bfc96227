package com.ss.aivsp;

public interface PreviewSource {
    /**
     * MediaLiver may pass null here when no preview source has been set.
     */
    public void onPreviewStart(CameraManager cameraManager);
    public void onPreviewStop();
    /**
     * 是否接收图像数据
     * @return true : onPreviewBuffer 会有图像数据
     */
    public boolean getPrevBuffer();
    /**
     * onPreviewStart 之后，并且getPrevBuffer 为true 时会有
     * @param data preview data
     * @param width width
     * @param height height
     * @param rotation 图像的旋转角度
     */
    public void onPreviewBuffer(byte[] data, int width, int height,
                                int rotation);
}
