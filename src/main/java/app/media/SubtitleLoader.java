/*
 * Loads a subtitle file and answers which subtitle lines to show at a playback time. loadFile
 * picks a parser by sniffing the file's first non-empty line, falls back to the extension, and
 * runs the parser with the charset chosen in preferences. parse then turns the parser's container
 * into numbered tracks and selects all of them, and getSubtitlesAtTime binary-searches each
 * selected track. initTracks and addSubtitle fill tracks one item at a time instead. parse must
 * follow a successful loadFile, since it reads from the parser that loadFile created.
 */
package app.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import app.callback.SubtitleListener;
import app.config.Preferences;
import app.subtitle.RtParser;
import app.subtitle.SamiParser;
import app.subtitle.SsaParser;
import app.subtitle.SrtParser;
import app.subtitle.SubtitleParser;

import com.module.videoplayer.data.SubtitleItemData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.erin.videoplayer.R;

public class SubtitleLoader {
    private Context context;
    private SubtitleParser parser = null;
    private SubtitleCollection collection = null;
    private SparseArray<ArrayList<SubtitleItemData>> subtitlesByTrack = null;
    private ArrayList<Integer> selectedTracks = null;
    /**
     * Reused for every lookup, both as the search key and as the placeholder entry for a track
     * with nothing to show.
     */
    private SubtitleItemData searchItem = null;
    private SubtitleListener listener = null;

    public SubtitleLoader(Context context, SubtitleListener listener) {
        this.context = context;
        this.listener = listener;

        searchItem = new SubtitleItemData();
    }

    public void loadFile(String filename) {
        // create parser
        int res = createParser(filename);
        if(res < 0 || parser == null) {
            // notify the listener that loading failed
            if(listener != null) {
                // On failure the listener gets -1 and the file is not parsed.
                listener.onLoadFinished(-1);
            }
            return;
        }

        // exec parser
        int encIdx = Preferences.getSubtitleEncoding(context);
        // The saved encoding preference is an index into this charset array.
        String[] charsets = context.getResources().getStringArray(R.array.encoding_charset_values);
        parser.execute(filename, charsets[encIdx]);
    }

    public int getLanguageCount() {
        if(collection != null) {
            return collection.getLanguageCount();
        }
        return 0;
    }

    public ArrayList<String> getLanguageNames() {
        if(collection != null) {
            return collection.getLanguageNames();
        }
        return null;
    }

    /**
     * Stores the list even when it is null; a null list makes getSubtitlesAtTime return an empty
     * list.
     */
    public int setSelectedTracks(ArrayList<Integer> selected) {
        int res = -1;
        selectedTracks = selected;

        if(selectedTracks == null) {
            res = -1;
        } else {
            res = 0;
        }

        return res;
    }

    private int createParser(String filename) {
        int result = -1;
        String line = "";
        File f = new File(filename);

        // check if SSA or SMI or SRT
        try (BufferedReader b = new BufferedReader(new FileReader(f))) {
            // Keeps reading until a line is non-empty after stripping leading characters above 128
            // and then whitespace, so blank lines at the top are skipped.
            while (line.length() <= 0) {
                line = b.readLine();

                // skip the leading non-ascii characters (e.g. a byte order mark)
                int trimIndex = 0;
                for (int i = 0; i < line.length(); ++i) {
                    if (line.charAt(i) > 128) trimIndex = i + 1;
                    else break;
                }

                // cut them off and trim the rest
                line = line.substring(trimIndex).trim();
            }

            // SSA
            if ("[Script Info]".equalsIgnoreCase(line)) {
                parser = new SsaParser();
                result = 0;
            }
            // SMI
            else if ("<SAMI>".equalsIgnoreCase(line)) {
                parser =  new SamiParser();
                result = 0;
            }
            // SRT
            else if (TextUtils.isDigitsOnly(line)) {
                // A line of only digits is taken as the first cue number of an SRT file.
                parser = new SrtParser();
                result = 0;
            }
        } catch (Exception ex) {
            // Read errors are only logged; detection then falls back to the file extension.
            MediaUtils.logError("[setParser] Exception = " + ex);
        }

        // result stays -1 when the first line matched none of the three headers.
        if(result == 0) {
            parser.setListener(listener);
        } else {
            // try to use the extension if fails to detect the file type
            String ext = PathUtils.getExtension(filename);

            // SSA
            if (ext.equalsIgnoreCase("ASS") || ext.equalsIgnoreCase("SSA")) {
                parser = new SsaParser();
                result = 0;
            }
            // SMI
            else if (ext.equalsIgnoreCase("SMI")) {
                parser = new SamiParser();
                result = 0;
            }
            // SRT
            else if (ext.equalsIgnoreCase("SRT")) {
                parser = new SrtParser();
                result = 0;
            }
            // RT
            else if (ext.equalsIgnoreCase("RT")) {
                // RT has no content check and is chosen only by its extension.
                parser = new RtParser();
                result = 0;
            }
            if(result == 0) {
                parser.setListener(listener);
            }
        }

        return result;
    }

    /**
     * Returns 0 on success, or -3 when the parser produced no collection. On success it replaces
     * the track map and the selection.
     */
    public int parse() {
        int res = 0;
        int langSize = 0;

        collection = parser.getContainer();
        if(collection == null) {
            res = -3;
        } else {
            // init the indexes
            subtitlesByTrack = new SparseArray<>();
            selectedTracks = new ArrayList<>();

            // get the language size
            langSize = collection.getLanguageCount();
            MediaUtils.log("[doneParsing] LANG_SIZE = " + langSize);
            // Each language becomes the track with its index; for example, two languages give
            // tracks 0 and 1, and both are selected.
            if (langSize > 1) { // multiple languages
                // for each language
                for (int i = 0; i < langSize; i++) {
                    subtitlesByTrack.put(i, collection.getSubtitlesByLanguage(collection.getLanguageName(i)));
                    selectedTracks.add(Integer.valueOf(i));
                }
            }
            else if (langSize < 0) {
                res = -4;
            }
            else {
                // With zero or one language, the single list from getSubtitles becomes track 0.
                // For one language, that is the list for that language.
                subtitlesByTrack.put(0, collection.getSubtitles());
                selectedTracks.add(Integer.valueOf(0));
            }
        }

        return res;
    }

    public ArrayList<SubtitleItemData> getSubtitlesAtTime(int timeInMS) {
        // skip if no media is loaded and not done parsing
        if(subtitlesByTrack == null) return null;

        // set search item current time
        searchItem.setStartTime(timeInMS);
        // The result has one entry per selected track, in selection order.
        ArrayList<SubtitleItemData> result = new ArrayList<>();

        // for each selected track, get the subtitle that should be shown at current time
        if (selectedTracks != null) {
            for (int i=0; i < selectedTracks.size(); i++) {
                // get the subs for this track
                ArrayList<SubtitleItemData> trackSubs = subtitlesByTrack.get(selectedTracks.get(i));
                // A selected track with no list also gets the placeholder.
                if(trackSubs == null) {
                    result.add(searchItem);
                } else {
                    // do a binary search to get the subtitle at the requested time
                    int index = Collections.binarySearch(trackSubs, searchItem, new TimeComparator());
                    // no subtitle at this time, use the search item instead
                    if (index < 0) {
                        result.add(searchItem);
                    } else {
                        // The search is only valid when trackSubs is sorted by time with no
                        // overlapping entries, because the comparator treats any subtitle that
                        // covers the time as equal.
                        result.add(trackSubs.get(index));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds only to tracks created by initTracks or parse: an unknown track is ignored, and an item
     * already present by equals is skipped. Items are appended, so keeping the list sorted for
     * getSubtitlesAtTime is up to the caller.
     */
    public void addSubtitle(int track, SubtitleItemData data) {
        try {
            ArrayList<SubtitleItemData> list = subtitlesByTrack.get(track);
            if (list != null) {
                if (!list.contains(data)) {
                    list.add(data);
                }
            }
        } catch (NullPointerException ex) {
            // Reached when no track map exists yet, that is, before initTracks or parse.
            MediaUtils.logError("[setParser] Exception = " + ex);
        }
    }

    /**
     * Replaces the whole track map with empty lists, discarding parsed subtitles, and leaves
     * selectedTracks unchanged. An empty argument returns -1 and leaves an empty map.
     */
    public int initTracks(ArrayList<Integer> tracks) {
        int res = 0;

        subtitlesByTrack = new SparseArray<>();
        if(tracks.size() > 0) {
            for(int i=0; i<tracks.size(); i++) {
                subtitlesByTrack.put(tracks.get(i), new ArrayList<SubtitleItemData>());
            }
        } else {
            res = -1;
        }

        return res;
    }

    // compares a subtitle with the search item; equal when the search time falls within the subtitle
    private class TimeComparator implements Comparator<SubtitleItemData> {
        @Override
        public int compare(SubtitleItemData sub1, SubtitleItemData sub2) {
            // binarySearch passes the list element as sub1 and searchItem as sub2. For example, a
            // subtitle from 1000 to 3000 matches times 1000 through 3000 inclusive; it returns -1
            // for time 3500, since it ends before it, and 1 for time 500, since it starts after
            // it.
            if (sub1.getStartTime() < sub2.getStartTime() && sub1.getEndTime() < sub2.getStartTime()) {
                return -1;
            } else if (sub1.getStartTime() > sub2.getStartTime() && sub1.getEndTime() > sub2.getStartTime()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
