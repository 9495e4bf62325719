/*
 * Parses subtitle files whose cues are marked by <TIME begin=... end=.../> tags into timed
 * SubtitleItemData entries. parse reads the whole file, splits it at each case-insensitive "<TIME
 * " and matches every chunk against TIME_PATTERN. A tag with both times yields its own entry,
 * while a begin-only tag closes the cue opened by the previous tag. Entries accumulate in items in
 * file order without sorting, and getContainer hands that list to the container.
 */
package app.subtitle;

import app.media.SubtitleCollection;

import com.module.videoplayer.data.SubtitleItemData;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtParser extends SubtitleParser {
    /**
     * Groups 1 to 3 hold the begin hours, minutes and seconds, group 4 the whole optional end
     * attribute, groups 5 to 7 its parts, and group 8 all text after "/>".
     */
    private static final Pattern TIME_PATTERN = Pattern.compile(
            "(?:begin=\"(?:(\\d+):)?(?:(\\d+):)+(?:([\\d.]+))+\")(?:[^a-zA-Z]*)"
                    + "(end=\"(?:(\\d+):)?(?:(\\d+):)+(?:([\\d.]+))+\")?(?:[^a-zA-Z]*)"
                    + "/>(.*)", Pattern.DOTALL);
    private ArrayList<SubtitleItemData> items = null;
    private SubtitleCollection container = null;
    public RtParser() {
        container = new SubtitleCollection("RT");
        items = new ArrayList<SubtitleItemData>();
    }

    @Override
    public SubtitleCollection getContainer() {
        container.setSubtitles(items);
        return container;
    }

    @Override
    public int parse(String path, String charset) {
        // Load subtitles.
        String contents = readFileWithCharset(path, charset);
        if (contents == null) {
            return -1;
        }
        String texts[] = contents.split("(?i)<TIME ");
        int intervalStart = 0;
        int intervalEnd = 0;
        // Text of the latest begin-only tag, held until the next tag supplies its end time.
        String carry = "";
        for (int k = 0, size = texts.length; k < size; k++) {
            final String text = texts[k];
            Matcher matcher = TIME_PATTERN.matcher(text);
            while (matcher.find()) {
                SubtitleItemData item = new SubtitleItemData();
                // Begin-only chain: a chunk with begin="0:01.5" and text A, followed by a last
                // chunk with begin="0:04" and text B, gives the entries [0,1500] with empty text,
                // [1500,4000] "A" and [4000,Integer.MAX_VALUE] "B".
                if (matcher.group(4) == null) {
                    intervalEnd = parseTime(matcher.group(1), matcher.group(2), matcher.group(3));
                    item.setStartTime(intervalStart);
                    item.setEndTime(intervalEnd);
                    item.setText(carry);
                    items.add(item);
                    carry = matcher.group(8);
                    if (k == (size - 1)) {
                        SubtitleItemData lastItem = new SubtitleItemData();
                        lastItem.setStartTime(intervalEnd);
                        lastItem.setEndTime(Integer.MAX_VALUE);
                        lastItem.setText(carry);
                        items.add(lastItem);
                    }
                    intervalStart = intervalEnd;
                    continue;
                }

                intervalStart = parseTime(matcher.group(1), matcher.group(2),
                        matcher.group(3));
                intervalEnd = parseTime(matcher.group(5), matcher.group(6),
                        matcher.group(7));
                carry = matcher.group(8);
                item.setStartTime(intervalStart);
                item.setEndTime(intervalEnd);
                item.setText(carry);
                items.add(item);
            }
        }
        return 0;
    }

    /**
     * Missing or non-numeric hours and minutes count as zero. For example, 1, 02 and 03.5 give
     * 3,723,500 ms.
     */
    private int parseTime(String hours, String mins, String secs) {
        int hour = 0;
        int minute = 0;
        double second = 0;

        try {
            hour = Integer.parseInt(hours);
        } catch (NumberFormatException e) {
        }

        try {
            minute = Integer.parseInt(mins);
        } catch (NumberFormatException e) {
        }

        try {
            second = Double.parseDouble(secs);
        } catch (NumberFormatException e) {
        }

        return (hour * 60 * 60 * 1000) +
                (minute * 60 * 1000) +
                (int) (second * 1000D);
    }
}
