/*
 * Creates empty files under external storage, runs StorageScanner over that root, then loads the
 * folder list through FolderListLoader. This checks that what the scan stores is what the loader
 * reads back. The scan reports through a callback, and a latch makes the test wait for it before
 * loading. The loader is run on the test thread and appends its folders to a local list.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;

import app.media.StorageScanner;
import app.task.FolderListLoader;

import com.module.videoplayer.data.FolderData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the scanners store in MediaDatabase is what the folder list reads back. */
@RunWith(RobolectricTestRunner.class)
public class ScanToFolderListTest {
    /**
     * Set in setUp and passed to both the scanner and the loader as their context.
     */
    private Application app;
    /**
     * External storage root; every test file goes under it and the scan starts there.
     */
    private File root;

    @Before
    public void setUp() {
        app = Host.startProcess();
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Creates an empty file in folder under root. The contents are never read here, so only the
     * name and extension matter; the result of mkdirs is ignored, and a folder that already exists
     * is reused.
     */
    private void video(String folder, String name) throws Exception {
        File dir = new File(root, folder);
        dir.mkdirs();
        new File(dir, name).createNewFile();
    }

    @Test
    public void scannedFilesAreGroupedIntoFolders() throws Exception {
        video("Movies", "one.mp4");
        video("Movies", "two.mkv");
        video("Camera", "three.mp4");
        video("Camera", "notes.txt");

        // The latch is released by the scan callback, and the await below fails the test if no
        // callback arrives within 10 seconds.
        CountDownLatch scanned = new CountDownLatch(1);
        // The trailing 0 is the scan type; the comment below ties type 0 to files being marked
        // new.
        new StorageScanner().startScan(app, fileList -> scanned.countDown(), root.getAbsolutePath(), 0);
        assertEquals(true, scanned.await(10, TimeUnit.SECONDS));

        ArrayList<FolderData> folders = new ArrayList<>();
        // run is called directly, so loading completes before the assertions; the null second
        // argument is passed as is.
        new FolderListLoader(app, null, folders::addAll).run();

        // notes.txt is not a video, so Camera counts 1 item and Movies counts 2. Folders come back
        // with Camera before Movies.
        assertEquals(2, folders.size());
        assertEquals(new File(root, "Camera").getAbsolutePath(), folders.get(0).getFolderPath());
        assertEquals(1, folders.get(0).getItemCount());
        assertEquals(new File(root, "Movies").getAbsolutePath(), folders.get(1).getFolderPath());
        assertEquals(2, folders.get(1).getItemCount());
        // A scan of type 0 marks its files new, and the folder shows the new badge.
        assertEquals(1, folders.get(1).getNewTag());
    }
}
