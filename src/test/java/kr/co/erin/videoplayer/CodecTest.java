/*
 * Robolectric tests over one clip that setUp writes into Movies. Two tests open the information
 * dialog from the file list and read its fields; the third starts PlayerActivity in software mode
 * and watches its clock. informationOfTheOnlyVideo goes through the same UI steps each time: it
 * opens the folder, long-presses the row, waits for the button bar, presses info and returns the
 * dialog's root view.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.module.videoplayer.activity.MediaFileActivity;
import com.module.videoplayer.activity.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

/** The codec library, the app's own or the custom codec: the file information and the software player. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.startProcess();
        // Storage access is granted before anything runs, so the folder scan can see the clip.
        Host.grantStorage(app);
        // The player test expects a total of 0:02 for this clip.
        Host.video(Host.storage("Movies/clip.mp4"), 2);
    }

    /** Long-presses the folder's only video, then asks for its information. */
    private View informationOfTheOnlyVideo() {
        MediaFileActivity files = FolderActivityTest.openFolder(0, 1);
        RecyclerView list = files.findViewById(R.id.mediafile_rv_contents);
        // Rows are filled in later, so the test waits for the row before touching it.
        Host.waitFor(() -> list.getChildCount() == 1);
        FolderActivityTest.touch(list.getChildAt(0), true);
        // The option buttons show only once the long press has put the list into selection mode.
        Host.waitFor(() -> files.findViewById(R.id.mediafile_ll_buttons).getVisibility() == View.VISIBLE);
        files.findViewById(R.id.mediafile_btn_option_info).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The dialog's decor view holds its custom layout, so fields can be read by id.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void informationShowsTheProbedStreams() throws Exception {
        // The codec library is installed before the dialog opens. The expected codec names,
        // resolution and sample rate are those of the clip setUp wrote.
        Host.installCodec();
        View dialog = informationOfTheOnlyVideo();

        assertEquals("MPEG-4 PART 2", text(dialog, R.id.infofile_tv_videocodec_desc));
        assertEquals("160 x 120", text(dialog, R.id.infofile_tv_resolution_desc));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.infofile_tl_audio_1).getVisibility());
        assertEquals("AAC (ADVANCED AUDIO CODING)", text(dialog, R.id.infofile_tv_audiocodec_desc_1));
        assertEquals("44100Hz", text(dialog, R.id.infofile_tv_samplerate_desc_1));
    }

    @Test
    public void softwarePlayerShowsTheDurationAndMoves() {
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra("KEYS_INTENT_VIDEO_PATH", Host.storage("Movies/clip.mp4").getAbsolutePath())
                .putExtra("KEYS_INTENT_FFMPEG_PLAYER", true);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();

        TextView current = player.findViewById(R.id.player_tv_current);
        // Waiting for 0:01 proves the position moves, not just that the screen loaded.
        Host.waitFor(() -> current.getText().toString().equals("0:01"));
        assertEquals("0:02", text(player.getWindow().getDecorView(), R.id.player_tv_total));
    }

    @Test
    public void informationOfAnUnreadableVideoIsAnError() throws Exception {
        // Empties the clip after setUp, so its row is still listed but can't be read.
        Files.write(Host.storage("Movies/clip.mp4").toPath(), new byte[0]);
        View dialog = informationOfTheOnlyVideo();

        // The error comes as a plain alert, so its text sits in the platform's message view.
        assertEquals(app.getString(R.string.dialog_error_get_infomation), text(dialog, android.R.id.message));
    }
}
