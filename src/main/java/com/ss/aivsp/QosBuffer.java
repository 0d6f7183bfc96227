package com.ss.aivsp;

/**
 * Keys and type values share the numbers 0 and 1. A key names the field, and a type value is what
 * that field holds.
 */
public class QosBuffer  extends AVBuffer {

    /** Qos buffer key [int] is Qos type.*/
    public final static int QosBuffer_KeyIsQosType = 0;

    /** Qos buffer key [int] is Qos level ,is a Memo.*/
    public final static int QosBuffer_KeyIsQosLevel = 0x0001;

    /** Qos type [int] is drop a frame. */
    public final static int QosIsDropFrame = 0x0000;

    /** Qos type [int] is rough restart, a moment close->open network connection send. */
    public final static int QosIsRoughRestart = 0x0001;

    /** Qos type [int] is soft restart, a property adjustment send. */
    public final static int QosIsSoftRestart = 0x0002;

}
