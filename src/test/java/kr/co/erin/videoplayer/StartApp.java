/*
 * Boots the app process through Host with storage granted and mirrors a host folder of videos into
 * the emulated storage. It then opens FolderActivity and polls its folder list until the row count
 * holds steady. Finally it walks the window's view tree to print every visible non-empty text and
 * draws the same window into a PNG.
 */
package kr.co.erin.videoplayer;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.module.videoplayer.activity.FolderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the app under Robolectric, its host here, at the launcher: the folder given as -Dvideos
 * is copied into the device's storage, the user grants the storage permission, the main looper
 * runs until the screen settles, and the text the screen shows is printed and its picture saved
 * as -Dscreenshot (target/launcher.png by default). Not part of the test run:
 *
 *     mvn -B test -Dtest=StartApp -Dvideos=/path/to/videos
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        String videos = System.getProperty("videos");
        // There is no default folder, so the run stops at once when the property is absent.
        if (videos == null) throw new IllegalArgumentException("give the folder of videos as -Dvideos=...");
        Path source = new File(videos).getAbsoluteFile().toPath();

        Application app = Host.startProcess();
        Host.grantStorage(app);
        // The copy is named after the source's last path element, so a source of /home/me/videos
        // lands in storage under "videos".
        Path target = Host.storage(source.getFileName().toString()).toPath();
        // Files.walk lists the source itself first, and it relativizes to an empty path that
        // resolves to target, which createDirectories then makes. Parents always come before their
        // children, so each directory exists before files are copied into it. try-with-resources
        // closes the underlying directory stream.
        try (Stream<Path> files = Files.walk(source)) {
            // Casting the method reference to Iterable lets the stream be used in a for-each loop,
            // so the IOException from copy can propagate; inside a forEach lambda it could not.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    // REPLACE_EXISTING lets a second run over the same storage overwrite earlier
                    // copies instead of failing.
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
        RecyclerView folders = activity.findViewById(R.id.folder_rv_contents);
        // settled[0] counts consecutive polls that saw the same non-zero child count, and
        // settled[1] holds the previous count. The array form is needed because the lambda can
        // only capture an effectively final variable. The -1 start means the first poll never
        // counts.
        int[] settled = {0, -1};
        Host.waitFor(() -> {
            // Counts of 3, 3, 3 give streaks of 0, 1, 2, so the wait ends after 51 polls in a row
            // with an unchanged count. A count of 0 always resets the streak, so an empty list
            // never counts as settled.
            settled[0] = folders.getChildCount() == settled[1] && settled[1] > 0 ? settled[0] + 1 : 0;
            settled[1] = folders.getChildCount();
            return settled[0] > 50;
        });

        // The decor view covers the whole window, not just the activity's content layout.
        View screen = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        printText(screen, text);
        System.out.print(text);

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The default path is relative, so it resolves against the working directory.
        File png = new File(System.getProperty("screenshot", "target/launcher.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /**
     * This walk is depth-first in layout order. A view that is not VISIBLE, whether INVISIBLE or
     * GONE, is skipped along with its whole subtree. Each non-empty TextView contributes its text
     * plus a newline.
     */
    private static void printText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
