/*
 * Pairs a URL string with a protocol code; get picks the code from the string's prefix, while the
 * constructor accepts any code without checking it.
 */
package com.ss.aivsp;

public class AVUri {

    public static final int RTMP = 0;
    public static final int RTSP = 1;
    public static final int FILE = 2;
    public static final int HTTP = 3;

    private String mUri;
    private int mType;

    public AVUri(int type, String url) {
        mType = type;
        mUri = url;
    }

    public String getUri() {
        return mUri;
    }

    public int getType() {
        return mType;
    }

    public static AVUri get(String url) {
        if (url == null) {
            return null;
        }

        int type = 0;
        if (url.startsWith("rtmp")) {
            type = RTMP;
        } else if (url.startsWith("rtsp")) {
            type = RTSP;
        } else if (url.startsWith("file")) {
            type = FILE;
        } else if (url.startsWith("http")) {
            type = HTTP;
        } else {
            return null;
        }

        return new AVUri(type, url);
    }
}
