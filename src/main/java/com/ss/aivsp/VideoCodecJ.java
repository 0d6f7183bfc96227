/*
 * Drives a MediaCodec H.264 encoder through the buffer-array API used on API 16 to 19.
 * startMediaCodec builds the encoder from the source's size, its bit rate times 1000, frame rate
 * and I-frame interval, and the shared color format; reset rebuilds it after a QoS restart.
 * process runs on its caller's thread until the state leaves running. It feeds raw frames read
 * from the source into input slots, then drains all ready output back to the source, reusing one
 * AVBuffer in both directions.
 */
package com.ss.aivsp;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class VideoCodecJ extends VideoCodec{
        private static final String TAG = VideoCodecJ.class.getSimpleName();
        public VideoCodecJ(VMCSource source) {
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
            } catch (Exception e) {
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
            // The old encoder is released before a new one is created; the result is
            // startMediaCodec's 0 or -1.
            stopMediaCodec();
            return startMediaCodec();
        }

        public int isSupportVB(){
            return 1;
        }

        public int changeBitrate() {
            // No bit rate update is made on this path; 0 is returned.
            return 0;
        }

        public int process () {
            if (mStatue != IsRuning)
                return 0;
            ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Sized for one raw frame; the same object carries input frames and, grown when
            // needed, encoded output.
            AVBuffer buffer = mSource.createBuffer(0);

            int ret = 0;
            int inputBufferIndex = 0;
            int outputBufferIndex = 0;
            // Cleared here and set on exit, so stop's wait sees this run end.
            mExit = false;

            long pts = 0;
            long presentationTimesUS = 0;
            ByteBuffer inputBuffer = null;

            while (mStatue == IsRuning) {
                // Waits up to 10 ms for a free input slot, so a stop is seen while the encoder is busy.
                inputBufferIndex = mMediaCodec.dequeueInputBuffer(10000);
                if (inputBufferIndex >= 0) {
                    // Reads only when the buffer is empty, so a frame left in it by a rough
                    // restart is used without a new read.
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
                            // reset created a new encoder, so the old buffer arrays no longer
                            // belong to it.
                            inputBuffers = mMediaCodec.getInputBuffers();
                            outputBuffers = mMediaCodec.getOutputBuffers();
                            continue;
                        } else {
                            ret = type;
                            AVLogger.e(TAG, "read qos buffer is error.");
                            mStatue = IsExit;
                        }
                    }
                    // Also reached after an end of stream or a failed restart, since ret is then
                    // non-zero; the buffer goes back to the source before the loop ends.
                    if(ret != 0 || type != AVMedia.AV_YUV_BUFFER) {
                        ret = type;
                        AVLogger.e(TAG, "buffe is not error.type:" + type);
                        mStatue = IsExit;
                        mSource.writeEmptyBuffer(buffer);
                        break;
                    }

                    inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    inputBuffer.put(buffer.mBuffer, 0, buffer.mLength);
                    pts = buffer.getTimestamp();
                    // The timestamp is scaled by the frame rate: timestamp 30 at 15 fps gives
                    // 30*1000*1000/15 = 2000000 us, which later reaches writeBuffer as 2000 ms.
                    presentationTimesUS = pts * 1000 * 1000 / mRate;
                    mMediaCodec.queueInputBuffer(inputBufferIndex, 0, buffer.mLength, presentationTimesUS, 0);
                    // The frame was copied into the codec, so its buffer can be returned at once.
                    mSource.writeEmptyBuffer(buffer);
                }
                if (mStatue != IsRuning)
                    break;
                // Zero timeout: drains only what is ready, without blocking the next input.
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                // The info codes other than try-again, such as changed output buffers, enter too.
                while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && mStatue == IsRuning) {
                    switch (outputBufferIndex) {
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            break;
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            outputBuffers = mMediaCodec.getOutputBuffers();
                            break;
                        default:
                            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                            if (buffer.mSize < bufferInfo.size){
                                // Grows the shared buffer; the larger buffer replaces it for later
                                // reads as well.
                                buffer = mSource.createBuffer(bufferInfo.size);
                            }
                            buffer.mLength = bufferInfo.size;
                            outputBuffer.position(bufferInfo.offset);
                            outputBuffer.get(buffer.mBuffer, 0, buffer.mLength);
                            mSource.writeBuffer(buffer, bufferInfo.presentationTimeUs / 1000);
                            // Output bytes are copied out before the slot goes back to the codec.
                            mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            }
                            break;
                    }
                    outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                }
            }

            // Marked under the lock so start and stop see a consistent state; mExit then ends
            // stop's wait.
            synchronized (mLocker){
                mStatue = IsExit;
            }

            mExit = true;
            return 0;
        }
}
