/*
 * Drives SettingActivity and then checks that its choices reach Preferences, the player's gestures
 * and subtitles, the folder list, the theme and the file chooser. `choose` opens a settings dialog
 * and either picks a list item or presses OK, then drains the main looper so the result is stored.
 * `drag` feeds an unfinished touch gesture to the player activity. Some tests run the full
 * lifecycle from a controller, and one stops after create to change the banner first.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.module.videoplayer.activity.FileChooserActivity;
import com.module.videoplayer.activity.FolderActivity;
import com.module.videoplayer.activity.NoticeActivity;
import com.module.videoplayer.activity.PlayerActivity;
import com.module.videoplayer.activity.SettingActivity;

import app.config.Preferences;
import app.config.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings screen: its switches as the player and the folder list honour them, its dialogs and links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Set in setUp and used for preferences, string lookups and Robolectric's application shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Host.startProcess();
    }

    /**
     * Builds a fresh settings activity through setup, which runs create, start and resume, for
     * each use.
     */
    private SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Opens a settings dialog by its row and picks a list item, or presses OK with -1. */
    private static void choose(SettingActivity settings, int row, int item) {
        settings.findViewById(row).performClick();
        // The isShowing check keeps the wait from returning on a dismissed dialog from an earlier
        // choice.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (item < 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ListView list = dialog.getListView();
            // Passes the adapter's real row view, so a listener that reads the clicked view gets
            // one.
            list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        }
        // Drains work posted by the click, so the stored value and the updated labels are in place
        // when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a down event and then five moves 20 ms apart, spaced evenly from start to end, with no
     * up event. For example, going from x 100 to 300 moves through 140, 180, 220, 260 and 300.
     */
    private static void drag(PlayerActivity player, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 5; step++) {
            player.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5, 0));
        }
    }

    @Test
    public void switchesAreStoredAndThePlayerHonoursThem() throws Exception {
        Host.grantStorage(app);
        Host.video(Host.storage("Movies/clip.mp4"), 3);
        SubtitlesTest.write(Host.storage("Movies/clip.srt"), SubtitlesTest.srt("Line", "Line"), "UTF-8");

        SettingActivity settings = settings();
        // One click on each switch flips it from its default; the assertions below show the
        // flipped values.
        for (int id : new int[]{R.id.setting_sc_seeking, R.id.setting_sc_volume, R.id.setting_sc_hide_text,
                R.id.setting_sc_enable_subtitle, R.id.setting_sc_play_resume, R.id.setting_sc_enable_innersubtitle}) {
            settings.findViewById(id).performClick();
        }
        assertFalse(Preferences.isSeekingControl(app));
        assertFalse(Preferences.isVolumeControl(app));
        assertTrue(Preferences.isHideText(app));
        assertFalse(Preferences.isSubtitleEnable(app));
        assertFalse(Preferences.isPlayResume(app));
        assertTrue(Preferences.isSubtitleInnerEnable(app));

        PlayerActivity player = FolderActivityTest.play(0);
        View screen = player.getWindow().getDecorView();
        // A horizontal drag across the middle would seek, but with seeking turned off its info
        // panel must not show.
        drag(player, 100, screen.getHeight() / 2f, 300, screen.getHeight() / 2f);
        assertNotEquals(View.VISIBLE, player.findViewById(R.id.player_rl_info_seek).getVisibility());
        // A vertical drag up the right edge, from near the bottom to near the top, must bring up
        // brightness but not volume. With hide-text on, the brightness label stays empty.
        drag(player, screen.getWidth() - 20, screen.getHeight() - 50, screen.getWidth() - 20, 50);
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_rl_info_brightness).getVisibility());
        assertNotEquals(View.VISIBLE, player.findViewById(R.id.player_rl_info_volume).getVisibility());
        assertEquals("", ((TextView) player.findViewById(R.id.player_tv_brightness)).getText().toString());
        // With subtitles off, the sidecar's line never shows.
        ViewGroup lines = player.findViewById(R.id.player_ll_subtitle);
        // Waiting until 0:02 lets the sidecar's cue times pass, so empty lines here mean that
        // subtitles are turned off.
        Host.waitFor(player, () -> ((TextView) player.findViewById(R.id.player_tv_current)).getText().toString().equals("0:02"));
        for (int i = 0; i < lines.getChildCount(); i++) {
            assertEquals("", ((TextView) lines.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void hiddenFilesSwitchShowsHiddenFolders() {
        Host.grantStorage(app);
        Host.video(Host.storage("Movies/clip.mp4"), 1);
        Host.video(Host.storage("Movies/.private/secret.mp4"), 1);
        // The folder list is opened first with one visible folder, before the setting changes.
        FolderActivityTest.openFolder(0, 1);

        settings().findViewById(R.id.setting_sc_show_hidden_files).performClick();
        assertEquals(app.getString(R.string.toast_hidden_file_show_change), ShadowToast.getTextOfLatestToast());
        FolderActivity launcher = Robolectric.buildActivity(FolderActivity.class).setup().get();
        RecyclerView folders = launcher.findViewById(R.id.folder_rv_contents);
        // After the switch, a newly built folder list must show the hidden .private folder as
        // well, two folders in all.
        Host.waitFor(() -> folders.getChildCount() == 2);
    }

    @Test
    public void dialogsStoreTheirChoice() {
        SettingActivity settings = settings();
        choose(settings, R.id.setting_ll_after_playback, 1);
        assertEquals(1, Preferences.getAfterPlayback(app));
        assertEquals(app.getString(R.string.settings_item_next_play),
                ((TextView) settings.findViewById(R.id.setting_tv_desc_after_playback)).getText().toString());

        choose(settings, R.id.setting_ll_subtitle_encoding, 2);
        assertEquals(2, Preferences.getSubtitleEncoding(app));

        // Item 1 stores theme 1 and switches AppCompat to night mode at once.
        choose(settings, R.id.setting_ll_theme, 1);
        assertEquals(1, Preferences.getTheme(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The next start applies the stored theme again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Rerunning Application.onCreate after night mode is reset must read the stored theme and
        // apply night mode again.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void clearingThumbnailsDeletesThemAndAdvancesTheId() throws Exception {
        File thumb = new File(StoragePaths.thumbDir, "clip.png");
        thumb.getParentFile().mkdirs();
        assertTrue(thumb.createNewFile());
        int id = Preferences.getThumb(app);

        // Confirming with OK clears the thumbnail folder; the stored thumbnail id then grows by
        // 50, as asserted below.
        choose(settings(), R.id.setting_ll_thumb, -1);
        assertFalse(thumb.exists());
        assertEquals(id + 50, Preferences.getThumb(app));
    }

    @Test
    public void customCodecChoices() throws Exception {
        Host.storage("Download").mkdirs();
        assertTrue(Host.storage("Download/notes.txt").createNewFile());
        File library = Host.storage("Download/broken.so");
        assertTrue(library.createNewFile());
        SettingActivity settings = settings();

        // OK in the custom codec dialog opens the file chooser for a result, with action 102 in
        // its intent.
        choose(settings, R.id.setting_ll_customcodec, -1);
        Intent chooserIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(102, chooserIntent.getIntExtra("KEY_INTENT_CURRENT_ACTION", 0));
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent).setup().get();
        ListView files = chooser.findViewById(R.id.popupsubtitleopen_lv_folder);
        // Only broken.so is listed; notes.txt is filtered out.
        assertEquals(1, files.getCount());

        // The chosen library is gone before it is copied.
        files.performItemClick(null, 0, 0);
        // Deleting the picked file before its result is delivered makes the copy fail, which must
        // show the unavailable codec toast.
        library.delete();
        shadowOf(settings).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        String failed = app.getString(R.string.toast_not_available_custom_codec);
        Host.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        // OK without a file goes back to the default codec.
        FileChooserActivity again = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent).setup().get();
        // OK with no file picked returns a result that the settings screen takes as going back to
        // the default codec.
        again.findViewById(R.id.popupsubtitleopen_tv_ok).performClick();
        shadowOf(settings).receiveResult(chooserIntent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        assertEquals(app.getString(R.string.toast_use_default_codec), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerThatGetsNoAdGoesBackToWrapContent() {
        // Only create runs, so the banner's height can be set before the ad load that the later
        // lifecycle steps trigger.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).create();
        ViewGroup banner = controller.get().findViewById(R.id.adview_rl_banner);
        // The height an earlier ad gave the container, until this load fails.
        banner.getLayoutParams().height = 150;
        // The remaining lifecycle steps run, and idling the main looper lets the failed ad load's
        // callback finish before the checks.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        // After a failed load, the container must drop the height it was given and hold no ad
        // view.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, banner.getLayoutParams().height);
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void openSourceAndPrivacyLinks() {
        SettingActivity activity = settings();
        activity.findViewById(R.id.setting_ll_opensource).performClick();
        // The open source row starts NoticeActivity, which is then built from the same intent to
        // read its text.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), started.getComponent().getClassName());
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, started).setup().get();
        String text = ((TextView) notices.findViewById(R.id.notice_tv_text)).getText().toString();
        assertTrue(text, text.contains("juniversalchardet") && text.contains("Apache License 2.0"));

        // No browser is installed on this device.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.setting_ll_privacy_policy).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
