package com.module.videoplayer.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.module.videoplayer.view.GLVideoView;

import java.io.FileDescriptor;

import app.callback.PlayerListener;
import app.media.MediaUtils;

/**
 * The software player: the codec library demuxes and decodes, and the position follows the clock
 * times the playback speed. State 0 is playing; pause(state) keeps the caller's reason.
 *
 * The listener hears, on the main thread: onPrepared once prepared (the duration and frame size
 * are known), onDecoded once the first frame is decoded and playback can start, onSeekComplete
 * after each seek, onPaused on pause and onCompleted at the end of the file.
 */
public class FFMpegPlayer {
    public static final int STATE_PLAYING = 0;
    public static final int STATE_IDLE = -1;
    public static final int STATE_READY = 1;
    public static final int STATE_COMPLETED = 2;

    private static final int DECODE_INTERVAL_MS = 10;
    private static FFMpegPlayer instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private PlayerListener listener;
    private Thread decodeThread;
    private long handle = 0;
    private volatile int state = STATE_IDLE;

    // Filled by the library when prepared.
    private int duration;
    private int videoWidth;
    private int videoHeight;
    private String rotate;
    private int audioStreamIndex = -1;

    private float speed = 1.0f;
    private int basePosition = 0;
    private long baseTime = 0;

    public static synchronized FFMpegPlayer getInstance() {
        if (instance == null) {
            instance = new FFMpegPlayer();
        }
        return instance;
    }

    public static boolean isLibraryLoaded() {
        return ContentInfo.loadLibrary();
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /** Starts a new session; the frames are drawn as YUV (render type 1002), the only kind. */
    public void init(int renderType, long unused) {
        release();
        speed = 1.0f;
        basePosition = 0;
    }

    public int setDataSource(String path) {
        synchronized (lock) {
            handle = native_open(path);
        }
        return handle != 0 ? 0 : -1;
    }

    public int setDataSource(FileDescriptor fd, long offset, long length) {
        synchronized (lock) {
            handle = native_open_fd(fd, offset, length);
        }
        return handle != 0 ? 0 : -1;
    }

    /** Opens the decoders, with the audio stream of that index or the default one for -1. */
    public int prepare(int audioIndex) {
        int result;
        synchronized (lock) {
            if (handle == 0) return -1;
            result = native_prepare(handle, audioIndex);
        }
        if (result < 0) return result;
        state = STATE_READY;
        post(() -> listener.onPrepared(this));
        decodeThread = new Thread(this::decodeLoop, "FFMpegPlayer");
        decodeThread.start();
        return 0;
    }

    private void decodeLoop() {
        boolean firstFrame = true;
        while (state != STATE_IDLE) {
            int result = 0;
            if (state == STATE_PLAYING || firstFrame) {
                int position = getCurrentPosition();
                synchronized (lock) {
                    if (handle == 0) break;
                    result = native_decode(handle, position);
                }
                if (firstFrame && result != 0) {
                    firstFrame = false;
                    post(() -> listener.onDecoded(this));
                } else if (state == STATE_PLAYING && result < 0 && position >= duration) {
                    basePosition = duration;
                    state = STATE_COMPLETED;
                    post(() -> listener.onCompleted(this));
                }
            }
            try {
                Thread.sleep(DECODE_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void start() {
        if (state == STATE_IDLE) return;
        if (state == STATE_COMPLETED) {
            basePosition = 0;
        }
        baseTime = SystemClock.uptimeMillis();
        state = STATE_PLAYING;
    }

    public void pause(int state) {
        if (this.state == STATE_IDLE) return;
        basePosition = getCurrentPosition();
        this.state = state;
        post(() -> listener.onPaused(this));
    }

    /** Seeks to the key frame before the position, or exactly to it when accurate. */
    public void seekTo(int position, boolean accurate) {
        synchronized (lock) {
            if (handle == 0) return;
            position = Math.max(0, Math.min(position, duration));
            native_seek(handle, position, accurate);
            basePosition = position;
            baseTime = SystemClock.uptimeMillis();
        }
        post(() -> listener.onSeekComplete(this));
    }

    public void changeAudioStream(int audioIndex, int position) {
        synchronized (lock) {
            if (handle == 0) return;
            native_change_audio(handle, audioIndex);
        }
        seekTo(position, true);
    }

    public void setPlaybackSpeed(float speed) {
        basePosition = getCurrentPosition();
        baseTime = SystemClock.uptimeMillis();
        this.speed = speed;
    }

    public int getCurrentPosition() {
        if (state != STATE_PLAYING) return basePosition;
        long played = (long) ((SystemClock.uptimeMillis() - baseTime) * speed);
        return (int) Math.min(duration, basePosition + played);
    }

    public int getDuration() {
        return duration;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public String getRotate() {
        return rotate;
    }

    public int getAudioStreamIndex() {
        return audioStreamIndex;
    }

    public int getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isReady() {
        return state != STATE_IDLE;
    }

    /** The view draws through its YuvRenderer, whose calls below reach the library; nothing else is kept. */
    public void setVideoView(GLVideoView videoView) {
    }

    /** The renderer's GL calls, on the GL thread: the library sets up, sizes and draws the frames. */
    public native void initSurface();

    public native void resizeSurface(int width, int height);

    public native void drawFrame();

    public void release() {
        state = STATE_IDLE;
        Thread thread = decodeThread;
        decodeThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                MediaUtils.logError("[FFMpegPlayer][release] " + e);
            }
        }
        synchronized (lock) {
            if (handle != 0) {
                native_close(handle);
                handle = 0;
            }
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable call) {
        mainHandler.post(() -> {
            if (listener != null) call.run();
        });
    }

    private native long native_open(String path);

    private native long native_open_fd(FileDescriptor fd, long offset, long length);

    /** Fills duration, videoWidth, videoHeight, rotate and audioStreamIndex. */
    private native int native_prepare(long handle, int audioIndex);

    /** Decodes up to the position: 1 when a frame was decoded, 0 when none was due, negative at the end. */
    private native int native_decode(long handle, int position);

    private native int native_seek(long handle, int position, boolean accurate);

    private native int native_change_audio(long handle, int audioIndex);

    private native void native_close(long handle);
}
