/*
 * Reads every row of the external video MediaStore table on its own thread and turns each path
 * into a MediaFileData tagged with sourceType. Only the DATA and DURATION columns are read. File
 * size comes from the file on disk. requestStop ends the row loop early. After the loop, or on any
 * Throwable before it is rethrown, the cursor is closed, a non-empty list is added to
 * MediaDatabase and the listener gets the list. If the query returns null, the list stays null and
 * the callback receives null.
 */
package app.worker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.callback.MediaFileListener;
import app.gl.MediaDatabase;

import com.module.videoplayer.data.MediaFileData;

import java.io.File;
import java.util.ArrayList;

public class MediaStoreScanThread extends Thread{

    private Context context;
    private MediaFileListener callback;

    private int sourceType;
    private volatile boolean finished = false;

    public MediaStoreScanThread(Context context, MediaFileListener callback, int sourceType){
        this.context = context;
        this.callback = callback;
        this.sourceType = sourceType;
    }

    public synchronized void requestStop(){
        finished = true;
    }

    @Override
    public void run() {

        String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION};
        String selection = null;
        String[] selectionArgs = null;

        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String sortOrder = null;

        ArrayList<MediaFileData> list = null;
        MediaFileData mediaFile = null;

        File file = null;

        // With no selection and no sort order the query returns every row, in the provider's
        // order.
        Cursor cursor = context.getContentResolver().query( videoUri,  projection, selection, selectionArgs, sortOrder);

        if( cursor != null ){

            try {

                list = new ArrayList<>();

                // A missing column makes getColumnIndexOrThrow throw, which goes through the catch
                // path with an empty list.
                int columnDataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                int columnDurationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

                // moveToNext runs before the stop check, so a stop drops the row just moved to.
                while (cursor.moveToNext() && !finished) {
                    String path = cursor.getString(columnDataIndex);
                    if (path == null || path.length() == 0) continue;

                    file = new File(path);

                    mediaFile = new MediaFileData();
                    mediaFile.setDisplayName(file.getName());
                    mediaFile.setFilePath(file.getAbsolutePath());
                    mediaFile.setFolderPath(file.getParent());
                    // File.length returns 0 when the path does not exist or cannot be read.
                    mediaFile.setFileSize(file.length());
                    // MediaStore reports DURATION in milliseconds.
                    mediaFile.setDuration(cursor.getLong(columnDurationIndex));
                    mediaFile.setSubtitleIndices(new int[]{-1});
                    mediaFile.setNewTag(this.sourceType);

                    list.add(mediaFile);

                }

            } catch (Throwable e) {

                // The catch repeats the normal ending so partial results still reach the database
                // and callback before the Throwable is rethrown.
                if (cursor != null) {
                    cursor.close();
                }

                if( list != null && list.size() > 0 ){
                    MediaDatabase.getInstance().addMediaFiles( list );
                }

                if( callback != null ){
                    callback.onMediaFilesLoaded( list );
                }

                // The rethrow leaves run before the code below, so results are never delivered
                // twice.
                throw e;

            }
        }//end - if( cursor != null )

        if (cursor != null) {
            cursor.close();
        }

        if( list != null && list.size() > 0 ){
            MediaDatabase.getInstance().addMediaFiles( list );
        }

        if( callback != null ){
            callback.onMediaFilesLoaded( list );
        }


    }//end - run

}//end - class
