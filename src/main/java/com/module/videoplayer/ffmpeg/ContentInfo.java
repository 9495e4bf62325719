package com.module.videoplayer.ffmpeg;

import android.content.Context;

import java.io.File;
import java.io.FileDescriptor;

import app.config.Preferences;
import app.media.AppContextHolder;
import app.media.MediaUtils;

/**
 * What the codec library finds in a media file: the video stream's codec, size, rate and
 * rotation, and per audio and subtitle stream its index, codec and language. The library is the
 * app's own libffmpeg.so, or the custom codec that Settings installs into the app's files.
 */
public class ContentInfo {
    static final String LIBRARY_NAME = "libffmpeg.so";
    private static boolean libraryLoaded = false;

    private String videoCodec;
    private String videoCodecLong;
    private int frameWidth;
    private int frameHeight;
    private float frameRate;
    private int videoBitrate;
    private String rotate;
    private int duration;
    private int[] audioIndex;
    private String[] audioCodec;
    private String[] audioCodecLong;
    private String[] audioLang;
    private int[] audioSamplerate;
    private int[] audioChannels;
    private int[] audioBitrate;
    private int[] subtitleIndex;
    private String[] subtitleLang;
    private String[] subtitleName;

    /**
     * Loads the codec library once: the custom codec installed into the app's files when Settings
     * holds one, otherwise the app's own libffmpeg.so. Answers whether it is loaded.
     */
    static synchronized boolean loadLibrary() {
        if (!libraryLoaded) {
            Context context = AppContextHolder.getAppContext();
            String customCodec = Preferences.getCustomCodec(context);
            File library = new File(context.getFilesDir(), LIBRARY_NAME);
            try {
                if (customCodec != null && customCodec.length() > 0 && library.exists()) {
                    System.load(library.getAbsolutePath());
                } else {
                    System.loadLibrary("ffmpeg");
                }
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                MediaUtils.logError("[ContentInfo][loadLibrary] " + e);
            }
        }
        return libraryLoaded;
    }

    public static boolean isLoaded() {
        return loadLibrary();
    }

    /** Probes the file at path, or with a null path the descriptor given before; null on failure. */
    public static native ContentInfo native_get_content_info(String path);

    /** The descriptor (and the part of it) that the next native_get_content_info(null) probes. */
    public static native void native_set_file_descriptor(FileDescriptor fd, long offset, long length);

    public String getVideoCodec() { return videoCodec; }
    public String getVideoCodecLong() { return videoCodecLong; }
    public int getFrameWidth() { return frameWidth; }
    public int getFrameHeight() { return frameHeight; }
    public float getFrameRate() { return frameRate; }
    public int getVideoBitrate() { return videoBitrate; }
    public String getRotate() { return rotate; }
    /** In milliseconds. */
    public int getDuration() { return duration; }
    public int[] getAudioIndex() { return audioIndex; }
    public String[] getAudioCodec() { return audioCodec; }
    public String[] getAudioCodecLong() { return audioCodecLong; }
    public String[] getAudioLang() { return audioLang; }
    public int[] getAudioSamplerate() { return audioSamplerate; }
    public int[] getAudioChannels() { return audioChannels; }
    public int[] getAudioBitrate() { return audioBitrate; }
    public int[] getSubtitleIndex() { return subtitleIndex; }
    public String[] getSubtitleLang() { return subtitleLang; }
    public String[] getSubtitleName() { return subtitleName; }
}
