package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.module.videoplayer.activity.MediaFileActivity;
import com.module.videoplayer.activity.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player's own jobs, through the real screens, with the host's media player and GL thread. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.startProcess();
        Host.grantStorage(app);
        Host.video(Host.storage("Movies/first.mp4"), 3);
        Host.video(Host.storage("Movies/second.mp4"), 2);
        Host.installCodec();
    }

    /** From the launcher's folder row to the file row at that position, into the player. */
    private PlayerActivity playFromList(int row) {
        MediaFileActivity files = FolderActivityTest.openFolder(0, 1);
        RecyclerView list = files.findViewById(R.id.mediafile_rv_contents);
        Host.waitFor(() -> list.getChildCount() == 2);
        FolderActivityTest.touch(list.getChildAt(row), false);
        Intent intent = shadowOf(files).getNextStartedActivity();
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playsAFileFromTheList() {
        PlayerActivity player = playFromList(0);
        Host.waitFor(player, () -> text(player, R.id.player_tv_current).equals("0:01"));

        assertEquals("first", text(player, R.id.player_tv_title));
        assertEquals("0:03", text(player, R.id.player_tv_total));
    }
}
