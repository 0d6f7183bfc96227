/*
 * Reads a watermark image from a binary container. The container has a 28-byte header tagged
 * "wtmk" that holds big-endian size, position and entry count, followed by entries tagged "wmdt",
 * each with a byte length and a pixel format. The stream overload returns the first entry whose
 * format equals dst_fmt and skips the others; a bad tag, a short read or no match makes it return
 * null. The path overload opens the file and closes it around the stream version even when that
 * version throws.
 */
package com.ss.aivsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AVWaterMark {

    private int mWidth;
    private int mHeight;
    private int mLineSize;
    private int mNumber;
    private int mFormat;
    private int mPosX;
    private int mPosY;
    private byte[] mBuffer;

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getLinesize() {
        return mLineSize;
    }

    public void setLineSize(int lineSize) {
        this.mLineSize = lineSize;
    }

    public int getFormat() {
        return mFormat;
    }

    public void setFormat(int format) {
        this.mFormat = format;
    }

    public int getPosY() {
        return mPosY;
    }

    public int getPosX() {
        return mPosX;
    }

    public static final AVWaterMark load(String path, final int dst_fmt) throws IOException {
        FileInputStream fis = new FileInputStream(new File(path));
        try {
            return load(fis, dst_fmt);
        } finally {
            fis.close();
        }
    }

    /**
     * Builds a big-endian int from four bytes starting at offset; for example, bytes 00 00 01 E0
     * give 480. Bytes offset to offset+3 must lie inside b.
     */
    public static int getInt(byte[] b, int offset) {
        int n = 0;
        for (int i = offset; i < (offset + 4); i++) {
            n <<= 8;
            n |= b[i] & 0xFF;
        }
        return n;
    }

    public static final AVWaterMark load(InputStream is, final int dst_fmt) throws IOException {
        AVWaterMark wm = new AVWaterMark();
        byte[] buffer = new byte[28];
        int rs;
        int offset = 0;
        rs = is.read(buffer);
        if (rs != buffer.length) return null;
        if (buffer[0] != 'w' || buffer[1] != 't' || buffer[2] != 'm' || buffer[3] != 'k') return null;
        // Bytes 4 to 7 after the tag are not read; width, height, x, y and entry count follow at
        // offsets 8, 12, 16, 20 and 24.
        offset = offset + 8;
        wm.mWidth = getInt(buffer, offset);
        offset = offset + 4;
        wm.mHeight = getInt(buffer, offset);
        offset = offset + 4;
        wm.mPosX = getInt(buffer, offset);
        offset = offset + 4;
        wm.mPosY = getInt(buffer, offset);
        offset = offset + 4;
        wm.mNumber = getInt(buffer, offset);
        for (int i = 0; i < wm.mNumber; i++) {
            // Each entry header reuses the first 12 bytes of the buffer: the tag, then the payload
            // size at 4 and the format at 8.
            rs = is.read(buffer, 0, 12);
            if (rs != 12) return null;
            if (buffer[0] != 'w' || buffer[1] != 'm' || buffer[2] != 'd' || buffer[3] != 't') return null;
            int size = getInt(buffer, 4);
            int fmt = getInt(buffer, 8);
            if (dst_fmt == fmt) {
                wm.mFormat = fmt;
                wm.mBuffer = new byte[size];
                // Load succeeds only if this single read fills the whole payload; a shorter read
                // returns null.
                rs = is.read(wm.mBuffer);
                if (rs != wm.mBuffer.length) return null;
                return wm;
            } else {
                is.skip(size);
            }
        }
        return null;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }
}
