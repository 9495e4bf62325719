/*
 * Deletes rows from the external audio MediaStore table, either with a selection the caller gives
 * or with one built from file paths.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;

public class MediaStoreUtils {

  public static void deleteMediaFiles(Context context, String selection,
      String[] selectionArgs) {
    ContentResolver contentResolver = context.getContentResolver();

    // The provider's rejections are logged and swallowed, so callers get no sign that the delete
    // failed.
    try {
      contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
    } catch (UnsupportedOperationException e) {
      MediaUtils.logError("[MediaStoreUtils][delete] UnsupportedOperationException " + e);
    } catch (IllegalArgumentException e) {
      MediaUtils.logError("[MediaStoreUtils][delete] IllegalArgumentException " + e);
    }
  }

  public static void deleteByPaths(Context context, String... paths) {
    // No path means nothing to delete; an empty selection would match every row.
    if (paths.length == 0) return;
    final String[] argSelection = new String[paths.length];
    String sqlArgPredicate = "";
    final String MEDIA_DATA = MediaStore.Images.Media.DATA;

    for (int index = 0; index < paths.length; index++) {
      String path = paths[index];
      // For two paths the loop yields "DATA = ? OR DATA = ?" (with the DATA column name), and the
      // paths are bound as arguments rather than written into the SQL text.
      sqlArgPredicate += MEDIA_DATA + " = ?";
      if (index < paths.length - 1) {
        sqlArgPredicate += " OR ";
      }
      argSelection[index] = String.valueOf(path);
    }

    deleteMediaFiles(context, sqlArgPredicate, argSelection);
  }
}
