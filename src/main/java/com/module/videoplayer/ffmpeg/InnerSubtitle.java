package com.module.videoplayer.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.module.videoplayer.data.SubtitleItemData;

import java.io.FileDescriptor;

import app.callback.SubtitleListener;

/**
 * The subtitle streams inside a video, read by the codec library. Each decoded line goes to the
 * listener, on the main thread, with the index of its stream.
 */
public class InnerSubtitle {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SubtitleListener listener;
    private long handle = 0;
    private volatile boolean running = false;
    private Thread readThread;

    private InnerSubtitle() {
    }

    public static InnerSubtitle getInstance(Context context) {
        return new InnerSubtitle();
    }

    /** 0 when the codec library is there, -1 otherwise. */
    public int init() {
        return ContentInfo.loadLibrary() ? 0 : -1;
    }

    public void setListener(SubtitleListener listener) {
        this.listener = listener;
    }

    public int setDataSource(String path) {
        handle = native_open(path);
        return handle != 0 ? 0 : -1;
    }

    public int setDataSource(FileDescriptor fd, long offset, long length) {
        handle = native_open_fd(fd, offset, length);
        return handle != 0 ? 0 : -1;
    }

    /** Reads the subtitle packets in the background until the end of the file or stop. */
    public void start() {
        if (handle == 0 || running) return;
        running = true;
        readThread = new Thread(() -> {
            while (running && native_read(handle) > 0) {
                // Each packet read hands its lines to addItem.
            }
        }, "InnerSubtitle");
        readThread.start();
    }

    public void stop() {
        running = false;
        Thread thread = readThread;
        readThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        stop();
        if (handle != 0) {
            native_close(handle);
            handle = 0;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Called by the library for each line it decodes. */
    private void addItem(int streamIndex, int startTime, int endTime, String text) {
        final SubtitleItemData item = new SubtitleItemData(startTime, endTime, text);
        mainHandler.post(() -> {
            if (listener != null) listener.onSubtitleAdded(streamIndex, item);
        });
    }

    private native long native_open(String path);

    private native long native_open_fd(FileDescriptor fd, long offset, long length);

    /** Reads the next subtitle packet: 1 while there are more, 0 at the end, negative on error. */
    private native int native_read(long handle);

    private native void native_close(long handle);
}
