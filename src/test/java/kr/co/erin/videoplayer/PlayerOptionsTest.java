/*
 * Opens the player on a short generated clip and drives two of its option popups. The sync popup
 * is reached through SubtitlesTest.subtitleOption with index 3 and the text popup with index 4.
 * The wheel is moved by synthetic touch drags, and a colour is chosen by clicking a child of the
 * first GridLayout found in the dialog. Each test reads its result back from a view or from
 * Preferences.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.module.videoplayer.activity.PlayerActivity;

import app.config.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The player's option popups: the subtitle sync wheel and the subtitle colours. */
@RunWith(RobolectricTestRunner.class)
public class PlayerOptionsTest {
    /**
     * Set in setUp before each test and read by the assertions on stored preferences.
     */
    private Application app;
    /**
     * A player that has run through its whole setup lifecycle, with its popups ready to open.
     */
    private PlayerActivity player;

    @Before
    public void setUp() {
        app = Host.startProcess();
        Host.grantStorage(app);
        // The same path is passed to the player below, so the clip created here is the file that
        // the player opens.
        Host.video(Host.storage("Movies/clip.mp4"), 2);
        // The extras name the video path and request the FFmpeg player, under the keys that
        // PlayerActivity reads from its intent.
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra("KEYS_INTENT_VIDEO_PATH", Host.storage("Movies/clip.mp4").getAbsolutePath())
                .putExtra("KEYS_INTENT_FFMPEG_PLAYER", true);
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    /**
     * Sends one complete gesture made of down, move and up, all with the same down time, at event
     * times 0, 10 and 20 ms. It starts at x 100 and y 10, moves only horizontally by dx, and ends
     * where it moved.
     */
    private static void drag(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
    }

    @Test
    public void syncWheelMovesTheSubtitlesByTenthsOfASecond() {
        // Index 3 is expected to yield the sync popup, since the ids looked up next belong to
        // popup_option_menu_subtitle_sync.
        View sync = SubtitlesTest.subtitleOption(player, 3);
        HorizontalWheelView wheel = sync.findViewById(R.id.popupsubtitlesync_hwv);
        TextView seconds = sync.findViewById(R.id.popupsubtitlesync_tv_sec);
        assertEquals("0.0 s", seconds.getText().toString());

        // Three steps of the wheel one way, then one step back.
        int radius = Math.max(1, wheel.getWidth() / 2);
        // The radius is at least 1, so an unmeasured wheel of width 0 still receives a non-zero
        // drag. Distances are multiples of HorizontalWheelView.STEP times the radius; the test
        // expects 3.5 steps to read as 0.3 s, and a further 1.5 steps back to read as 0.2 s.
        drag(wheel, (float) (3.5 * HorizontalWheelView.STEP * radius));
        assertEquals("0.3 s", seconds.getText().toString());
        drag(wheel, (float) (-1.5 * HorizontalWheelView.STEP * radius));
        assertEquals("0.2 s", seconds.getText().toString());
    }

    @Test
    public void pickedColourBecomesTheSubtitleColour() {
        // Index 4 is expected to yield the subtitle text popup that holds the font colour swatch.
        View text = SubtitlesTest.subtitleOption(player, 4);
        text.findViewById(R.id.popupsubtitletext_iv_fontcolor).performClick();
        // The colour dialog is looked for only after it has appeared, so the grid search below has
        // a window to walk.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        GridLayout swatches = findGrid(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The test expects the fifth swatch to store Color.YELLOW as the subtitle text colour.
        swatches.getChildAt(4).performClick();

        assertEquals(Color.YELLOW, Preferences.getSubtitleTextColor(app));
    }

    /**
     * Depth-first search that returns the first GridLayout in pre-order, the view itself included.
     * It returns null when the tree holds none, and the caller would then fail with a
     * NullPointerException.
     */
    private static GridLayout findGrid(View view) {
        if (view instanceof GridLayout) return (GridLayout) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridLayout grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }
}
