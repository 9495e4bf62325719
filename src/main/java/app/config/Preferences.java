/*
 * Stores the app's user settings in one private SharedPreferences file, mostly as static setter
 * and getter pairs grouped into general, control and subtitle sections. Every call looks the file
 * up again from the given Context, so the class holds no state and needs no setup or call order.
 * Each setter writes through commit. Each getter returns a hard-coded default while its key has
 * never been written, so reading before any write is valid.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

/**
 * SharedPreferences Helper
 */
public class Preferences {
    /**
     * All keys share this one file opened in private mode. The framework keeps one instance per
     * file name in memory, so calling this on every access does not reread the file each time.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("SYSTEM_PREFS", Context.MODE_PRIVATE);
    }

    public static void setScaleIndex(Context context, int scaleIndex) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_SCALE_INDEX", scaleIndex);
        // commit writes to storage synchronously before returning, unlike apply, so the value is
        // on disk when the method ends.
        editor.commit();
    }

    /**
     * Returns 0 until setScaleIndex has stored a value. Any int is stored as given, so keeping the
     * index in range is up to the caller.
     */
    public static int getScaleIndex(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("PREF_SCALE_INDEX", 0);
    }

    /**
     * Returns 0 while the key is absent. It throws ClassCastException if the key was stored as a
     * non-long type.
     */
    public static long getShowAdVideoTime(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getLong("PREF_SHOW_AD_VIDEO_TIME", 0);
    }

    //-------------------------------------------------------------------------------------------
    // GENERAL
    //-------------------------------------------------------------------------------------------
    public static void setTheme(Context context, int index) {
        // Uses the same edit, put, commit path as the other setters. The index is not checked, so
        // getTheme returns whatever int was last passed.
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_GENERAL_SET_THEME", index);
        editor.commit();
    }

    public static int getTheme(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The default depends on the device: above SDK_INT 28 an unset theme reads as 2, otherwise
        // as 0. For example, API 29 gives 2 and API 28 gives 0. A stored value always wins, so the
        // device check only matters before the first setTheme.
        return prefs.getInt("PREF_GENERAL_SET_THEME", (Build.VERSION.SDK_INT > 28) ? 2 : 0);
    }

    public static void setThumb(Context context, int value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_GENERAL_THUMB", value);
        editor.commit();
    }

    public static int getThumb(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Returns 0 while no thumb value has been stored.
        return prefs.getInt("PREF_GENERAL_THUMB", 0);
    }

    public static void setCustomCodec(Context context, String text) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREF_GENERAL_CUSTOM_CODEC", text);
        editor.commit();
    }

    public static String getCustomCodec(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // While the key is absent this returns an empty string rather than null, so callers can
        // use the result without a null check.
        return prefs.getString("PREF_GENERAL_CUSTOM_CODEC", "");
    }

    public static void setAfterPlayback(Context context, int code) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_GENERAL_AFTER_PLAYBACK", code);
        editor.commit();
    }

    public static int getAfterPlayback(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Unlike most int settings here, this one defaults to 1 rather than 0.
        return prefs.getInt("PREF_GENERAL_AFTER_PLAYBACK", 1);
    }

    public static void setShowHiddenFile(Context context, boolean show) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_GENERAL_SHOW_HIDDEN_FILE", show);
        editor.commit();
    }

    public static boolean isShowHiddenFile(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Hidden files stay excluded (false) until the setting is turned on.
        return prefs.getBoolean("PREF_GENERAL_SHOW_HIDDEN_FILE", false);
    }

    public static void setPlayResume(Context context, boolean enable) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_GENERAL_PLAY_RESUME", enable);
        editor.commit();
    }

    public static boolean isPlayResume(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Defaults to true, so resume is on for a fresh install.
        return prefs.getBoolean("PREF_GENERAL_PLAY_RESUME", true);
    }

    //-------------------------------------------------------------------------------------------
    // CONTROL
    //-------------------------------------------------------------------------------------------
    public static void setBrightnessControl(Context context, boolean enable) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_CONTROL_BRIGHTNESS", enable);
        editor.commit();
    }

    public static boolean isBrightnessControl(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Brightness, volume and seeking all default to true, so these gestures are active until
        // switched off. Hide-text below is the only control flag that defaults to false.
        return prefs.getBoolean("PREF_CONTROL_BRIGHTNESS", true);
    }

    public static void setVolumeControl(Context context, boolean enable) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_CONTROL_VOLUME", enable);
        editor.commit();
    }

    public static boolean isVolumeControl(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("PREF_CONTROL_VOLUME", true);
    }

    public static void setSeekingControl(Context context, boolean enable) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_CONTROL_SEEKING", enable);
        editor.commit();
    }

    public static boolean isSeekingControl(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("PREF_CONTROL_SEEKING", true);
    }

    public static void setHideText(Context context, boolean enable) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_CONTROL_HIDE_TEXT", enable);
        editor.commit();
    }

    public static boolean isHideText(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("PREF_CONTROL_HIDE_TEXT", false);
    }

    //-------------------------------------------------------------------------------------------
    // SUBTITLE
    //-------------------------------------------------------------------------------------------
    public static void setSubtitleEnable(Context context, boolean enable) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_SUBTITLE_ENABLE", enable);
        editor.commit();
    }

    public static boolean isSubtitleEnable(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Subtitles default to on, while the inner flag below defaults to off. The two keys are
        // independent, so either can be true without the other.
        return prefs.getBoolean("PREF_SUBTITLE_ENABLE", true);
    }

    public static void setSubtitleInnerEnable(Context context, boolean enable) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_SUBTITLE_INNER_ENABLE", enable);
        editor.commit();
    }

    public static boolean isSubtitleInnerEnable(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("PREF_SUBTITLE_INNER_ENABLE", false);
    }

    public static void setSubtitleTextColor(Context context, int color) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_SUBTITLE_TEXT_COLOR", color);
        editor.commit();
    }

    public static int getSubtitleTextColor(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Colors are stored as packed ARGB ints, exactly as given. An unset text color reads as
        // Color.WHITE; getSubtitleBorderColor falls back to Color.BLACK.
        return prefs.getInt("PREF_SUBTITLE_TEXT_COLOR", Color.WHITE);
    }

    public static void setSubtitleTextSize(Context context, int textSize) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_SUBTITLE_TEXT_SIZE", textSize);
        editor.commit();
    }

    public static int getSubtitleTextSize(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // An unset size reads as 23. The stored int carries no unit, so the consumer decides how
        // to apply it.
        return prefs.getInt("PREF_SUBTITLE_TEXT_SIZE", 23);
    }

    public static void setSubtitleBorderColor(Context context, int color) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_SUBTITLE_BORDER_COLOR", color);
        editor.commit();
    }

    public static int getSubtitleBorderColor(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("PREF_SUBTITLE_BORDER_COLOR", Color.BLACK);
    }

    public static void setSubtitleBorderWidth(Context context, float borderWidth) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // This is the only float setting, written with putFloat. Reading the key with any other
        // typed getter would throw ClassCastException.
        editor.putFloat("PREF_SUBTITLE_BORDER_WIDTH", borderWidth);
        editor.commit();
    }

    public static float getSubtitleBorderWidth(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Defaults to 1.0f while unset.
        return prefs.getFloat("PREF_SUBTITLE_BORDER_WIDTH", 1.0f);
    }

    public static void setSubtitleEncoding(Context context, int encoding) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_SUBTITLE_ENCODING", encoding);
        editor.commit();
    }

    public static int getSubtitleEncoding(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // An unset encoding reads as 0. The meaning of each int is left to the caller.
        return prefs.getInt("PREF_SUBTITLE_ENCODING", 0);
    }
}
