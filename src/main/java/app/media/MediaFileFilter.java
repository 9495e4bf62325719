/*
 * Decides which entries a directory listing keeps. In mode 0 it keeps regular files whose
 * lowercased extension is a key of the map, and in mode 1 it keeps directories outside the
 * excluded system and alias paths. Names starting with a dot are dropped in both modes unless the
 * show-hidden preference is on, and any other mode accepts nothing.
 */
package app.media;

import android.content.Context;

import app.config.Preferences;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

public class MediaFileFilter implements FileFilter {

  private HashMap<String, String> extensions = new HashMap<String, String>();
  private Context context;
  private int mode = 0; //0 = media files, 1 = directories

  public MediaFileFilter(Context context, final HashMap<String, String> extensions, int mode) {

    this.context = context;
    this.extensions = extensions;
    this.mode = mode;
  }

  @Override
  public boolean accept(File file) {
    if (Preferences.isShowHiddenFile(context) == false) {
      if (file.getName().startsWith(".")) {
        return false;
      }
    }

    if (mode == 1) { //directory

      //skip external SD card aliases
      if (file.getName().equalsIgnoreCase("external_sd") ||
          file.getName().equalsIgnoreCase("extSdCard")) {
        return false;
      }

      //skip app data folders
      if (file.getAbsolutePath().indexOf("/Android/data") > 0) {
        return false;
      }

      //skip app obb folders
      if (file.getAbsolutePath().indexOf("/Android/obb") > 0) {
        return false;
      }

      //skip legacy emulated storage
      if (file.getAbsolutePath().indexOf("/emulated/legacy") > 0) {
        return false;
      }

      return (file.isDirectory());

    } else if (mode == 0) { //files with a known extension
      if (file.isFile()) {
        // A null or empty map accepts no files; keys must be lowercase because getExtension
        // lowercases what it returns.
        if (extensions != null && extensions.size() > 0) {
          String ext = PathUtils.getExtension(file.getAbsolutePath());
          if (extensions.get(ext) != null) {
            return true;
          }
        }
      }
    }

    return false;
  }
}
