/*
 * Reads an SRT file line by line into a single cue list, kept per instance and handed out by
 * getContainer. parse moves through three phases: cue number, time line, then text. Each blank
 * line, or the end of the file, stores the pending cue, and the finished list is passed to
 * sortSubtitles. The list is made once in the constructor and parse adds to it, so a second parse
 * on the same instance keeps the first parse's cues.
 */
package app.subtitle;

import app.media.MediaUtils;
import app.media.SubtitleCollection;

import com.module.videoplayer.data.SubtitleItemData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SrtParser extends SubtitleParser {
    /**
     * Reads HH:MM:SS,mmm --> HH:MM:SS,mmm with exactly one whitespace character on each side of
     * the arrow; each + repeats a group, and a repeated group keeps its last capture.
     */
    private static final Pattern timeLinePattern = Pattern.compile("(?:(\\d+):)+(?:(\\d+):)+(?:(\\d+),)+(?:(\\d+)\\s-->\\s)+(?:(\\d+):)+(?:(\\d+):)+(?:(\\d+),)+(?:(\\d+))+", Pattern.DOTALL);

    private SubtitleCollection container                = null;
    private ArrayList<SubtitleItemData> subtitles                      = null;

    public SrtParser() {
        container = new SubtitleCollection("SRT");
        subtitles = new ArrayList<SubtitleItemData>();
    }

    @Override
    public SubtitleCollection getContainer() {
        MediaUtils.log("[ParserSrt][getSubtitle]");
        container.setSubtitles(subtitles);
        return container;
    }

    @Override
    public int parse(String path, String charset) {
        InputStreamReader is;
        FileInputStream fis = null;
        BufferedReader br = null;
        String line = null, subtitleText = "";
        int startTime = 0, endTime = 0;

        try {
            // AUTO is swapped for whatever detectCharset returns before the stream is opened.
            if (charset.equals("AUTO")) {
                charset = detectCharset(path);
            }
            fis = new FileInputStream(path);
            is = new InputStreamReader(fis, charset);
            br = new BufferedReader(is);

            // 100: cue number, 101: time line, 102: cue text
            int phase = 100;

            while (true) {
                line = br.readLine();
                // The end of the file closes a cue still held, as a blank line does.
                if (line == null) {
                    // After the stored cue resets the phase to 100, the next readLine returns null
                    // again and the loop ends here.
                    if (phase == 100)
                        break;
                    line = "";
                }

                // A blank line closes the current cue
                if(line.length() == 0) {
                    // Drops the <BR> added after the last text line, so "Hello<BR>World<BR>"
                    // becomes "Hello<BR>World"; empty text gives -1 and is left as it is.
                    int last = subtitleText.lastIndexOf("<BR>");
                    if(last > 0)
                        subtitleText = subtitleText.substring(0, last);

                    // Every blank line stores an item, even between cues, so consecutive blank
                    // lines give empty 0–0 items.
                    SubtitleItemData data = new SubtitleItemData();

                    data.setStartTime(startTime);
                    data.setEndTime(endTime);
                    data.setText(subtitleText);

                    subtitles.add(data);

                    phase = 100;
                    subtitleText = "";
                    startTime = 0;
                    endTime = 0;
                    continue;
                }

                if (phase == 100) {
                    // A byte order mark decoded as U+FEFF would keep the first cue number from
                    // parsing.
                    if (line.startsWith("\ufeff"))
                        line = line.substring(1);

                    // Lines that aren't an integer are skipped while waiting for a cue number.
                    try {
                        Integer.parseInt(line);
                        phase = 101;
                    } catch (NumberFormatException e) {
                        // not a cue number yet, keep looking
                    }
                } else if (phase == 101) {
                    Matcher m = timeLinePattern.matcher(line);
                    while (m.find()) {
                        try {
                            // For "00:01:02,500 --> 00:01:04,000" this gives 0 + 60000 + 2000 +
                            // 500 = 62500 ms and 64000 ms. A line the pattern doesn't match leaves
                            // both at 0, and the phase still moves on to text.
                            startTime = Integer.parseInt(m.group(1)) * 60 * 60 * 1000 + Integer.parseInt(m.group(2)) * 60 * 1000 + Integer.parseInt(m.group(3)) * 1000 + Integer.parseInt(m.group(4));
                            endTime = Integer.parseInt(m.group(5)) * 60 * 60 * 1000 + Integer.parseInt(m.group(6)) * 60 * 1000 + Integer.parseInt(m.group(7)) * 1000 + Integer.parseInt(m.group(8));
                        } catch (NumberFormatException e) {
                            startTime = 0;
                            endTime = 0;
                        }
                    }
                    phase = 102;
                } else if (phase == 102) {
                    subtitleText = subtitleText + line + "<BR>";
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Returns -1 for an unsupported charset, -2 for a missing or unopenable file and -3
            // for any other read error; the narrower catches come first because both are
            // IOException subclasses. Cues stored before the failure stay in the list, unsorted.
            return -1;
        } catch (FileNotFoundException e) {
            return -2;
        } catch (IOException e) {
            return -3;
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // ignored
                }
            } else if(fis != null) {
                // The reader was never made, for a charset that isn't supported.
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        sortSubtitles(subtitles);

        return 0;
    }
}
