/*
 * Tests the launcher and its helpers, which FloatingTest reuses. The launcher lists video folders
 * from the media store, and tapping a row opens the file list, whose rows open the player. Rows
 * are tapped by sending real touch events to the RecyclerView, not by calling click listeners, and
 * Host.waitFor lets the background loading finish. setUp leaves the storage permission ungranted,
 * so each test grants it or, as the refusal test does, answers the request itself.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.module.videoplayer.activity.FolderActivity;
import com.module.videoplayer.activity.MediaFileActivity;
import com.module.videoplayer.activity.PlayerActivity;
import com.module.videoplayer.activity.SearchResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The launcher: folders of videos, opening one, searching, and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.startProcess();
        // Two folders result: Movies with two videos and Camera with one.
        Host.video(Host.storage("Movies/alpha.mp4"), 1);
        Host.video(Host.storage("Movies/beta.mp4"), 1);
        Host.video(Host.storage("Camera/gamma.mp4"), 1);
    }

    /**
     * Reads only the rows laid out as RecyclerView children, in child order, not every adapter
     * item.
     */
    static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** A finger on a list row, lifted at once or after a long press. */
    static void touch(View row, boolean longPress) {
        // The row must be a direct child of the list, because the coordinates below are in the
        // list's frame.
        RecyclerView list = (RecyclerView) row.getParent();
        // The centre of the row, for example a row from top 100 to 200 gives y = 150.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Both events share this down time, so the list sees them as one gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the main looper past the long-press timeout lets the pending long-press
            // callback fire before the finger lifts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        // Without a long press the finger lifts 50 ms after going down, well inside a tap.
        long up = SystemClock.uptimeMillis() + 50;
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The launcher lists the folders; a tap on the one at this row opens its files. */
    static MediaFileActivity openFolder(int row, int folders) {
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.folder_rv_contents);
        // The wait is on the row count because folders load in the background.
        Host.waitFor(() -> list.getChildCount() == folders);
        touch(list.getChildAt(row), false);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(MediaFileActivity.class, opened).setup().get();
    }

    /** The launcher's only folder, the file at that row, into the player, until its duration shows. */
    static PlayerActivity play(int row) {
        return play(row, false);
    }

    /** The same, on the software decoder if asked, as the floating player hands a video back. */
    static PlayerActivity play(int row, boolean software) {
        // This expects exactly one folder, such as FloatingTest's setUp gives. With this class's
        // setUp there are two, and the wait would time out.
        MediaFileActivity files = openFolder(0, 1);
        RecyclerView list = files.findViewById(R.id.mediafile_rv_contents);
        // The count must exceed row, so that getChildAt(row) is not null.
        Host.waitFor(() -> list.getChildCount() > row);
        touch(list.getChildAt(row), false);
        // The flag is set on the intent the file list built, before the player reads it in
        // onCreate.
        Intent intent = shadowOf(files).getNextStartedActivity().putExtra("KEYS_INTENT_FFMPEG_PLAYER", software);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // The total-duration text appears once the media is prepared.
        Host.waitFor(player, () -> !((TextView) player.findViewById(R.id.player_tv_total)).getText().toString().isEmpty());
        return player;
    }

    @Test
    public void foldersAreListedAndOpen() {
        Host.grantStorage(app);
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.folder_rv_contents);
        Host.waitFor(() -> list.getChildCount() == 2);

        // Sorted by name; a count of 1 reads "video" and 2 reads "videos".
        assertEquals(List.of("Camera", "Movies"), rowTexts(list, R.id.folder_tv_name));
        assertEquals(List.of("1 video", "2 videos"), rowTexts(list, R.id.folder_tv_items));

        // Row 1 is Movies, after Camera.
        touch(list.getChildAt(1), false);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaFileActivity.class.getName(), opened.getComponent().getClassName());
        MediaFileActivity files = Robolectric.buildActivity(MediaFileActivity.class, opened).setup().get();
        RecyclerView fileList = files.findViewById(R.id.mediafile_rv_contents);
        Host.waitFor(() -> fileList.getChildCount() == 2);
        // The names are shown without their extension.
        assertEquals(List.of("alpha", "beta"), rowTexts(fileList, R.id.mediafile_tv_name));
    }

    @Test
    public void searchOpensTheResults() {
        Host.grantStorage(app);
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.folder_rv_contents);
        Host.waitFor(() -> list.getChildCount() == 2);

        ActionMenuItemView searchItem = activity.findViewById(R.id.folder_menu_search);
        // The search view exists only once the action view is expanded, and setQuery with submit
        // true fires the search.
        searchItem.getItemData().expandActionView();
        SearchView searchView = (SearchView) searchItem.getItemData().getActionView();
        searchView.setQuery("amm", true);

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("amm", search.getStringExtra(SearchManager.QUERY));
        // The controller is kept so that a second search can be delivered through newIntent.
        ActivityController<SearchResultActivity> results = Robolectric.buildActivity(SearchResultActivity.class, search).setup();
        RecyclerView resultList = results.get().findViewById(R.id.searchresult_rv_contents);
        // "amm" is found only inside "gamma", so one row is expected; "alp" below matches only
        // "alpha".
        Host.waitFor(() -> resultList.getChildCount() == 1);
        assertEquals(List.of("gamma"), rowTexts(resultList, R.id.mediafile_tv_name));

        // Another search while the results show.
        results.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "alp"));
        Host.waitFor(() -> rowTexts(resultList, R.id.mediafile_tv_name).equals(List.of("alpha")));
    }

    @Test
    public void refusedPermissionListsNothing() {
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
        // With no grant, the launcher first explains the request in a dialog.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.dialog_desc_access_rights), message.getText().toString());

        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Robolectric does not answer permission requests, so the test calls the callback itself
        // with two denied results.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.toast_must_accept_required), ShadowToast.getTextOfLatestToast());
        // A single wait step runs the work the refusal posted before the list is counted.
        Host.waitFor(() -> true);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.folder_rv_contents)).getChildCount());
    }
}
