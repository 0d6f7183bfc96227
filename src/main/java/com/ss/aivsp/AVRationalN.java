package com.ss.aivsp;

//may be like 16:9 or 4:3
public class AVRationalN {
	/**
	 * Numerator and denominator are kept as given, with no reduction or zero-denominator check.
	 */
	public int mNum;
	public int mDen;
}
