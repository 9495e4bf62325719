/*
 * Robolectric tests of what the file list and search results do with selected files. setUp writes
 * one.mp4 and two.mp4 into Movies; the tests then use the UI to select rows, open the info dialog
 * and delete. They check the files on disk, the thumbnails in StoragePaths.thumbDir and what
 * MediaDatabase holds. Work finishes off the test's own path, so each step waits with Host.waitFor
 * before it asserts. dialogView waits for a showing dialog, and confirm presses its positive
 * button and then clears ShadowDialog, so the next lookup can't find that old dialog.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.module.videoplayer.activity.FolderActivity;
import com.module.videoplayer.activity.MediaFileActivity;
import com.module.videoplayer.activity.SearchResultActivity;

import app.config.StoragePaths;
import app.gl.MediaDatabase;
import app.media.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The file list's own actions, in a folder's files and in search results. */
@RunWith(RobolectricTestRunner.class)
public class FileListActionsTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.startProcess();
        // Storage access is granted before any screen opens, so the scans can list the videos.
        Host.grantStorage(app);
        Host.video(Host.storage("Movies/one.mp4"), 1);
        Host.video(Host.storage("Movies/two.mp4"), 2);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Long-presses the first row, then checks every row with the action bar's box. */
    private static void selectAll(AppCompatActivity activity, RecyclerView list) {
        FolderActivityTest.touch(list.getChildAt(0), true);
        Host.waitFor(() -> activity.getSupportActionBar().getCustomView() != null);
        // The select-all box lives in the action bar's custom view, which appears only in
        // selection mode.
        AppCompatCheckBox all = activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_cb_choose);
        all.performClick();
        Host.waitFor(() -> true);
    }

    private static View dialogView() {
        // Being created isn't enough: the dialog must also be showing before its views are read.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void confirm() {
        dialogView();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing ShadowDialog makes the next getLatestDialog return a new dialog, not this one.
        ShadowDialog.reset();
    }

    @Test
    public void newVideosGetThumbnailsAndDurations() throws Exception {
        // A video copied while the app runs is found by the rescan, which reads no duration.
        FolderActivity launcher = Robolectric.buildActivity(FolderActivity.class).setup().get();
        RecyclerView folders = launcher.findViewById(R.id.folder_rv_contents);
        // One folder row means the first scan found Movies with its two videos.
        Host.waitFor(() -> folders.getChildCount() == 1);
        // Written while the app runs, so only the rescan below can find it.
        Host.video(Host.storage("Movies/three.mp4"), 3);
        shadowOf(launcher).clickMenuItem(R.id.folder_menu_rescan);
        // The rescan has finished when the database lists all three files.
        Host.waitFor(() -> MediaDatabase.getInstance().getMediaFiles().size() == 3);

        MediaFileActivity files = FolderActivityTest.openFolder(0, 1);
        RecyclerView list = files.findViewById(R.id.mediafile_rv_contents);
        // Rows are sorted by name: one, three, two.
        Host.waitFor(() -> list.getChildCount() == 3 && text(list.getChildAt(1), R.id.mediafile_tv_duration).equals("0:03"));
        assertEquals("three", text(list.getChildAt(1), R.id.mediafile_tv_name));
        for (String name : new String[]{"one", "two", "three"}) {
            File thumb = new File(StoragePaths.thumbDir, name + ".png");
            // Each video gets a thumbnail named after its base name with a .png ending.
            Host.waitFor(thumb::exists);
        }
    }

    @Test
    public void folderFilesAreSelectedInspectedAndDeleted() {
        MediaFileActivity files = FolderActivityTest.openFolder(0, 1);
        RecyclerView list = files.findViewById(R.id.mediafile_rv_contents);
        Host.waitFor(() -> list.getChildCount() == 2);

        files.findViewById(R.id.mediafile_btn_option_info).performClick();
        // With nothing selected, info shows a toast and opens no dialog.
        assertEquals(app.getString(R.string.toast_choose_file_or_folder), ShadowToast.getTextOfLatestToast());

        selectAll(files, list);
        files.findViewById(R.id.mediafile_btn_option_info).performClick();
        View several = dialogView();
        // The expected total is the two files' sizes added, in the same format
        // MediaUtils.formatSize gives.
        long size = Host.storage("Movies/one.mp4").length() + Host.storage("Movies/two.mp4").length();
        assertEquals("2 videos", text(several, R.id.infoseveral_tv_contains_desc));
        assertEquals(MediaUtils.formatSize(size), text(several, R.id.infoseveral_tv_totalsize_desc));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDialog.reset();

        File thumb = new File(StoragePaths.thumbDir, "one.png");
        // Waiting for the thumbnail first means the later assertFalse shows the delete removed it,
        // not that it was never made.
        Host.waitFor(thumb::exists);
        files.findViewById(R.id.mediafile_btn_option_delete).performClick();
        confirm();
        Host.waitFor(() -> list.getChildCount() == 0);
        assertFalse(Host.storage("Movies/one.mp4").exists());
        assertFalse(thumb.exists());
        // Once every file is gone, the database gives null, not an empty list.
        assertNull(MediaDatabase.getInstance().getMediaFiles());
    }

    @Test
    public void searchResultIsInspectedAndDeleted() {
        FolderActivityTest.openFolder(0, 1);
        // The query "two" matches only two.mp4, so one row is expected.
        Intent search = new Intent(app, SearchResultActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "two");
        ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class, search).setup();
        RecyclerView shown = controller.get().findViewById(R.id.searchresult_rv_contents);
        Host.waitFor(() -> shown.getChildCount() == 1);
        FolderActivityTest.touch(shown.getChildAt(0), true);
        controller.get().findViewById(R.id.searchresult_btn_option_info).performClick();
        assertEquals("two.mp4", text(dialogView(), R.id.infofile_tv_name_desc));
        // The screen turns while the dialog shows: the dialog comes back with its view.
        ShadowDialog.reset();
        controller.recreate();
        // The dialog is shown again after recreation, with the same file's details.
        assertEquals("two.mp4", text(dialogView(), R.id.infofile_tv_name_desc));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDialog.reset();

        // recreate makes a new activity, so its list and buttons are looked up again and not
        // reused from before.
        SearchResultActivity results = controller.get();
        RecyclerView list = results.findViewById(R.id.searchresult_rv_contents);
        Host.waitFor(() -> list.getChildCount() == 1);
        FolderActivityTest.touch(list.getChildAt(0), true);
        // The button bar's visibility is checked again before info is pressed on the new activity.
        Host.waitFor(() -> results.findViewById(R.id.searchresult_ll_buttons).getVisibility() == View.VISIBLE);
        results.findViewById(R.id.searchresult_btn_option_info).performClick();
        View one = dialogView();
        assertEquals("two.mp4", text(one, R.id.infofile_tv_name_desc));
        // This dialog reads the file's resolution as well as its name.
        assertEquals("160 x 120", text(one, R.id.infofile_tv_resolution_desc));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDialog.reset();

        results.findViewById(R.id.searchresult_btn_option_delete).performClick();
        confirm();
        // The delete happens later, so the test waits for the file to leave the disk.
        Host.waitFor(() -> !Host.storage("Movies/two.mp4").exists());
        assertTrue(Host.storage("Movies/one.mp4").exists());
        // Only the deleted file leaves the database; one.mp4 stays, both on disk and in the list.
        assertEquals(1, MediaDatabase.getInstance().getMediaFiles().size());
    }

    @Test
    public void aNameWithAnApostropheIsAFileOfItsOwn() {
        Host.video(Host.storage("Movies/it's.mp4"), 1);
        // Two names that differ only by an apostrophe, added to setUp's two for four rows.
        Host.video(Host.storage("Movies/its.mp4"), 1);
        MediaFileActivity files = FolderActivityTest.openFolder(0, 1);
        RecyclerView list = files.findViewById(R.id.mediafile_rv_contents);
        Host.waitFor(() -> list.getChildCount() == 4);
        // it's sorts first, ahead of its, one and two.
        assertEquals("it's", text(list.getChildAt(0), R.id.mediafile_tv_name));

        FolderActivityTest.touch(list.getChildAt(0), true);
        files.findViewById(R.id.mediafile_btn_option_delete).performClick();
        confirm();
        Host.waitFor(() -> !Host.storage("Movies/it's.mp4").exists());
        Host.waitFor(() -> list.getChildCount() == 3);
        // Only it's.mp4 is deleted; its.mp4 stays and moves up to the first row.
        assertEquals("its", text(list.getChildAt(0), R.id.mediafile_tv_name));
    }
}
