/*
 * Drives a MediaCodec H.264 encoder for the API levels VMCSource picks above KITKAT, fetching
 * input and output buffers by index instead of through arrays. Setup, reset and the process loop
 * follow the same order as the older wrapper. Each pass reads a raw frame from the source, queues
 * it with a time derived from the frame rate and returns it, then drains ready output to the
 * source, until the run state leaves running. changeBitrate and syncStream update the bit rate of
 * the running encoder without restarting it.
 */
package com.ss.aivsp;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import java.nio.ByteBuffer;

@TargetApi(21)
public class VideoCodecL extends VideoCodec{
    private static final String TAG = VideoCodecL.class.getSimpleName();

    public VideoCodecL(VMCSource source) {
        super(source);
    }

    public int open(){
        return 0;
    }

    public int startMediaCodec() {
        int ret = -1;
        try {
            mRate = mSource.getRate();
            mMediaCodec = MediaCodec.createEncoderByType(mMime);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mMime, mSource.getWidth(), mSource.getHeight());
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mSource.getBitrate() * 1000);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mRate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mSource.getIFrameInterval());
            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
            ret = 0;
        } catch (Exception e){
            // failure is reported through the -1 return value
        }

        return ret;
    }

    public void stopMediaCodec() {
        if (mMediaCodec == null)
            return;
        mMediaCodec.stop();
        mMediaCodec.release();
        mMediaCodec = null;
    }

    public int reset(AVBuffer buffer){
        // Recreates the encoder so the getters' current values are applied; returns 0 or -1 from
        // startMediaCodec.
        stopMediaCodec();
        return startMediaCodec();
    }

    public void syncStream() {
        Bundle b = new Bundle();
        // Sets a fixed 300000 bit/s on the running encoder.
        b.putInt(MediaFormat.KEY_BIT_RATE,300000);
        mMediaCodec.setParameters(b);
    }

    public int isSupportVB(){
        return 1;
    }

    public int changeBitrate() {
        Bundle b = new Bundle();
        // Reads the current bit rate from the source and applies it without a restart; the encoder
        // must already be started.
        b.putInt(MediaFormat.KEY_BIT_RATE, mSource.getBitrate() * 1000);
        mMediaCodec.setParameters(b);
        return 0;
    }

    public int process () {
        if (mStatue != IsRuning)
            return 0;

        int ret = 0;
        int inputBufferIndex = 0;
        int outputBufferIndex = 0;
        ByteBuffer inputBuffer = null;
        long presentationTimesUS = 0;
        long pts;
        ByteBuffer outputBuffer;

        // Reset for each run; stop polls it.
        mExit = false;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // One buffer of raw-frame size, reused for input frames and encoded output.
        AVBuffer buffer = mSource.createBuffer(0);

        while (mStatue == IsRuning) {
             // Waits up to 10 ms for a free input slot, so a stop is seen while the encoder is busy.
             inputBufferIndex = mMediaCodec.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                // A frame kept from a rough restart is queued without reading again.
                if (buffer.isEmpty()) {
                    ret = mSource.readFillBuffer(buffer);
                }
                int type = buffer.getType();
                if (buffer.isEof()){
                    ret = -1;
                    AVLogger.e(TAG, "buffe is eof");
                    mStatue = IsExit;
                } else if (type == AVMedia.AV_QOS_BUFFER){
                    ret = readQosBuffer(buffer);
                    if (ret == 0) {
                        type = buffer.getType();
                        // No buffer arrays to refresh here, because buffers are fetched by index
                        // from the current encoder.
                        continue;
                    } else {
                        ret = type;
                        AVLogger.e(TAG, "read qos buffer is error.");
                        mStatue = IsExit;
                    }
                }

                // Covers end of stream, failed restarts and any non-YUV type; the buffer is
                // returned to the source before the loop ends.
                if(ret != 0 || type != AVMedia.AV_YUV_BUFFER) {
                    ret = type;
                    AVLogger.e(TAG, "buffe is not error.type:" + type);
                    mStatue = IsExit;
                    mSource.writeEmptyBuffer(buffer);
                    break;
                }

                inputBuffer = mMediaCodec.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                inputBuffer.put(buffer.mBuffer, 0, buffer.mLength);
                pts = buffer.getTimestamp();
                // Timestamp 45 at 30 fps gives 45*1000*1000/30 = 1500000 us.
                presentationTimesUS = pts * 1000 * 1000 / mRate;
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, buffer.mLength, presentationTimesUS, 0);
                mSource.writeEmptyBuffer(buffer);
            }
            if (mStatue != IsRuning)
                break;
            // Non-blocking, so input keeps flowing while output is drained.
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            // Only real buffer indices enter; any negative info code, such as a format change,
            // ends this drain pass.
            while (outputBufferIndex >= 0 && mStatue == IsRuning) {
                switch (outputBufferIndex) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        break;
                    default:
                        outputBuffer = mMediaCodec.getOutputBuffer(outputBufferIndex);
                        if(buffer.mSize < bufferInfo.size){
                            buffer = mSource.createBuffer(bufferInfo.size);
                        }
                        buffer.mLength = bufferInfo.size;
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.get(buffer.mBuffer, 0, buffer.mLength);
                        // The presentation time goes back in milliseconds, so 1500000 us becomes
                        // 1500.
                        mSource.writeBuffer(buffer, bufferInfo.presentationTimeUs / 1000);
                        mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        }
                        break;
                }
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        }

        // Setting exit under the lock and then setting mExit lets a waiting stop go on to release
        // the encoder.
        synchronized (mLocker){
            mStatue = IsExit;
        }
        mExit = true;
        return 0;
    }
}
