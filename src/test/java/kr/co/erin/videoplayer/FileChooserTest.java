/*
 * Drives FileChooserActivity over a small tree in Movies: a subfolder holding an .srt file, plus
 * an .smi and a .txt file. It checks the listing and path line while going down and up, and the
 * result a chosen file returns. It then checks the empty value that reset returns from a second
 * chooser built with the same intent. Rows are read from the ListView's adapter as LocalFileData,
 * by the path each row reports.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.module.videoplayer.activity.FileChooserActivity;
import com.module.videoplayer.data.LocalFileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The file chooser: browsing down and up, the path line, a choice returned, and reset. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    private static List<String> entries(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The assertions compare these values with bare names such as "subs", so the chooser's
            // items report names, not full paths.
            names.add(((LocalFileData) list.getItemAtPosition(i)).getFilePath());
        }
        return names;
    }

    private static void click(ListView list, String name) {
        // The name must be listed, or indexOf gives -1 and the click goes to that position.
        int position = entries(list).indexOf(name);
        list.performItemClick(null, position, position);
    }

    @Test
    public void browsesChoosesAndResets() throws Exception {
        Host.startProcess();
        Host.storage("Movies/subs").mkdirs();
        Host.storage("Movies/subs/film.srt").createNewFile();
        Host.storage("Movies/film.smi").createNewFile();
        Host.storage("Movies/film.txt").createNewFile();
        Intent intent = new Intent().putExtra("KEY_INTENT_DIR_START", Host.storage("Movies").getAbsolutePath())
                .putExtra("KEY_INTENT_CURRENT_ACTION", 101);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        ListView list = chooser.findViewById(R.id.popupsubtitleopen_lv_folder);
        TextView path = chooser.findViewById(R.id.popupsubtitleopen_tv_dir);

        assertEquals(List.of("subs", "film.smi"), entries(list));
        // The path line ends with a slash after the folder's absolute path.
        assertEquals(Host.storage("Movies").getAbsolutePath() + "/", path.getText().toString());
        click(list, "subs");
        assertEquals(List.of("film.srt"), entries(list));
        assertEquals(Host.storage("Movies/subs").getAbsolutePath() + "/", path.getText().toString());
        // Up goes back to the parent, with the same listing as at the start.
        chooser.findViewById(R.id.popupsubtitleopen_iv_up).performClick();
        assertEquals(List.of("subs", "film.smi"), entries(list));

        click(list, "film.smi");
        // Choosing a file closes the chooser with RESULT_OK and the file's absolute path in the
        // result extra.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(Host.storage("Movies/film.smi").getAbsolutePath(),
                shadowOf(chooser).getResultIntent().getStringExtra("KEY_INTENT_FILE_VALUE"));

        FileChooserActivity again = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        again.findViewById(R.id.popupsubtitleopen_tv_reset).performClick();
        // Reset gives back an empty string, not a missing extra.
        assertEquals("", shadowOf(again).getResultIntent().getStringExtra("KEY_INTENT_FILE_VALUE"));
    }
}
