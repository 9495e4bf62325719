/*
 * Each test starts the app process with storage granted, creates a video with Host.video under
 * Movies and writes subtitle files beside it or elsewhere. It opens the first folder entry with
 * FolderActivityTest.play(0). Assertions wait on the TextViews inside the player's subtitle
 * LinearLayout, where child 0 is the first language line and child 1 the second. Options are
 * driven through the option button's popups via subtitleOption, and the Preferences values they
 * change are checked.
 */
package kr.co.erin.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;


import com.module.videoplayer.activity.PlayerActivity;

import app.config.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

/** The player's subtitles: sidecar files, their charsets and languages, the options, embedded tracks. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {
    /**
     * The Korean sentence is written both as EUC-KR and as UTF-8 below.
     */
    static final String KOREAN = "안녕하세요 반갑습니다 오늘도 좋은 하루 되세요";

    /**
     * The application is set anew before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Host.startProcess();
        Host.grantStorage(app);
    }

    /**
     * Cue i runs from 1+2i to 2+2i seconds, so two lines give 00:00:01–02 and 00:00:03–04 with a
     * one-second gap. Only the first four lines stay well-formed: a fifth line would end at
     * "00:00:010".
     */
    static String srt(String... lines) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            text.append(i + 1).append("\n00:00:0").append(1 + 2 * i).append(",000 --> 00:00:0")
                    .append(2 + 2 * i).append(",000\n").append(lines[i]).append("\n\n");
        }
        return text.toString();
    }

    static void write(File file, String text, String charset) throws Exception {
        // Creates missing folders, such as Movies/other, before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
    }

    private static TextView line(PlayerActivity player, int index) {
        // getChildAt returns null when the layout has fewer children than index.
        return (TextView) ((LinearLayout) player.findViewById(R.id.player_ll_subtitle)).getChildAt(index);
    }

    /**
     * A line counts as shown only if it exists and is VISIBLE, so shows(player, 0, "") means a
     * visible line with empty text.
     */
    private static boolean shows(PlayerActivity player, int index, String text) {
        TextView line = line(player, index);
        // Html.fromHtml turns a line's ending into a trailing space.
        return line != null && line.getVisibility() == View.VISIBLE && line.getText().toString().trim().equals(text);
    }

    /** Opens the option menu, its subtitle menu, and the subtitle item at that position. */
    static View subtitleOption(PlayerActivity player, int position) {
        // Taken from RuntimeEnvironment because this is a static helper that cannot use the test's
        // field.
        Application app = RuntimeEnvironment.getApplication();
        // Clicking the option button opens the option menu popup. Its item 0 opens the subtitle
        // menu.
        player.findViewById(R.id.player_iv_button_option).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_lv_menu)).performItemClick(null, 0, 0);
        // The wait ends once the latest popup's list has 6 items, meaning the subtitle menu has
        // replaced the option menu. The tests use positions 0 (on/off), 1 (languages), 2 (open a
        // file), 4 (text size) and 5 (encoding).
        Host.waitFor(() -> {
            ListView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_lv_menu);
            return menu != null && menu.getCount() == 6;
        });
        PopupWindow subtitleMenu = shadowOf(app).getLatestPopupWindow();
        ((ListView) subtitleMenu.getContentView().findViewById(R.id.popup_lv_menu)).performItemClick(null, position, position);
        // The wait ends when the click has opened a new popup or closed the subtitle menu. The
        // returned view is the latest popup's content: for position 0 that is still the subtitle
        // menu itself, and the callers ignore it.
        Host.waitFor(() -> shadowOf(app).getLatestPopupWindow() != subtitleMenu || !subtitleMenu.isShowing());
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    @Test
    public void sidecarLinesShowAtTheirTimesOnly() throws Exception {
        Host.video(Host.storage("Movies/clip.mp4"), 5);
        write(Host.storage("Movies/clip.srt"), srt("First line", "Second line"), "UTF-8");
        PlayerActivity player = FolderActivityTest.play(0);

        // The expected sequence is first line at 1–2 s, an empty visible line in the 2–3 s gap,
        // then the second line at 3–4 s.
        Host.waitFor(player, () -> shows(player, 0, "First line"));
        Host.waitFor(player, () -> shows(player, 0, ""));
        Host.waitFor(player, () -> shows(player, 0, "Second line"));
    }

    @Test
    public void eachSidecarFormatIsRead() throws Exception {
        Host.video(Host.storage("Movies/clip.mp4"), 3);
        String[][] formats = {
                {"smi", "<SAMI>\n<BODY>\n<SYNC Start=1000><P Class=KRCC>Smi line\n<SYNC Start=2000><P Class=KRCC>&nbsp;\n</BODY>\n</SAMI>\n"},
                {"ass", "[Script Info]\nScriptType: v4.00+\n\n[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                        + "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,Ass line\n"},
                {"rt", "<window>\n<time begin=\"0:00:01.0\" end=\"0:00:02.0\"/>Rt line\n</window>\n"},
        };
        // Each format is played, the player finished and its file deleted, so each pass finds only
        // that format beside the clip.
        for (String[] format : formats) {
            File subtitle = Host.storage("Movies/clip." + format[0]);
            write(subtitle, format[1], "UTF-8");
            PlayerActivity player = FolderActivityTest.play(0);
            // For example, "ass" becomes "A" + "ss" + " line" = "Ass line", matching the line
            // inside that format's text.
            String expected = format[0].substring(0, 1).toUpperCase() + format[0].substring(1) + " line";
            Host.waitFor(player, () -> shows(player, 0, expected));
            player.finish();
            subtitle.delete();
        }
    }

    @Test
    public void charsetIsDetectedOrChosen() throws Exception {
        Host.video(Host.storage("Movies/clip.mp4"), 5);
        // The bytes are EUC-KR with a line from 1000 to 4000 ms, so reading them requires
        // detection.
        write(Host.storage("Movies/clip.smi"), "<SAMI>\n<BODY>\n<SYNC Start=1000><P Class=KRCC>" + KOREAN
                + "\n<SYNC Start=4000><P Class=KRCC>&nbsp;\n</BODY>\n</SAMI>\n", "EUC-KR");
        PlayerActivity player = FolderActivityTest.play(0);
        Host.waitFor(player, () -> shows(player, 0, KOREAN));

        // Read again as UTF-8, the Korean legacy bytes are no longer Korean.
        ((ListView) subtitleOption(player, 5).findViewById(R.id.popupsubtitleencoding_lv_character)).performItemClick(null, 1, 1);
        assertEquals(1, Preferences.getSubtitleEncoding(app));
        // Bytes that do not decode under the new charset turn into U+FFFD replacement characters.
        Host.waitFor(player, () -> line(player, 0) != null && line(player, 0).getText().toString().contains("\uFFFD"));

        Host.storage("Movies/clip.smi").delete();
        write(Host.storage("Movies/clip.srt"), srt(KOREAN, KOREAN), "UTF-8");
        // Encoding 0 is restored here so a new player decodes the UTF-8 file correctly.
        Preferences.setSubtitleEncoding(app, 0);
        PlayerActivity again = FolderActivityTest.play(0);
        Host.waitFor(again, () -> shows(again, 0, KOREAN));
    }

    @Test
    public void samiLanguagesCanBeHidden() throws Exception {
        Host.video(Host.storage("Movies/clip.mp4"), 5);
        write(Host.storage("Movies/clip.smi"), "<SAMI>\n<HEAD>\n<STYLE TYPE=\"text/css\">\n<!--\n"
                + ".KRCC { Name:Korean; lang:ko-KR; }\n.ENCC { Name:English; lang:en-US; }\n-->\n</STYLE>\n</HEAD>\n<BODY>\n"
                + "<SYNC Start=1000><P Class=KRCC>" + KOREAN + "\n<SYNC Start=1000><P Class=ENCC>English line\n"
                + "<SYNC Start=4000><P Class=KRCC>&nbsp;\n<SYNC Start=4000><P Class=ENCC>&nbsp;\n</BODY>\n</SAMI>\n", "UTF-8");
        PlayerActivity player = FolderActivityTest.play(0);
        // The two classes fill child 0 with Korean and child 1 with English over the same span.
        Host.waitFor(player, () -> shows(player, 0, KOREAN) && shows(player, 1, "English line"));

        ListView languages = subtitleOption(player, 1).findViewById(R.id.popupsubtitleselect_lv_language);
        assertEquals(2, languages.getCount());
        // Picking the second language entry hides child 1, while child 0 keeps its Korean text.
        languages.performItemClick(null, 1, 1);
        Host.waitFor(player, () -> line(player, 1).getVisibility() == View.GONE);
        assertTrue(shows(player, 0, KOREAN));
    }

    @Test
    public void optionsSwitchOpenAndSize() throws Exception {
        Host.video(Host.storage("Movies/clip.mp4"), 5);
        write(Host.storage("Movies/clip.srt"), srt("Beside", "Beside"), "UTF-8");
        // This file sits outside the video's folder, so it can only appear by being chosen through
        // the option.
        write(Host.storage("Movies/other/chosen.srt"), srt("Chosen", "Chosen"), "UTF-8");
        PlayerActivity player = FolderActivityTest.play(0);
        Host.waitFor(player, () -> shows(player, 0, "Beside"));

        // Position 0 toggles subtitles: the first click turns them off and hides the layout, and
        // the second click turns them back on.
        subtitleOption(player, 0);
        assertEquals(false, Preferences.isSubtitleEnable(app));
        assertEquals(View.GONE, player.findViewById(R.id.player_ll_subtitle).getVisibility());
        subtitleOption(player, 0);
        assertEquals(true, Preferences.isSubtitleEnable(app));
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_ll_subtitle).getVisibility());

        subtitleOption(player, 2);
        // Position 2 starts an activity for a result with action 101. The test answers it directly
        // with the chosen file's path.
        Intent chooserIntent = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(101, chooserIntent.getIntExtra("KEY_INTENT_CURRENT_ACTION", 0));
        shadowOf(player).receiveResult(chooserIntent, PlayerActivity.RESULT_OK,
                new Intent().putExtra("KEY_INTENT_FILE_VALUE", Host.storage("Movies/other/chosen.srt").getAbsolutePath()));
        Host.waitFor(player, () -> shows(player, 0, "Chosen"));

        SeekBar size = subtitleOption(player, 4).findViewById(R.id.popupsubtitletext_sb_size);
        // Setting progress 8 stores a text size of 24, and the line's size must then equal 24 sp
        // converted to pixels.
        size.setProgress(8);
        assertEquals(24, Preferences.getSubtitleTextSize(app));
        Host.waitFor(player, () -> line(player, 0).getTextSize()
                == TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.getResources().getDisplayMetrics()));
    }

    @Test
    public void embeddedTrackLinesShow() throws Exception {
        File srt = Host.storage("subtitles/track.srt");
        srt.getParentFile().mkdirs();
        write(srt, srt("Embedded line", "Embedded line"), "UTF-8");
        // Subtitles embedded in the video are read only with this preference on.
        Preferences.setSubtitleInnerEnable(app, true);
        // A timed text track in an mp4, and a SubRip track in an mkv.
        for (String[] format : new String[][]{{"mp4", "mov_text"}, {"mkv", "srt"}}) {
            // The srt is passed to Host.video as extra input, and the output options store it as a
            // subtitle stream in the given codec, tagged with the English language.
            File video = Host.video(Host.storage("Movies/clip." + format[0]), 5, List.of("-i", srt.getAbsolutePath()),
                    List.of("-map", "2", "-c:s", format[1], "-metadata:s:s:0", "language=eng"));
            PlayerActivity player = FolderActivityTest.play(0);
            Host.waitFor(player, () -> shows(player, 0, "Embedded line"));
            // The player is finished and the video deleted so the next pass's clip is the only
            // entry at position 0.
            player.finish();
            video.delete();
        }
    }
}
