/*
 * Reads a SAMI file into cue lists keyed by paragraph class, which getContainer hands out. parse
 * cuts the text at each <SYNC and gathers class names from the <P Class=...> paragraphs. If any
 * were found, it builds cues from regex matches on those paragraphs; if not, a fallback takes the
 * class names from the <style> block and reads the first start= value of each block. In both cases
 * a cue runs from its start to the start of the next cue with the same key, and the last cue of
 * each key ends at Integer.MAX_VALUE.
 */
package app.subtitle;

import app.media.MediaUtils;
import app.media.SubtitleCollection;

import com.module.videoplayer.data.SubtitleItemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SAMI text into one cue list per class name. The language list, the per-language map and
 * the last parsed path and charset are static. Every instance shares them, and getContainer hands out whatever
 * the latest parse left there.
 */
public class SamiParser extends SubtitleParser {
    /**
     * Greedy and DOTALL, so it spans from the first <style to the last /style>, line breaks
     * included.
     */
    private static final Pattern styleTagPattern    = Pattern.compile("<style.*\\/style>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Matches one paragraph: an optional start=N> directly before it, then <p class=NAME> with an
     * unquoted name of two or more letters, digits or ._+-, then its text up to the next <p class=
     * or the end of the block. For the block text " Start=1000><P Class=KRCC>Hi<br>" group 1 is
     * "1000", group 2 "KRCC" and group 3 "Hi<br>"; a quoted class value does not match.
     */
    private static final Pattern syncTagPattern     = Pattern.compile("(?:start=([0-9]*)>)?\\s*<p\\s*class=([a-z0-9._+-]{2,})>(.*?)(?=<p\\s*class=|\\z)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * With DOTALL, group 2 runs to the end of the block, so a block gives at most one match and
     * only its first start=N> counts.
     */
    private static final Pattern startTagPattern    = Pattern.compile("start=([0-9]*)>(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Reads a piece split off after "<P CLASS": a letters-only name right after = and right before
     * >, then the rest of the piece.
     */
    private static final Pattern classTagPattern    = Pattern.compile("=([a-z]{2,})>(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Has one group, which makes parse key the cue as DEFAULT; the group is everything after the
     * first > of the piece.
     */
    private static final Pattern textPattern        = Pattern.compile(">(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private SubtitleCollection container            = null;
    /**
     * Class names in first-seen order; contains is case-sensitive, so KRCC and krcc become two
     * entries.
     */
    private static ArrayList<String> languages      = null;
    private static HashMap<String, ArrayList<SubtitleItemData>> subtitlesByLanguage = null;
    /**
     * Path and charset joined as one string, set only after a parse succeeds.
     */
    private static String lastSource            = null;

    /**
     * Each instance gets its own container, but only the first instance creates the static
     * collections, so later instances see what earlier parses left.
     */
    public SamiParser() {
        container = new SubtitleCollection("SMI");
        if(languages == null)
            languages = new ArrayList<String>();

        if(subtitlesByLanguage == null)
            subtitlesByLanguage = new HashMap<String, ArrayList<SubtitleItemData>>();
    }

    @Override
    public SubtitleCollection getContainer() {
        // Set on every call, since parse replaces the static collections with new objects instead
        // of clearing them.
        container.setLanguageNames(languages);
        container.setSubtitlesByLanguage(subtitlesByLanguage);
        return container;
    }

    /**
     * Returns 0 on success or a cache hit, and -1 when the file can't be read or any later step
     * throws.
     */
    @Override
    public int parse(String path, String charset) {
        String[] smi = null;
        // Parsing the same path with the same charset as the previous parse returns 0 at once and
        // leaves the shared data as it is. Anything else replaces both shared collections first,
        // and no path names them until this parse succeeds.
        if(lastSource != null && lastSource.equals(path + charset))
            return 0;

        subtitlesByLanguage = new HashMap<String,ArrayList<SubtitleItemData>>();
        languages = new ArrayList<String>();
        lastSource = null;

        String fileContent = readFileWithCharset(path, charset);
        if(fileContent == null)
            return -1;

        // Piece 0 is the header before the first <SYNC, including any <style> block, and the loops
        // start at 1 to skip it. A file without <SYNC gives only piece 0, so no cues are made and
        // only the fallback's class names or DEFAULT remain.
        smi = fileContent.split("(?i)<SYNC");
        // Cuts everything from the closing body tag through the closing sami tag off the last
        // block, so that markup stays out of the last cue's text; each . stands for any one
        // character, such as the slash.
        smi[smi.length-1] = smi[smi.length-1].replaceAll("(?is)<.body>.*<.sami>", "");

        // Collect the language class of every <P Class=...> paragraph in the <SYNC ...> blocks
        Matcher m = null;
        // Only paragraphs that syncTagPattern accepts add names here; if none do, the fallback
        // below runs.
        for(int i = 1, len=smi.length; i<len; i++) {
            m = syncTagPattern.matcher(smi[i]);

            while(m.find()) {
                String lang = m.group(2);

                if(lang != null) {
                    if(!languages.contains(lang)) {
                        languages.add(lang);
                    }
                }
            }
        }

        Matcher blockMatcher = null;
        try {
            // Reached when no block has a paragraph syncTagPattern accepts, for example when every
            // class value is quoted or the file has no <SYNC.
            if(languages.size() == 0) {
                // No class tags in the body: take the language classes from the <style> block
                Matcher styleTagMatcher = styleTagPattern.matcher(fileContent);
                Matcher classTagMatcher = null;
                String classTag = null;
                boolean bHasLangTag = false;

                if(styleTagMatcher.find()) {
                    classTag = styleTagMatcher.group();
                    // Without DOTALL each rule must sit on one line, as in ".ENCC { Name: English;
                    // lang: en-US; }", which gives class ENCC; the name is letters only and lang
                    // must have the xx-YY shape.
                    classTagMatcher = Pattern.compile("\\.([a-z]{2,}).*name\\s*:(.*);\\s*lang\\s*:\\s*([a-z]{2,}-[a-z]{2,})\\s*;\\s*.*", Pattern.CASE_INSENSITIVE).matcher(classTag);
                    while(classTagMatcher.find()) {
                        String cls = classTagMatcher.group(1);

                        if(cls != null) {
                            if(!languages.contains(cls)) {
                                languages.add(cls);
                                // Set only when a name is newly added, so DEFAULT is added below
                                // just when the style block gave no class.
                                bHasLangTag = true;
                            }
                        }
                    }
                }

                if(bHasLangTag == false) {
                    // When style classes were found, no DEFAULT list is made, so the untagged cues
                    // keyed DEFAULT below find no list and are dropped.
                    languages.add("DEFAULT");
                }

                String startTime = null;
                String rawText = "";
                String langKey = null;
                // Holds the latest start for each key; it is written just before it is read, so
                // the previous cue's end equals the new cue's start.
                HashMap<String, Integer> startTimes = new HashMap<String, Integer>();
                String[] startTags = null;

                int numOflangs = languages.size();

                // Every listed class starts with an empty list, so each one appears in the result
                // even if no cue uses it.
                HashMap<String, ArrayList<SubtitleItemData>> tempSubtitlesByLang = new HashMap<String, ArrayList<SubtitleItemData>>();
                for (int i = 0; i < numOflangs; i++) {
                    tempSubtitlesByLang.put(languages.get(i), new ArrayList<SubtitleItemData>());
                }

                for (int i = 1, len = smi.length; i < len; i++) {
                    blockMatcher = startTagPattern.matcher(smi[i]);

                    while(blockMatcher.find()) {
                        startTime = blockMatcher.group(1);

                        boolean bIsClassType = false;
                        startTags = null;
                        // A "<p class" in any letter case marks a class-tagged paragraph. Any other
                        // <p is split the same way but read through textPattern, so its cue is
                        // keyed "DEFAULT".
                        if(blockMatcher.group(2).toUpperCase().contains("<P CLASS")) {
                            bIsClassType = true;
                            startTags = blockMatcher.group(2).split("(?i)<P CLASS");
                        } else if(blockMatcher.group(2).contains("<p class")) {
                            bIsClassType = true;
                            startTags = blockMatcher.group(2).split("(?i)<p class");
                        } else if(blockMatcher.group(2).contains("<P")) {
                            startTags = blockMatcher.group(2).split("(?i)<P");
                        } else if(blockMatcher.group(2).contains("<p")) {
                            startTags = blockMatcher.group(2).split("(?i)<p");
                        } else if(blockMatcher.group(2) != null && (blockMatcher.group(2).length() > 0)){
                            // Text with no <p: it becomes piece 1, with a > put in front if
                            // missing so textPattern can read it; piece 0 stays null and is never
                            // read. For "Hello" this gives ">Hello" and a DEFAULT cue "Hello".
                            startTags = new String[2];
                            if(blockMatcher.group(2).startsWith(">"))
                                startTags[1] = blockMatcher.group(2);
                            else
                                startTags[1] = ">" + blockMatcher.group(2);
                        } else {
                            // An empty rest ends the while, so the block gives no cue.
                            break;
                        }

                        // A split with no piece after the tag, such as text ending in "<p", also
                        // gives no cue, since split drops trailing empty strings.
                        if(startTags == null || startTags.length <= 1)
                            break;

                        for (int j = 1, length = startTags.length; j < length; j++) {
                            if (bIsClassType)
                                m = classTagPattern.matcher(startTags[j]);
                            else
                                m = textPattern.matcher(startTags[j]);

                            while (m.find()) {
                                // groupCount is fixed by the pattern: textPattern has one group
                                // and classTagPattern has two.
                                if (m.groupCount() <= 1) {
                                    langKey = "DEFAULT";
                                    rawText = m.group(1);
                                } else {
                                    langKey = m.group(1);
                                    rawText = m.group(2);
                                }

                                startTimes.put(langKey, Integer.parseInt(startTime));
                                ArrayList<SubtitleItemData> rawTextSubtitles = tempSubtitlesByLang.get(langKey);
                                int rawSubtitleLen = 0;
                                // A key with no list, such as a class that is not in languages, is
                                // skipped without a cue.
                                if (rawTextSubtitles != null) {
                                    rawSubtitleLen = rawTextSubtitles.size();
                                    // The previous cue of this language ends where this one starts
                                    if (rawSubtitleLen > 0) {
                                        SubtitleItemData preData = rawTextSubtitles.get(rawSubtitleLen - 1);
                                        if (preData != null) {
                                            preData.setEndTime(startTimes.get(langKey));
                                        }
                                    }

                                    // Opens with end Integer.MAX_VALUE; the next cue with the same
                                    // key sets the real end, so the last cue keeps it.
                                    SubtitleItemData data = new SubtitleItemData(Integer.parseInt(startTime), Integer.MAX_VALUE, rawText);
                                    rawTextSubtitles.add(data);
                                }
                            }
                            m.reset();
                        }
                    }

                    blockMatcher.reset();
                }

                // Lists go into the shared map only here, after every block is read; an exception
                // earlier leaves the map empty while languages may already hold names.
                int langCount = languages.size();
                for (int i = 0; i < langCount; i++) {
                    String language = languages.get(i);
                    ArrayList<SubtitleItemData> sorted = tempSubtitlesByLang.get(language);
                    sortSubtitles(sorted);

                    subtitlesByLanguage.put(language, sorted);
                }
            } else {
                int lIdx = 0;
                int langCount = languages.size();
                // Per-class slots indexed like languages; each is written and read in the same
                // pass, so they only carry the current cue.
                int[] startTime = new int[langCount];
                int[] lStartTime = new int[langCount];
                String[] text = new String[langCount];
                String classString = null;

                HashMap<String, ArrayList<SubtitleItemData>> tempSubtitlesByLang = new HashMap<String, ArrayList<SubtitleItemData>>();
                for (int i = 0; i < langCount; i++) {
                    tempSubtitlesByLang.put(languages.get(i), new ArrayList<SubtitleItemData>());
                }

                for (int i = 1, len = smi.length; i < len; i++) {
                    blockMatcher = syncTagPattern.matcher(smi[i]);
                    // Each paragraph of the block is one match; the later ones carry no start and
                    // take the block's.
                    String syncStart = null;

                    while(blockMatcher.find()) {
                        if(blockMatcher.group(1) != null) syncStart = blockMatcher.group(1);
                        classString = (blockMatcher.group(2) != null) ? blockMatcher.group(2) : "";

                        for(lIdx = 0; lIdx < langCount; lIdx++) {
                            String language = languages.get(lIdx);
                            // Compared ignoring case, so a paragraph whose class differs from a
                            // listed name only in case joins that name's list, and it joins both
                            // lists when two listed names differ only in case.
                            if(classString.equalsIgnoreCase(language)) {
                                // A paragraph with no start in its block, such as one after
                                // "Start=100 End=200>", is skipped, since start= must be followed
                                // directly by > to be captured.
                                if(syncStart != null) {
                                    lStartTime[lIdx] = Integer.parseInt(syncStart);
                                    // Group 3 is everything after the class tag up to the next
                                    // paragraph or the end of the block, closing tags included.
                                    text[lIdx] = (blockMatcher.group(3) != null) ? blockMatcher.group(3) : "";

                                    ArrayList<SubtitleItemData> dataList = tempSubtitlesByLang.get(language);
                                    int lenOfList = dataList.size();
                                    if(lenOfList > 0) {
                                        SubtitleItemData preData = dataList.get(lenOfList-1);
                                        if(preData != null) {
                                            // For KRCC cues at 1000 "Hi" and 3000 "&nbsp;" this
                                            // gives 1000–3000 and 3000–Integer.MAX_VALUE; the text
                                            // is kept raw, tags and entities included.
                                            preData.setEndTime(lStartTime[lIdx]);
                                        }
                                    }
                                    startTime[lIdx] = lStartTime[lIdx];

                                    SubtitleItemData data = new SubtitleItemData(startTime[lIdx], Integer.MAX_VALUE, text[lIdx]);
                                    dataList.add(data);
                                }
                            }
                        }
                    }

                    blockMatcher.reset();
                }

                for(int i = 0; i < langCount; i++) {
                    String language = languages.get(i);
                    ArrayList<SubtitleItemData> sorted = tempSubtitlesByLang.get(language);
                    sortSubtitles(sorted);

                    subtitlesByLanguage.put(language, sorted);
                }
            }

        } catch(Exception e) {
            // Any exception, such as parseInt on an empty start= value, fails the parse. The path
            // is not recorded, so the next parse of it reads the file again.
            MediaUtils.logError("[parser] Exception = " + e);
            return -1;
        }

        // Recorded only here, after both collections are filled, so only a successful parse can be
        // skipped by the check at the top.
        lastSource = path + charset;

        return 0;
    }
}
