/*
 * Writes subtitle text in a chosen charset to a temporary folder and opens it with SubtitleLoader
 * through a listener that records each onLoadFinished result. It pumps the main looper until a
 * result arrives and checks that result: 0 for a successful load, -1 for a failed one. The tests
 * then query getSubtitlesAtTime and getLanguageCount to see which lines and language tracks the
 * parser produced for SubRip, SAMI and SSA input.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.callback.SubtitleListener;
import app.media.SubtitleLoader;

import com.module.videoplayer.data.SubtitleItemData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Sidecar subtitle files through SubtitleLoader, as the player loads them. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleLoaderTest {
    /**
     * Each test gets a fresh directory, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This fixture has two cues, 1.0–2.5 s and 3.0–4.0 s, with a gap between them. The file ends
     * with a blank line.
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\nHello there\n\n"
            + "2\n00:00:03,000 --> 00:00:04,000\nSecond line\n\n";

    /**
     * The STYLE block declares two classes, KRCC and ENCC, which become two language tracks. Each
     * SYNC sets one language's line. The &nbsp; entries at 2000 ms clear both languages.
     */
    static final String SAMI = "<SAMI>\n<HEAD>\n<STYLE TYPE=\"text/css\">\n<!--\n"
            + ".KRCC { Name:Korean; lang:ko-KR; }\n.ENCC { Name:English; lang:en-US; }\n-->\n</STYLE>\n</HEAD>\n<BODY>\n"
            + "<SYNC Start=1000><P Class=KRCC>안녕하세요\n"
            + "<SYNC Start=1000><P Class=ENCC>Good day\n"
            + "<SYNC Start=2000><P Class=KRCC>&nbsp;\n"
            + "<SYNC Start=2000><P Class=ENCC>&nbsp;\n"
            + "</BODY>\n</SAMI>\n";

    /** Loads a file as the player does and waits for the parser's result on the main thread. */
    static SubtitleLoader load(File file) throws InterruptedException {
        // An expected result of 0 means a successful load.
        return load(file, 0);
    }

    /** The same, for a file whose load ends in that result. */
    static SubtitleLoader load(File file, int result) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // A list rather than a flag makes the assertion below fail if onLoadFinished fires twice.
        List<Integer> results = new ArrayList<>();
        SubtitleLoader loader = new SubtitleLoader(context, new SubtitleListener() {
            @Override public void onLoadFinished(int result) { results.add(result); }
            @Override public void onSubtitleAdded(int index, SubtitleItemData itemData) { }
            @Override public void onSubtitleCleared() { }
        });
        // loadFile returns before a result exists. The loop below polls up to 500 times at 10 ms,
        // about 5 s. Each pass idles the main looper so that anything posted to it runs.
        loader.loadFile(file.getAbsolutePath());
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Passing requires exactly one call carrying the expected result. A timeout leaves the
        // list empty and fails here.
        assertEquals(List.of(result), results);
        // Only a successful load also calls parse(), which must then return 0.
        if (result == 0) assertEquals(0, loader.parse());
        return loader;
    }

    static File write(File file, String text, String charset) throws Exception {
        // Encoding through Charset.forName lets a test write non-UTF-8 bytes.
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        return file;
    }

    @Test
    public void srtLinesShowAtTheirTimes() throws Exception {
        SubtitleLoader loader = load(write(folder.newFile("movie.srt"), SRT, "UTF-8"));

        // 1500 ms falls inside the first cue and 3500 ms inside the second.
        assertEquals("Hello there", loader.getSubtitlesAtTime(1500).get(0).getText());
        assertEquals("Second line", loader.getSubtitlesAtTime(3500).get(0).getText());
        // 2700 ms lies in the gap, and the result is still one item whose text is empty, not an
        // empty list.
        assertEquals("", loader.getSubtitlesAtTime(2700).get(0).getText());

        // A file that ends right after its last line, with no blank line, keeps that line.
        SubtitleLoader unended = load(write(folder.newFile("walk.srt"), SRT.substring(0, SRT.length() - 1), "UTF-8"));
        assertEquals("Second line", unended.getSubtitlesAtTime(3500).get(0).getText());
    }

    @Test
    public void samiOffersEachLanguageAsATrack() throws Exception {
        SubtitleLoader loader = load(write(folder.newFile("movie.smi"), SAMI, "UTF-8"));

        // The two STYLE classes yield two languages.
        assertEquals(2, loader.getLanguageCount());
        ArrayList<SubtitleItemData> shown = loader.getSubtitlesAtTime(1500);
        // At 1500 ms there is one item per language, so the two texts come back together. Their
        // order is not asserted, so contains is used.
        assertEquals(2, shown.size());
        List<String> texts = List.of(shown.get(0).getText().trim(), shown.get(1).getText().trim());
        assertTrue(texts.toString(), texts.contains("Good day") && texts.contains("안녕하세요"));

        // An unreadable file, then the same file again.
        load(new File(folder.getRoot(), "missing.smi"), -1);
        // A new load of the valid file after the failed one still finds both languages.
        assertEquals(2, load(new File(folder.getRoot(), "movie.smi")).getLanguageCount());
        // A sync without its time fails the file.
        load(write(folder.newFile("broken.smi"), SAMI.replace("Start=2000", "Start="), "UTF-8"), -1);
    }

    @Test
    public void samiSyncWithBothLanguagesInWindowsLines() throws Exception {
        // The header is everything before the first SYNC, so the STYLE block with both classes is
        // reused.
        String header = SAMI.substring(0, SAMI.indexOf("<SYNC"));
        String both = header + "<SYNC Start=1000>\n<P Class=KRCC>안녕하세요\n<P Class=ENCC>Good day\n"
                + "<SYNC Start=2000>\n<P Class=KRCC>잘 가요\n<P Class=ENCC>Goodbye\n</BODY>\n</SAMI>\n";
        SubtitleLoader loader = load(write(folder.newFile("both.smi"), both.replace("\n", "\r\n"), "UTF-8"));

        assertEquals(2, loader.getLanguageCount());
        List<String> shown = new ArrayList<>();
        for (SubtitleItemData item : loader.getSubtitlesAtTime(1500)) shown.add(item.getText().trim());
        // Unlike the test above, the order here is asserted: the items follow the P order within
        // the SYNC.
        assertEquals(List.of("안녕하세요", "Good day"), shown);
    }

    @Test
    public void ssaEventsShowAtTheirTimes() throws Exception {
        // Both events start at 1.5 s; the first ends at 2.5 s and the second at 4.0 s. At 1200 ms
        // nothing is active, so the text is empty. At 2000 ms both are active and index 0 holds
        // the first event. At 3000 ms only the second remains.
        String ssa = "[Script Info]\nTitle: Test\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:01.50,0:00:02.50,Default,,0,0,0,,First speaker\n"
                + "Dialogue: 0,0:00:01.50,0:00:04.00,Default,,0,0,0,,Second speaker\n"
                + "\n[Fonts]\n";
        SubtitleLoader loader = load(write(folder.newFile("movie.ass"), ssa, "UTF-8"));

        assertEquals("", loader.getSubtitlesAtTime(1200).get(0).getText());
        assertEquals("First speaker", loader.getSubtitlesAtTime(2000).get(0).getText());
        assertEquals("Second speaker", loader.getSubtitlesAtTime(3000).get(0).getText());
    }
}
