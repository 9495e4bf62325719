/*
 * Holds parsed subtitles either as one list or as one list per language. The lists are keyed by
 * the names in languageNames, whose order defines the language indexes.
 */
package app.media;

import com.module.videoplayer.data.SubtitleItemData;

import java.util.ArrayList;
import java.util.HashMap;

public class SubtitleCollection {
    private ArrayList<String> languageNames = null;
    private HashMap<String, ArrayList<SubtitleItemData>> subtitlesByLanguage = null;
    private ArrayList<SubtitleItemData> subtitles = null;

    /**
     * The argument is not used.
     */
    public SubtitleCollection(String ignored) {}

    public void setLanguageNames(ArrayList<String> languageNames) {
        this.languageNames = languageNames;
    }

    public ArrayList<String> getLanguageNames() {
        return languageNames;
    }

    public ArrayList<SubtitleItemData> getSubtitles() {
        // if this is a multilang, return the first language
        if(subtitlesByLanguage != null && subtitlesByLanguage.size() > 0
                && languageNames != null && languageNames.size() > 0) {
            // The map is looked up by the first name, so a name missing from the map yields null.
            return subtitlesByLanguage.get(getLanguageName(0));
        }
        return subtitles;
    }

    public String getLanguageName(int i) {
        // Returns null when no names are set; an index outside the list throws
        // IndexOutOfBoundsException.
        if(languageNames == null || languageNames.size() <= 0) {
            return null;
        }
        return languageNames.get(i);
    }

    public void setSubtitles(ArrayList<SubtitleItemData> subtitles) {
        this.subtitles = subtitles;
    }

    public void setSubtitlesByLanguage(HashMap<String, ArrayList<SubtitleItemData>> subtitlesByLanguage) {
        this.subtitlesByLanguage = subtitlesByLanguage;
    }

    public ArrayList<SubtitleItemData> getSubtitlesByLanguage(String langName) {
        return subtitlesByLanguage.get(langName);
    }

    public int getLanguageCount() {
        // Counts names only, so a collection holding just the single list reports 0.
        if(languageNames != null) return languageNames.size();
        return 0;
    }
}
