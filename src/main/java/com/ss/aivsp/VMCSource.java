/*
 * Bridges a native video source, identified by the handle given to open, to an Android MediaCodec
 * H.264 encoder. open picks the encoder class by API level and must run before start, process,
 * stop and close, which forward to it; isSupportVB alone tolerates a missing encoder. The encoder
 * calls back through the protected methods and the getters. Each of these passes mHandle to a
 * native function to read raw frames, hand back drained buffers and write encoded output.
 */
package com.ss.aivsp;

import android.os.Build;

public class VMCSource {
    protected final static int EMPTY = 0;
    protected final static int FILL = 1;

    /**
     * Native source handle; every native call below receives it, so open must set it first.
     */
    private long mHandle;
    private VideoCodec mMediaCodec;
    public VMCSource(){

    }
    public AVBuffer createBuffer(int size){
        if (size == 0){
            // Zero means one 4:2:0 frame: 640x480 gives 640*480*3/2 = 460800 bytes.
            size = getWidth() * getHeight() * 3 / 2;
        }

        AVBuffer buffer = new AVBuffer();
        buffer.mBuffer = new byte[size];
        buffer.mSize = size;
        return buffer;
    }

    public final int open(long handle) {
        int ret = -1;
        mHandle = handle;

        // API 20 and up gets the newer encoder and 16 to 19 the older one; below 16 no encoder is
        // made and -1 is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mMediaCodec = new VideoCodecL(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mMediaCodec = new VideoCodecJ(this);
        }
        if (mMediaCodec == null)
            return ret;
        ret = mMediaCodec.open();
        return ret;
    }
    public int isSupportVB() {
        if (null == mMediaCodec) {
            return 0;
        }
        return mMediaCodec.isSupportVB();
    }

    public int changeBitrate() {
        return mMediaCodec.changeBitrate();
    }

    public final void close() {
        mMediaCodec.close();
    }
    public final int start() {
        return mMediaCodec.start();
    }

    public final void stop() {
        mMediaCodec.stop();
    }

    public final int process() {
        return mMediaCodec.process();
    }
    protected final void  writeBuffer(AVBuffer buffer,long time) {

        // Sends mLength bytes of encoded data; the encoders pass their presentation time in
        // milliseconds.
        _writeBuffer(mHandle,buffer.mBuffer,buffer.mLength, time);
    }

    protected final void writeEmptyBuffer(AVBuffer buffer){
        _writeEmptyBuffer(mHandle,buffer.mHandle);
        // The handle is cleared after it is given back, so this buffer no longer refers to that
        // native buffer.
        buffer.mHandle = 0;
    }
    protected final int readFillBuffer(AVBuffer buffer){
        return _readFillBuffer(mHandle,buffer);
    }

    protected final void writeQosBuffer(AVBuffer buffer){
        _writeQosBuffer(mHandle,buffer.mHandle);
    }


    public int getWidth(){
         return _getWidth(mHandle);
    }
    public int getHeight(){
        return _getHeight(mHandle);
    }
    public int getBitrate(){
        return _getBitrate(mHandle);
    }
    public int getRate(){
        return _getRate(mHandle);
    }
    public int getIFrameInterval(){
        return _getIFrameInterval(mHandle);
    }

    public int  readQosInfo(AVBuffer buffer){
        return _readQosInfo(mHandle,buffer.mHandle);
    }

    public void sendState(int statue) {
        _sendState(mHandle, statue);
    }

    private static final native void _sendState(long handle, int statue);
    private static final native int _readFillBuffer(long handle, AVBuffer buffer);
    private static final native int _writeEmptyBuffer(long handle, long bufferHandle);
    private static final native void _writeQosBuffer(long handle, long bufferHandle);
    private static final native int _writeBuffer(long handle, byte[] bytes, int len, long time);
    private static final native int _getWidth(long handle);
    private static final native int _getHeight(long handle);
    private static final native int _getRate(long handle);
    private static final native int _getBitrate(long handle);
    private static final native int _getIFrameInterval(long handle);
    private static final native int _readQosInfo(long handle, long bufferHandle);

}
