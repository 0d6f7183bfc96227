/*
 * Sample width codes (SAMPLE_8 = 1, SAMPLE_16 = 2) with native lookups that take such a code.
 */
package com.ss.aivsp;

public class AVSampleUtils {
	
	public static final int SAMPLE_8 	= 1;
	public static final int SAMPLE_16 	= 2;
	
	public static native int getSamplePerBytes(int sample);
	public static final native int getSamplePerBits(int sample);
	public static final native int getSampleFormat(int sample);
}
