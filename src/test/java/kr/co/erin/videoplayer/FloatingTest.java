/*
 * Tests the floating player under Robolectric, from the full-screen player through the service's
 * overlay window and back. handOver plays the Movies clip in PlayerActivity, picks an item from
 * its option popup, lets Host.startService build FloatingService from the queued intent, then
 * finds the overlay among the views in the shadow WindowManager. It stores app, service and window
 * in fields, so every test calls it first. The two exits pass through stoppedServiceStarts, and
 * the intent they return is replayed through the launcher activities to see where the user lands.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.module.videoplayer.activity.FolderActivity;
import com.module.videoplayer.activity.MediaFileActivity;
import com.module.videoplayer.activity.PlayerActivity;
import com.module.videoplayer.service.FloatingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The floating player: the hand-over from the player, and the two ways back. */
@RunWith(RobolectricTestRunner.class)
public class FloatingTest {
    private Application app;
    private ServiceController<FloatingService> service;
    /**
     * Set only in handOver: the last added window view whose layout holds floating_sb_position.
     */
    private View window;

    @Before
    public void setUp() throws Exception {
        app = Host.startProcess();
        Host.grantStorage(app);
        // A 5-second clip, so positions up to 5000 ms exist; the subtitle file beside it shares
        // its base name and is written as UTF-8.
        Host.video(Host.storage("Movies/clip.mp4"), 5);
        SubtitlesTest.write(Host.storage("Movies/clip.srt"), SubtitlesTest.srt("Floating line", "Floating line"), "UTF-8");
        // The user allows the app to draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Plays the folder's video, on the software decoder if asked, and hands it to the floating player. */
    private void handOver(boolean software) {
        PlayerActivity player = FolderActivityTest.play(0, software);
        // Waiting until "0:01" shows means playback has moved before the hand-over.
        Host.waitFor(player, () -> ((TextView) player.findViewById(R.id.player_tv_current)).getText().toString().equals("0:01"));

        // The option button opens a popup, and the click goes to its list row at index 2.
        player.findViewById(R.id.player_iv_button_option).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_lv_menu)).performItemClick(null, 2, 2);
        // This peeks rather than takes, so the intent stays queued for Host.startService, which
        // takes it with getNextStartedService.
        Host.waitFor(player, () -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(player.isFinishing());

        service = Host.startService(FloatingService.class);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The overlay is told apart from other added views by holding the position seek bar.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.floating_sb_position) != null) window = view;
        }
        // The seek bar is in milliseconds; passing 2000 shows the window kept playing past the
        // roughly one second handed over.
        Host.waitFor(window, () -> ((SeekBar) window.findViewById(R.id.floating_sb_position)).getProgress() > 2000);
    }

    /** The service asks to be stopped; the system stops it, and gives the activity it started. */
    private Intent stoppedServiceStarts() {
        // The stop request is taken off the queue here, and GL frames are drawn on each wait step.
        Host.waitFor(window, () -> shadowOf(app).getNextStoppedService() != null);
        // The started activity is read only after onDestroy has run, so a start made while the
        // service shuts down is also seen.
        service.destroy();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void handOverPlaysInTheWindow() {
        handOver(false);

        // The subtitle layout's first child holds the current cue.
        TextView line = (TextView) ((LinearLayout) window.findViewById(R.id.floating_ll_subtitle)).getChildAt(0);
        Host.waitFor(window, () -> line.getText().toString().equals("Floating line"));

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_floating_finish), shadowOf(notification).getContentText());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("floating"));

        ImageView playback = window.findViewById(R.id.floating_iv_playback);
        playback.performClick();
        // The icon is checked by the resource it was created from: play while paused, pause while
        // playing.
        Host.waitFor(window, () -> shadowOf(playback.getDrawable()).getCreatedFromResId() == R.drawable.ic_popup_play);
        playback.performClick();
        Host.waitFor(window, () -> shadowOf(playback.getDrawable()).getCreatedFromResId() == R.drawable.ic_popup_pause);

        SeekBar seekBar = window.findViewById(R.id.floating_sb_position);
        // The listener is driven directly, as a drag would: start, move to 3500 of the 5000 ms
        // clip, release.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        listener.onProgressChanged(seekBar, 3500, true);
        listener.onStopTrackingTouch(seekBar);
        // At least 3500 shows the seek was applied and playback went on from there.
        Host.waitFor(window, () -> seekBar.getProgress() >= 3500);
    }

    @Test
    public void aSecondVideoReplacesThePlayingOne() {
        handOver(false);
        MediaPlayer first = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        // Starts the service again with the same intent and start id 2.
        service.startCommand(0, 2);
        Host.waitFor(window, () -> ReflectionHelpers.getField(service.get(), "mediaPlayer") != first);
        // Robolectric's shadow reaches END only after release, so the first player was released,
        // not just left behind.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(first)).getState());
    }

    @Test
    public void expandGoesBackToThePlayerAtTheSamePosition() {
        handOver(true);
        window.findViewById(R.id.floating_iv_expand).performClick();
        Intent folders = stoppedServiceStarts();
        // The expand path sets 701 here, where the close path sets 702, and that value is what
        // tells the two ways back apart.
        assertEquals(701, folders.getIntExtra("KEYS_INTENT_FROM", 0));
        // The position, in milliseconds, that the window had reached.
        int position = folders.getBundleExtra("KEYS_INTENT_BUNDLE").getInt("KEYS_INTENT_PLAYED_POSITION");
        assertTrue(position > 2000);

        FolderActivity launcher = Robolectric.buildActivity(FolderActivity.class, folders).setup().get();
        // The launcher forwards the intent to the file list, and the file list forwards it to the
        // player.
        MediaFileActivity files = Robolectric.buildActivity(MediaFileActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        Intent playerIntent = shadowOf(files).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), playerIntent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, playerIntent).setup().get();
        TextView current = player.findViewById(R.id.player_tv_current);
        // Both empty and "0:00" are skipped, so a text that is still being set up is not read.
        Host.waitFor(player, () -> !current.getText().toString().isEmpty() && !current.getText().toString().equals("0:00"));
        // Started over, the first positions shown would be 0:00 and 0:01.
        assertTrue(Integer.parseInt(current.getText().toString().substring(2)) >= position / 1000);
    }

    @Test
    public void closeOpensTheVideosFolder() {
        handOver(false);
        window.findViewById(R.id.floating_iv_exit).performClick();
        Intent folders = stoppedServiceStarts();
        // Closing carries 702, which makes the launcher open the Movies folder rather than the
        // player.
        assertEquals(702, folders.getIntExtra("KEYS_INTENT_FROM", 0));

        FolderActivity launcher = Robolectric.buildActivity(FolderActivity.class, folders).setup().get();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MediaFileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Host.storage("Movies").getAbsolutePath(), opened.getStringExtra("KEYS_INTENT_FOLDER_PATH"));
    }
}
