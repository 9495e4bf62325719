package com.module.videoplayer.ffmpeg;

import android.graphics.Bitmap;

/**
 * One frame of a video, decoded by the codec library, for a thumbnail.
 */
public class Thumbnail {
    private long handle = 0;
    private int width;
    private int height;

    public static boolean isLoaded() {
        return ContentInfo.loadLibrary();
    }

    /** Opens the video and reads its frame size; negative when it can't be decoded. */
    public int open(String path) {
        handle = native_open(path);
        return handle != 0 ? 0 : -1;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Decodes the first frame, scaled to width x height, into the bitmap. */
    public int getFrame(Bitmap bitmap, int width, int height) {
        int[] pixels = new int[width * height];
        int result = native_get_frame(handle, pixels, width, height);
        if (result >= 0) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return result;
    }

    public void release() {
        if (handle != 0) {
            native_close(handle);
            handle = 0;
        }
    }

    private native long native_open(String path);

    private native int native_get_frame(long handle, int[] pixels, int width, int height);

    private native void native_close(long handle);
}
