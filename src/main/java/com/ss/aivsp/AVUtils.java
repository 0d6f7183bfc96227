/*
 * Scales a video so that it fully covers a screen while keeping its aspect ratio, and gives the
 * offset that centres the overflow.
 */
package com.ss.aivsp;

public class AVUtils {

    public static class ScaleInfo {
        public int w;
        public int h;
        public int x;
        public int y;
    }

    /**
     * Example: a 640x480 video on a 1080x1920 screen has ratio 1.333. The width-first height of
     * 810 is too short, so the result is h=1920, w=2560, x=-740, y=0.
     */
    public static final ScaleInfo getScaleInfoFromSize(float video_width,
                                                       float video_height,
                                                       float screen_width,
                                                       float screen_height) {
        ScaleInfo si = new ScaleInfo();
        float video_scale = video_width / video_height;
        si.w = (int)screen_width;
        si.h = (int)(screen_width / video_scale);
        if (si.h < screen_height) {
            si.h = (int)screen_height;
            si.w = (int)(screen_height * video_scale);
        }

        // Half of the overflow on each axis is taken, then negated below, so the oversized image
        // starts off-screen by that amount and stays centred.
        si.y = (int)(si.h - screen_height) >> 1;
        si.x = (int)(si.w - screen_width) >> 1;
        if (si.h > screen_height) {
            si.y = 0 - si.y;
        }
        if (si.w > screen_width) {
            si.x = 0 - si.x;
        }

        return si;
    }
}
