package app.subtitle;

import android.text.TextUtils;

import app.media.SubtitleCollection;

import com.module.videoplayer.data.SubtitleItemData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Skips to the [Events] line, takes the column order from the line after it, then makes one item
 * per non-empty line below.
 */
public class SsaParser extends SubtitleParser {
    private SubtitleCollection container = null;
    private ArrayList<SubtitleItemData> items = null;

    public SsaParser() {
        container = new SubtitleCollection("ASS");
        items = new ArrayList<>();
    }

    /**
     * Strip markup tags (e.g. {\tags}) from line and escape it as HTML.
     *
     * @param line The input string.
     * @return The output string.
     */
    private String stripStyleTags(String line) {
        int i;
        // Removes every "{\...}" block. For example, "{\b1}Hi{\b0}" becomes "Hi". An unclosed "{\"
        // stops stripping and keeps the rest.
        while ((i = line.indexOf("{\\")) != -1) {
            int j = line.indexOf('}', i + 1);
            if (j != -1) {
                line = line.substring(0, i) + line.substring(j + 1);
            } else {
                break;
            }
        }
        // "&" is escaped first so the "&" added by "&lt;" and "&gt;" is not escaped again.
        line = line.replace("&", "&amp;");
        line = line.replace("<", "&lt;");
        line = line.replace(">", "&gt;");
        // Literal backslash-n and backslash-N become <br>. This runs after escaping, so the tag
        // survives.
        line = line.replace("\\n", "<br>");
        line = line.replace("\\N", "<br>");
        // Whitespace runs of two or more collapse to one space, e.g. "a   b" becomes "a b".
        line = line.replaceAll("[\\p{javaWhitespace}]{2,}", " ");
        line = line.trim();
        return line;
    }

    @Override
    public int parse(String filePath, String charsetScheme) {
        // Load subtitles.
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            // Auto detect file format type.
            if (charsetScheme.equals("AUTO")) {
                charsetScheme = detectCharset(filePath);
            }

            if (charsetScheme == null) {
                return -1;
            }
            // Read file.
            fis = new FileInputStream(filePath);
            br = new BufferedReader(new InputStreamReader(fis, charsetScheme));
            // Bypass non interesting part of the file.
            String line = null;
            boolean parse = false;
            // Everything before a line equal to [Events], ignoring case, is skipped. Without that
            // line the result is -1.
            while ((line = br.readLine()) != null) {
                if (line.equalsIgnoreCase("[Events]")) {
                    parse = true;
                    break;
                }
            }
            if (!parse) {
                // File Format error
                return -1;
            }
            // Get the order of parameters.
            // [Start, ..., Text]
            line = br.readLine();
            if (line == null) {
                // File Format error
                return -1;
            }
            String paramsLabels[] = line.split(", ");
            int startLabel = -1;
            int endLabel = -1;
            int textLabel = -1;

            for (int i = 0; i < paramsLabels.length; i++) {
                if (paramsLabels[i].equalsIgnoreCase("Start")) {
                    startLabel = i;
                } else if (paramsLabels[i].equalsIgnoreCase("End")) {
                    endLabel = i;
                } else if (paramsLabels[i].equalsIgnoreCase("Text")) {
                    textLabel = i;
                }
            }
            // All three columns are required. Missing any one means -1 and no items.
            if (startLabel == -1) {
                // File Format error
                return -1;
            }
            if (endLabel == -1) {
                // File Format error
                return -1;
            }
            if (textLabel == -1) {
                // File Format error
                return -1;
            }
            int startTime;
            int endTime;
            while ((line = br.readLine()) != null) {
                // Read events. [Events]
                if (!TextUtils.isEmpty(line)) {
                    String[] args = line.split(",");
                    // A line without the time columns, such as a later section's header, is no
                    // event.
                    if (args.length <= Math.max(startLabel, endLabel)) {
                        continue;
                    }
                    // For example, "1:02:03.45" becomes 3,723,450 ms. Unparseable times become
                    // -1.
                    startTime = (int) parseTimestamp(args[startLabel]);
                    endTime = (int) parseTimestamp(args[endLabel]);
                    // Text is everything after the textLabel-th comma, so commas inside the text
                    // stay. With Text at 9, the cut is after the 9th comma.
                    line = line.substring(indexOfNth(line, ',', textLabel) + 1);
                    line = stripStyleTags(line);
                    // Lines left empty by stripping are dropped.
                    if (line.length() > 0) {
                        SubtitleItemData item = new SubtitleItemData(startTime, endTime, line);
                        items.add(item);
                    }
                }
            }
            // Sort subtitles
            sortSubtitles(items);
        } catch (FileNotFoundException ex) {
            return -1;
        } catch (IOException ex) {
            return -1;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
        }
        // 0 means success. Every failure above returns -1.
        return 0;
    }

    @Override
    public SubtitleCollection getContainer() {
        // Hands the current items to the container on each call.
        container.setSubtitles(items);
        return container;
    }

    public long parseTimestamp(String s) {
        try {
            // Parsed as a time on 1970-01-01 in UTC, so getTime() is the offset in ms from
            // midnight.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Two digits after the dot are centiseconds: ".50" is 500 ms.
            if (s.length() - s.lastIndexOf('.') == 3) {
                s += "0";
            }
            Date d = sdf.parse("1970-01-01 " + s);
            return d.getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Find the index of nth occurrence of a character c inside a string
     * starting from the beginning.
     *
     * @param s   The string.
     * @param c   The searched character.
     * @param pos The number (1-Indexed) of the searched occurrence.
     * @return The index of nth occurrence of c or -1 if given occurrence isn't
     * found
     */
    private int indexOfNth(String s, int c, int pos) {
        // pos 0 returns -1, so the caller's substring keeps the whole line. indexOfNth("a,b,c",
        // ',', 2) is 3.
        int from = 0;
        int i = -1;
        for (int j = 0; j < pos; j++) {
            i = s.indexOf(c, from);
            if (i == -1) {
                return -1;
            }
            from = i + 1;
        }
        return i;
    }

}
