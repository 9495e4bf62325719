/*
 * Runs PlayerActivity end to end on generated clips. Files are opened from the folder list through
 * FolderActivityTest.play, from ACTION_VIEW intents, and over a local HTTP server. The tests check
 * the player's text views, drawable resources, requested orientation, dialogs and toasts, and they
 * read private renderer and activity fields by reflection. Most checks poll with Host.waitFor
 * until playback reaches the state the test expects. Preferences set before a file is played
 * choose what happens when it ends.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.module.videoplayer.activity.PlayerActivity;
import com.module.videoplayer.view.GLVideoView;
import com.sun.net.httpserver.HttpServer;

import app.config.Preferences;
import app.gl.MediaDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** The player's own jobs, through the real screens, with the host's media player and GL thread. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Set in setUp and used for preferences, string lookups and permission control.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Host.startProcess();
        Host.grantStorage(app);
        // first.mp4 runs 3 seconds; the extra argument lists add a generated 880 Hz sine input and
        // tag a second audio stream with the language kor, which the audio track test reads back.
        Host.video(Host.storage("Movies/first.mp4"), 3,
                List.of("-f", "lavfi", "-i", "sine=frequency=880:duration=3"),
                List.of("-map", "2", "-metadata:s:a:1", "language=kor"));
        // A 2-second second file, so that next, previous and after-playback have another entry to
        // move to.
        Host.video(Host.storage("Movies/second.mp4"), 2);
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Compares the resource id the ImageView's drawable was created from, as Robolectric's shadow
     * records it, because Drawable instances cannot be compared by value.
     */
    private static boolean shows(ImageView view, int drawable) {
        return shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
    }

    /**
     * Takes the first child of the surface container as the GLVideoView and reads its private
     * surfaceRenderer field by reflection. A renamed field makes every test that uses this helper
     * fail.
     */
    private static Object renderer(PlayerActivity player) {
        GLVideoView view = (GLVideoView) ((android.view.ViewGroup) player.findViewById(R.id.player_rl_surface)).getChildAt(0);
        return ReflectionHelpers.getField(view, "surfaceRenderer");
    }

    @Test
    public void playsAFileFromTheList() {
        PlayerActivity player = FolderActivityTest.play(0);
        // Waiting for 0:01 proves that the position clock is moving, not only that the file was
        // opened.
        Host.waitFor(player, () -> text(player, R.id.player_tv_current).equals("0:01"));

        assertEquals("first", text(player, R.id.player_tv_title));
        assertEquals("0:03", text(player, R.id.player_tv_total));
        // The file just played must be the head of the recent list in MediaDatabase.
        assertEquals(Host.storage("Movies/first.mp4").getAbsolutePath(),
                MediaDatabase.getInstance().getRecentPlayedPaths().get(0));
    }

    @Test
    public void opensAFileAndAStreamThatAnotherAppSends() throws Exception {
        Intent file = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(Host.storage("Movies/second.mp4")), "video/mp4");
        PlayerActivity filePlayer = Robolectric.buildActivity(PlayerActivity.class, file).setup().get();
        Host.waitFor(filePlayer, () -> text(filePlayer, R.id.player_tv_total).equals("0:02"));
        assertEquals("second", text(filePlayer, R.id.player_tv_title));

        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue length to the
        // system; binding to loopback keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] video = Files.readAllBytes(Host.storage("Movies/first.mp4").toPath());
        server.createContext("/first.mp4", exchange -> {
            // The length is sent up front, so the response has a fixed Content-Length rather than
            // chunked encoding.
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(video);
            }
        });
        server.start();
        try {
            // The URL uses the port actually bound, read back from the server.
            Uri stream = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/first.mp4");
            PlayerActivity streamPlayer = Robolectric.buildActivity(PlayerActivity.class,
                    new Intent(Intent.ACTION_VIEW).setDataAndType(stream, "video/mp4")).setup().get();
            // The stream serves first.mp4, so its total must read 0:03.
            Host.waitFor(streamPlayer, () -> text(streamPlayer, R.id.player_tv_total).equals("0:03"));
        } finally {
            // Stopping in finally frees the port even when the wait above fails; stop(0) does not
            // wait for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void playPauseSeekAndStep() {
        PlayerActivity player = FolderActivityTest.play(0);
        ImageView play = player.findViewById(R.id.player_iv_button_play);
        // Playback starts at once, so the button first shows the pause image, and each click
        // toggles it.
        assertTrue(shows(play, R.drawable.btn_pause_selector));
        play.performClick();
        assertTrue(shows(play, R.drawable.btn_play_selector));
        play.performClick();
        assertTrue(shows(play, R.drawable.btn_pause_selector));

        SeekBar seekBar = player.findViewById(R.id.player_sb_position);
        // Calls the listener directly in the order a user drag produces, start, change with
        // fromUser true, then stop. The test expects progress 2500 to show as 0:02.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        listener.onProgressChanged(seekBar, 2500, true);
        listener.onStopTrackingTouch(seekBar);
        Host.waitFor(player, () -> text(player, R.id.player_tv_current).equals("0:02"));

        // Forward moves to the next file in the list and backward returns, both checked by the
        // title shown.
        player.findViewById(R.id.player_iv_button_forward).performClick();
        Host.waitFor(player, () -> text(player, R.id.player_tv_title).equals("second")
                && text(player, R.id.player_tv_total).equals("0:02"));
        player.findViewById(R.id.player_iv_button_backward).performClick();
        Host.waitFor(player, () -> text(player, R.id.player_tv_title).equals("first"));
    }

    @Test
    public void controlsChangeTheView() {
        PlayerActivity player = FolderActivityTest.play(0);

        // Locking hides the top buttons and shows only the lock overlay; unlocking restores both.
        player.findViewById(R.id.player_iv_button_lock_screen_on).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_rl_screen_lock).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.player_rl_top_buttons).getVisibility());
        player.findViewById(R.id.player_iv_button_lock_screen_off).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.player_rl_screen_lock).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_rl_top_buttons).getVisibility());

        ImageView ratio = player.findViewById(R.id.player_iv_button_ratio);
        int ratioImage = shadowOf(ratio.getDrawable()).getCreatedFromResId();
        ratio.performClick();
        assertNotEquals(ratioImage, shadowOf(ratio.getDrawable()).getCreatedFromResId());

        // A wide video starts in landscape; the button turns it to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        player.findViewById(R.id.player_iv_button_orientation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.getRequestedOrientation());

        // One speed-up step from normal speed reads 1.1x.
        player.findViewById(R.id.player_iv_button_speed_up).performClick();
        assertEquals("1.1x", text(player, R.id.player_tv_playback_speed));

        player.findViewById(R.id.player_iv_button_sphere).performClick();
        assertEquals(app.getString(R.string.toast_mode_360), ShadowToast.getTextOfLatestToast());
        // The first sphere press sets m_display_mode to 1101 and the second to 1102, read from the
        // renderer by reflection.
        assertEquals(1101, (int) ReflectionHelpers.getField(renderer(player), "m_display_mode"));
        player.findViewById(R.id.player_iv_button_sphere).performClick();
        assertEquals(1102, (int) ReflectionHelpers.getField(renderer(player), "m_display_mode"));

        player.findViewById(R.id.player_iv_button_option).performClick();
        ListView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_lv_menu);
        // Item 1 of the option menu is expected to set the renderer's m_flip flag, which is polled
        // until it is true.
        menu.performItemClick(null, 1, 1);
        Host.waitFor(() -> (boolean) ReflectionHelpers.getField(renderer(player), "m_flip"));
    }

    private static ListView audioTracks(PlayerActivity player) {
        // Clearing the dialog record first makes the wait below hold out for the dialog this click
        // opens, not one left from an earlier call.
        ShadowDialog.reset();
        player.findViewById(R.id.player_iv_button_audio_change).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void audioTrackDialogListsTheTracks() throws Exception {
        // The copy gives the list a next file with the same two tracks, named first2 so that
        // forward lands on it, as the title wait below checks.
        Files.copy(Host.storage("Movies/first.mp4").toPath(), Host.storage("Movies/first2.mp4").toPath());
        PlayerActivity player = FolderActivityTest.play(0);
        ListView tracks = audioTracks(player);
        assertEquals(2, tracks.getCount());
        assertEquals("eng", tracks.getItemAtPosition(0));
        assertEquals("kor", tracks.getItemAtPosition(1));

        // Korean here; the next file in the list starts on its own first track.
        tracks.performItemClick(null, 1, 1);
        // The track switch is left to finish, with isPrepared read by reflection, before the test
        // moves to the next file.
        Host.waitFor(player, () -> ReflectionHelpers.<Boolean>getField(player, "isPrepared"));
        player.findViewById(R.id.player_iv_button_forward).performClick();
        Host.waitFor(player, () -> text(player, R.id.player_tv_title).equals("first2"));
        // The dialog on the new file must have its first track checked, not the kor track chosen
        // on the previous file.
        assertEquals(0, audioTracks(player).getCheckedItemPosition());
    }

    @Test
    public void afterPlaybackGoesBackToTheList() {
        // Under the default after-playback setting, the 2-second file plays to its end and the
        // activity finishes; the total still reads 0:02.
        PlayerActivity player = FolderActivityTest.play(1);
        Host.waitFor(player, player::isFinishing);
        assertEquals("0:02", text(player, R.id.player_tv_total));
    }

    @Test
    public void afterPlaybackGoesOnToTheNextFile() {
        // Value 1 plays the next file once one ends; after second, the last file, the activity
        // still finishes.
        Preferences.setAfterPlayback(app, 1);
        PlayerActivity player = FolderActivityTest.play(0);
        Host.waitFor(player, () -> text(player, R.id.player_tv_title).equals("second"));
        Host.waitFor(player, player::isFinishing);
    }

    @Test
    public void afterPlaybackRepeats() {
        // Value 2 repeats the same file: the clock passes 0:01 and returns to 0:00 while the title
        // stays second and the activity stays open.
        Preferences.setAfterPlayback(app, 2);
        PlayerActivity player = FolderActivityTest.play(1);
        Host.waitFor(player, () -> text(player, R.id.player_tv_current).equals("0:01"));
        Host.waitFor(player, () -> text(player, R.id.player_tv_current).equals("0:00"));
        assertEquals("second", text(player, R.id.player_tv_title));
        assertTrue(!player.isFinishing());
    }

    @Test
    public void playedPositionIsResumed() {
        Preferences.setPlayResume(app, true);
        PlayerActivity player = FolderActivityTest.play(0);
        Host.waitFor(player, () -> text(player, R.id.player_tv_current).equals("0:02"));
        // Playback is paused, then the finish button closes the player, with resume turned on
        // above.
        player.findViewById(R.id.player_iv_button_play).performClick();
        player.findViewById(R.id.player_iv_button_finish).performClick();
        Host.waitFor(player, player::isFinishing);

        PlayerActivity again = FolderActivityTest.play(0);
        Host.waitFor(again, () -> !text(again, R.id.player_tv_current).isEmpty() && !text(again, R.id.player_tv_current).equals("0:00"));
        // Started over, the first position shown after 0:00 would be 0:01.
        assertTrue(text(again, R.id.player_tv_current).compareTo("0:02") >= 0);
    }

    @Test
    public void turnedBeforeTheStorageIsAllowed() {
        // With read access denied, the player is expected to show a permission dialog, which must
        // survive the configuration change.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(Host.storage("Movies/second.mp4")))).setup();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void missingFileEndsInTheToast() {
        File missing = Host.storage("Movies/missing.mp4");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(missing))).setup().get();
        // A file that does not exist must end in the play error toast, and then the activity must
        // close.
        Host.waitFor(player, () -> app.getString(R.string.toast_play_exception).equals(ShadowToast.getTextOfLatestToast()));
        Host.waitFor(player, player::isFinishing);
    }
}
