package com.module.videoplayer;

import android.app.Application;

import app.config.Preferences;
import app.media.AppContextHolder;
import app.media.MediaUtils;

/**
 * Gives the app's context to the parts that read it through AppContextHolder, and applies the
 * stored theme before the first screen.
 */
public class VideoPlayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.getInstance(this);
        MediaUtils.setNightMode(Preferences.getTheme(this));
    }
}
