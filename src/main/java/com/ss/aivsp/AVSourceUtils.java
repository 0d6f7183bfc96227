package com.ss.aivsp;

public class AVSourceUtils {
    /**
     * ATTENTION!!!
     * Do not edit the following contents unless you know the principle of it !!!
     */

    public static final int VideoSource_KeyIsWidthSI = 0;
    public static final int VideoSource_KeyIsHeightSI = 1;
    public static final int VideoSource_KeyIsRotationSI = 2;
    public static final int VideoSource_KeyIsFormatSI = 3;
    public static final int VideoSource_KeyIsRateFUN = 4;

    public static final int AudioSource_KeyIsSampleRateSI = 5;
    public static final int AudioSource_KeyIsSampleChannelSI = 6;
    public static final int AudioSource_KeyIsSampleFormatSI = 7;

    public static final int X264Source_KeyIsBitrateSI = 8;
    public static final int X264Source_KeyIsMaxIIntervalSI = 9;
    public static final int X264Source_KeyIsMinIIntervalSI = 10;

    public static final int FAACSource_KeyIsBitrateSI = 11;

    public static final int RTMPSource_KeyIsRTMPUrl = 12;

    public static final int AudioSource_KeyIsBufferSampleRateSI = 13;

    public static final int RTMPSource_KeyIsEnableWrite = 14;

    public static final int VMCSource_KeyIsBitrateSI = 15;

    public static final int VMCSource_KeyIsIFrameIntervalSI = 16;

    public static final int CameraSource_KeyIsLineSize = 17;

    public static final int X264Source_KeyIsMaxBitrateSI = 18;

    public static final int X264Source_KeyIsMaxBFrameSI = 19;

    public static final int RTMPSource_IsRead = 0;
    public static final int RTMPSource_IsWrite = 1;

    public static final native long createSource(int source);

    public static final native int closeSource(long source);

    public static final native int addSource(long source, long prev_source);

    public static final native int setValue(long source, int which, String value);

    public static final native int setValue(long source, int which, int value);

    public static final native int setValue(long source, int which, int[] value);

    public static final native int getValue(long source, int which, String value);

    public static final native int setValueOfRate(long source, int which, int num, int den);

    public static final native int getValueOfRate(long source, int which, AVRationalN r);

    public static final native int setAutoManage(long source, int autoManage);

    /*
     * create video media compress source
      */
    public static long createVMCSource(AVMediaInfo media, long prev_source) {
        long vmc_source = createSource(AVMedia.AV_VMC_SOURCE);
        if (vmc_source == 0)
            return 0;
        int rc = 0;
        rc += AVSourceUtils.setValue(vmc_source, AVSourceUtils.VMCSource_KeyIsBitrateSI, media.getVideoBitrate());
        rc += AVSourceUtils.setValue(vmc_source, AVSourceUtils.VMCSource_KeyIsIFrameIntervalSI, 1);

        rc += AVSourceUtils.addSource(vmc_source, prev_source);
        if (rc != 0) {
            AVSourceUtils.closeSource(vmc_source);
            vmc_source = 0;
        }
        return vmc_source;
    }

    /*
     * create faac encode source
      */
    public static long createFaacSource(AVMediaInfo media, long prev_source) {
        long faac_source = createSource(AVMedia.AV_FAAC_SOURCE);
        if (faac_source == 0)
            return 0;
        int rc = 0;
        rc += AVSourceUtils.addSource(faac_source, prev_source);
        rc += AVSourceUtils.setValue(faac_source, AVSourceUtils.FAACSource_KeyIsBitrateSI, media.getAudioBitrate());
        if (rc != 0) {
            AVSourceUtils.closeSource(faac_source);
            faac_source = 0;
        }
        return faac_source;
    }

    /**
     * Ok, create x264 source for encoding media source ~
     * @param media media info object
     * @param prev_source previous source for x264 encoding
     * @return x264 source, if not equals to 0, is okay ~
     */
    public static long createX264Source(AVMediaInfo media, long prev_source) {
        long x264_source = createSource(AVMedia.AV_X264_SOURCE);
        if (x264_source == 0)
            return 0;
        int rc = 0;
        rc += AVSourceUtils.setValue(x264_source, AVSourceUtils.X264Source_KeyIsBitrateSI, media.getVideoBitrate());
        rc += AVSourceUtils.setValue(x264_source, AVSourceUtils.X264Source_KeyIsMaxIIntervalSI, media.getVideoMaxIInterval());
        rc += AVSourceUtils.setValue(x264_source, AVSourceUtils.X264Source_KeyIsMinIIntervalSI, media.getVideoMinIInterval());

        if (media.getVideoMaxBitrate() > 0) {
            rc += AVSourceUtils.setValue(x264_source, AVSourceUtils.X264Source_KeyIsMaxBitrateSI, media.getVideoMaxBitrate());
        }

        if (media.getVideoMaxBFrame() > 0) {
            rc += AVSourceUtils.setValue(x264_source, AVSourceUtils.X264Source_KeyIsMaxBFrameSI, media.getVideoMaxBFrame());
        }

        rc += AVSourceUtils.addSource(x264_source, prev_source);
        if (rc != 0) {
            AVSourceUtils.closeSource(x264_source);
            x264_source = 0;
        }
        return x264_source;
    }
}
