/*
 * Keeps video in step with audio by turning frame counts into elapsed milliseconds.
 * isDropVideoFrame answers 0, 1 or 2 per video frame, more as video lags audio, and
 * isDropAudioFrame says to drop audio once it runs too far ahead. The counts come from
 * setAudioFrames and setVideoFrame, and the rates come from setAudioSampleHz and
 * setVideoFrameRate, which must be set first.
 */
package com.ss.aivsp;

/**
 * @ClassName: SyncClock
 * @Description: 用来同步视频和音频之间的
 */

public class SyncClock {

    private final static String TAG = SyncClock.class.getSimpleName();

    /**
     * 启动时间
     */
    private long mStartTime;

    private float mFrameDuration;
    private long mAudioFrames;
    private long mVideoFrames;
    private double mSampleHz;
    private double mFrameRate;
    private int mDropVideoFrame;
    private boolean mAudioFulled = false;
    private boolean mVideoFulled = false;
    private AIVSPer mLiver;
    private double mBlockSampleHz;

    SyncClock(AIVSPer liver) {
        mDropVideoFrame = 0;
        mLiver = liver;
    }

    /**
     * 设置启动时间，只取更大的值
     *
     * @param startTime startTime
     */
    public synchronized void setStartTime(long startTime) {
        // The field starts at 0, so zero or negative start times are never stored.
        if (startTime > mStartTime) {
            mStartTime = startTime;
        }
    }

    public synchronized long getStartTime() {
        return mStartTime;
    }

    public boolean isDropAudioFrame() {
        if (mAudioFrames == 0) {
            return false;
        }

        // Audio time is frames × block samples × 1000 / sample rate; 100 blocks of 1024 at 44100
        // Hz give 2321 ms, and video at 40 frames, 25 fps gives 1600 ms, so the diff of 721
        // exceeds 500 and audio is dropped.
        long audioTime = (long) ((mAudioFrames * 1000 * mBlockSampleHz) / mSampleHz);
        long videoTime = (long) ((mVideoFrames * 1000) / mFrameRate);
        long diff = audioTime - videoTime;
        if (diff > 500) {
            return true;
        }
        return false;
    }

    /**
     * 根据音视频的时间差计算视频帧的处理方式
     *
     * @return 0,1,2
     */
    public int isDropVideoFrame() {
        // No microphone was opened (setAudioSampleHz never called): each frame goes once.
        if (mSampleHz == 0) {
            return 1;
        }
        if (mAudioFrames == 0) {
            return 0;
        }

        long audioTime = (long) ((mAudioFrames * 1000 * mBlockSampleHz) / mSampleHz);
        long videoTime = (long) ((mVideoFrames * 1000) / mFrameRate);
        long diff = audioTime - videoTime;
        // At 25 fps mFrameDuration is 40: a diff of 60 gives 2, a diff of 30 gives 1, and a diff
        // of -10 gives 0 and counts toward the reset below.
        if (diff >= 0) {
            if (diff > mFrameDuration) {

                return 2;
            } else {
                return 1;
            }
        } else {
            mDropVideoFrame++;
            // After more than three seconds' worth of lagging frames since the last setVideoFrame
            // (over 75 at 25 fps), with audio full and video not, the counter and audio flag reset
            // and the liver gets status 0.
            if (mDropVideoFrame > (mFrameRate * 3) && mAudioFulled && !mVideoFulled) {
                mDropVideoFrame = 0;
                mAudioFulled = false;
                mLiver.sendWraperStatue(0);
            }
        }
        return 0;
    }

    public void setAudioSampleHz(int hz, int block) {
        mSampleHz = hz;
        mBlockSampleHz = block;
    }

    /**
     * 设置audio的 frames
     *
     * @param frames frames
     */
    public synchronized void setAudioFrames(long frames) {
        mAudioFrames = frames;
        mAudioFulled = false;
    }

    /**
     * 设置video 的 frames
     *
     * @param frames frames
     */
    public void setVideoFrame(long frames) {
        mVideoFrames = frames;

        mDropVideoFrame = 0;
        mVideoFulled = false;
    }

    /**
     * 设置视频 rate
     *
     * @param fps fps
     */
    public void setVideoFrameRate(int fps) {
        mFrameRate = fps;
        // Integer division: 30 fps gives 33, not 33.3; fps 0 throws ArithmeticException.
        mFrameDuration = 1000 / fps;
    }

    /**
     * Rates and mVideoFulled are left as they were.
     */
    public void clear() {
        mAudioFrames = 0;
        mVideoFrames = 0;
        mDropVideoFrame = 0;
        mAudioFulled = false;
    }

    public void setVideoFulled(boolean fulled) {
        mVideoFulled = fulled;
    }

    public void setAudioFulled(boolean fulled) {
        mAudioFulled = fulled;
    }
}
