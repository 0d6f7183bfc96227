package com.ss.aivsp;

public class AVWriters {

    /**
     * ATTENTION!!!
     * Do not edit the following contents unless you know the principle of it !!!
     */

    public static final int RTMP_AAC_WRITER = 0;
    public static final int RTMP_H264_WRITER = 1;
    public static final int FILE_AAC_WRITER = 2;
    public static final int FILE_H264_WRITER = 3;

    public static final native long createWriter(int type);

    public static final native int addWriter(int type, long source, int index, long writer);
}
