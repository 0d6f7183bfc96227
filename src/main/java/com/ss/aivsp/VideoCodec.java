/*
 * Base for the encoder wrappers: it holds the MediaCodec, the source and a run state that start,
 * process and stop pass between threads. start sets the state to running. process in a subclass
 * loops while the state stays running and sets it to exit when done. stop asks for a stop and
 * waits for that exit before tearing the encoder down. readQosBuffer handles restart requests from
 * the source by recreating the encoder through reset.
 */
package com.ss.aivsp;

import android.media.MediaCodec;

abstract public class VideoCodec {
    private static final String TAG = VideoCodec.class.getSimpleName();

    public static final int IsRuning = 0;
    public static final int IsStop = 1;
    public static final int IsExit = 2;
    public static final int IsRestart = 255;

    public static final int KITKAT = 19; // 4.4
    public static final int JELLY_BEAN = 16;
    /**
     * Static, so the color format and format are shared by every encoder instance; startMediaCodec
     * applies mColorFormat.
     */
    protected static int mColorFormat = -1;
    protected static int mFormat = -1;
    protected static final String mMime = "video/avc";
    /**
     * Volatile run state, written by start, stop and the process loop; it stays at exit until
     * start runs.
     */
    protected volatile int mStatue = IsExit;

    protected volatile boolean mExit = false;
    protected int mRate;
    protected MediaCodec mMediaCodec;
    protected Object mLocker = new Object();
    protected long mPrevPts;
    protected long mFrameNB;
    protected VMCSource mSource;
    public VideoCodec(VMCSource source) {
        mSource = source;
    }

    public static final int getFormat() {
        return mFormat;
    }
    public static void setFormat(int format) {
        mFormat = format;
    }
    public static void setColorFormat(int colorFormat) {
        mColorFormat = colorFormat;
    }
    public static int getColorFormat() {
        return mColorFormat;
    }
    public abstract int open();
    public abstract int isSupportVB();
    public abstract int changeBitrate();
    public abstract int startMediaCodec();
    public abstract void stopMediaCodec();
    public void close() {
        try {
            if (mMediaCodec != null) {
                mMediaCodec.stop();
                mMediaCodec.release();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public int start() {
        // The state becomes running even when startMediaCodec returned -1; the result is only
        // passed back to the caller.
        int ret = startMediaCodec();
        synchronized (mLocker) {
            mStatue = IsRuning;
        }
        return ret;
    }

    public void stop() {
        // Waits at most 3000 ms, polling every 10 ms (300 checks), for process to mark exit; the
        // encoder is then stopped either way.
        int time = 3000;
        synchronized (mLocker) {
            // An already exited loop is left at exit, so the wait below ends at once.
            if(mStatue != IsExit) {
                mStatue = IsStop;
            }
        }
        while (time > 0 && mStatue != IsExit && !mExit){
            time -= 10;
            try {
                Thread.sleep(10);
            } catch (Exception e){
            }
        }
        stopMediaCodec();
    }

    public abstract int reset(AVBuffer buffer);
    public abstract int process();
    /**
     * A rough restart recreates the encoder and waits for a restart frame. A soft restart recreates
     * it and returns the buffer. Any other type, or an encoder that cannot be recreated, gives -1.
     */
    public int readQosBuffer(AVBuffer buffer){
        // A missing type key yields -1, which matches neither restart, so -1 is returned.
        int type = buffer.getValue(QosBuffer.QosBuffer_KeyIsQosType, -1);
        int ret = -1;
        if (type == QosBuffer.QosIsRoughRestart) {
            mSource.readQosInfo(buffer);
            // A failed restart ends encoding, and process() hands the buffer back.
            if (reset(buffer) != 0) {
                return -1;
            }
            mSource.writeQosBuffer(buffer);
            mSource.sendState(AVMedia.IsRestartSuccess);
            // skip buffers until the first video frame of the restarted stream
            while (mStatue == IsRuning) {
                ret = mSource.readFillBuffer(buffer);
                if ( ret == 0 && buffer != null) {
                    // A YUV frame with timestamp zero starts the restarted stream, and the frame
                    // counters restart with it.
                    if(buffer.getTimestamp() == 0 && buffer.getType() == AVMedia.AV_YUV_BUFFER) {
                        ret = 0;
                        mPrevPts = 0;
                        mFrameNB = 0;
                        break;
                    } else {
                        mSource.writeEmptyBuffer(buffer);
                        ret = -1;
                    }
                } else {
                    ret = -1;
                    break;
                }
            }
        } else if(type == QosBuffer.QosIsSoftRestart) {
            mSource.readQosInfo(buffer);
            if (reset(buffer) != 0) {
                return -1;
            }
            mSource.writeEmptyBuffer(buffer);
            ret = 0;
        }

        return ret;
    }


}
