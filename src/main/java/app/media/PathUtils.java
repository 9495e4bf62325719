/*
 * String-only path helpers that split on the last "/" or "." and never touch the file system.
 */
package app.media;

public class PathUtils {

  //File extention.
  public static String getExtension(String path) {
    // lastIndexOf gives -1 when there is no dot, so after +1 a value of 0 means none, and the
    // whole path comes back unlowercased. "/a/B.MP4" gives "mp4", and "/a.b/c" gives "b/c".
    int suffixPos = path.lastIndexOf(".") + 1;
    if (suffixPos > 0) {
      path = path.substring(suffixPos, path.length()).toLowerCase();
    }

    return path;
  }

  //FileName (Name + Extension)
  public static String getFileName(String path) {
    int suffixPos = path.lastIndexOf("/") + 1;
    if (suffixPos > 0) {
      path = path.substring(suffixPos);
    }

    return path;
  }

  //Get directory path.
  public static String getParentPath(String path) {
    // A slash at index 0 is not cut, so "/a" stays "/a", while "/a/b.mp4" gives "/a".
    int suffixPos = path.lastIndexOf("/");
    if (suffixPos > 0) {
      path = path.substring(0, suffixPos);
    }

    return path;
  }

  //Basename (Not Path)
  public static String getBaseName(String path) {
    // Gives the same result as getFileName.
    int suffixPos = path.lastIndexOf("/") + 1;
    if (suffixPos > 0) {
      path = path.substring(suffixPos);
    }

    return path;
  }

  //Basename (Not Path + Not File Extention)
  public static String getFileNameWithoutExtension(String path) {
    int folder_suffix_pos = path.lastIndexOf("/") + 1;
    int dot_pos = path.lastIndexOf(".");

    if (folder_suffix_pos > 0) {
      // The dot must come after the last slash, so "/a.b/c" gives "c" and "/x/b.c.mp4" gives
      // "b.c"; a path without any slash comes back whole.
      if (dot_pos > folder_suffix_pos) {
        path = path.substring(folder_suffix_pos, dot_pos);
      } else {
        path = path.substring(folder_suffix_pos);
      }
    }

    return path;
  }

  //Remove File Extension in file path
  public static String removeExtension(String path) {
    int suffix_pos = path.lastIndexOf(".");
    // A dot in a directory name also counts, so "/a.b/c" becomes "/a".
    if (suffix_pos > 0) {
      path = path.substring(0, suffix_pos);
    }

    return path;
  }
}
