/*
 * Java view of one native QoS node held by mHandle. getValue and getStatus ask native code on
 * every call, while type, name and neighbours are fetched once and then cached in fields.
 */
package com.ss.aivsp;

public class QosNode {

    /**
     * Keys for getValue; each key selects one statistic, which is read fresh from native code per
     * call.
     */
    public static final int QosSource_KeyIsRealEmptySizeSI = 0;
    public static final int QosSource_KeyIsRealFillSizeSI = 0x0001;
    public static final int QosSource_KeyIsCurrentBitrateSI = 0x0002;
    public static final int QosSource_KeyIsCurrentFrameRateSI = 0x0003;
    public static final int QosSource_KeyIsInputFramesSI = 0x0004;
    public static final int QosSource_KeyIsOutputFramesSI = 0x0005;
    public static final int QosSource_KeyIsDropCountSI = 0x0006;
    public static final int QosSource_KeyIsAveBytesSizeSI = 0x0007;
    public static final int QosSource_KeyIsAveFillSizeSI = 0x0008;
    public static final int QosSource_KeyIsConnectionStateSI = 0x0009; //连接状态
    public static final int QosSource_KeyIsSendBytesSI = 0x000a;

    public int getValue(int key) {
        return _getValue(mHandle,key);
    }

    public QosNode() {}

    /**
     * -1 means the type is not fetched yet, so a native type of -1 is asked for again on every
     * call.
     */
    private int mType = -1;
    private String mName;
    private long mHandle;
    private QosNode mNext;
    private QosNode mPrev;

    public int getType() {
        if (mType == -1) mType = _getType(mHandle);
        return mType;
    }

    public int getStatus() {
        return _getStatus(mHandle);
    }

    public String getName() {
        if (mName == null) mName =  _getName(mHandle);
        return mName;
    }

    /**
     * A null neighbour is never cached, so at a list end each call goes back to native code;
     * QosGlean ends its walk on this null.
     */
    public QosNode getNext() {
        if (mNext == null) mNext = _getNext(mHandle);
        return mNext;
    }

    public QosNode getPrev() {
        if (mPrev == null) mPrev = _getPrev(mHandle);
        return mPrev;
    }

    private final static native int _getValue(long handle,int key);
    private final static native QosNode _getNext(long handle);
    private final static native QosNode _getPrev(long handle);
    private final static native String _getName(long handle);
    private final static native int _getType(long handle);
    private final static native int _getStatus(long handle);
}
