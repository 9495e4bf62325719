/*
 * Groups media files into per-folder summaries and hands the sorted list to a FolderListener. run
 * takes the file list from MediaDatabase and uses the list given to the constructor only when the
 * database list is null or empty. A file that no longer exists on disk is removed from the
 * database and its PNG thumbnail is deleted. Hidden paths are skipped unless the preference allows
 * them. The files left are counted per folder path, and the folders are sorted by name. The
 * callback runs even when there are no files, and then it gets an empty list.
 */
package app.task;

import android.content.Context;

import app.callback.FolderListener;
import app.config.Preferences;
import app.config.StoragePaths;
import app.gl.MediaDatabase;
import app.media.MediaUtils;
import app.media.PathUtils;

import com.module.videoplayer.data.FolderData;
import com.module.videoplayer.data.MediaFileData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FolderListLoader implements Runnable{

    private Context context;
    private ArrayList<MediaFileData> mediaFiles;
    private FolderListener callback;

    public FolderListLoader(Context context, ArrayList<MediaFileData> mediaFiles, FolderListener callback) {
        this.context = context;
        this.mediaFiles = mediaFiles;
        this.callback = callback;
    }

    @Override
    public void run() {

        // This local hides the field of the same name, so the constructor's list only matters as
        // the fallback chosen below.
        ArrayList<MediaFileData> mediaFiles = MediaDatabase.getInstance().getMediaFiles();

        if( mediaFiles == null || mediaFiles.size() == 0 ){
            if( this.mediaFiles != null && this.mediaFiles.size() > 0 ){
                mediaFiles = this.mediaFiles;
            }
        }

        MediaUtils.log("[RunnableFolders][run]");

        ArrayList<FolderData> folders = new ArrayList<>();

        if( mediaFiles != null ){

            HashMap<String,FolderData> mapFolders = new HashMap<>();

            File file = null;
            String path = null;
            FolderData folderInfo = null;
            MediaFileData mediaFile = null;

            int length = mediaFiles.size();
            for(int i = 0; i < length; i++){

                mediaFile = mediaFiles.get(i);

                if( mediaFile == null ) continue;
                if( mediaFile.getFolderPath() == null ) continue;
                if( mediaFile.getDisplayName() == null ) continue;

                path = mediaFile.getFolderPath();

                // Existence is checked on folder path plus display name, while the database entry
                // is removed by getFilePath, so the record needs all three fields set.
                file = new File( mediaFile.getFolderPath(), mediaFile.getDisplayName());

                if( !file.exists() ){

                    MediaDatabase.getInstance().removeMediaFile(mediaFile.getFilePath());

                    // The thumbnail name is the display name with its extension removed by
                    // PathUtils, double quotes stripped and ".png" appended, the same pattern
                    // ThumbnailWriter applies to the file path.
                    String thumbFileName = PathUtils.removeExtension( mediaFile.getDisplayName() );
                    thumbFileName = thumbFileName.replace("\"", "");
                    thumbFileName += ".png";

                    File fileDeletedThumb = new File(StoragePaths.thumbDir, thumbFileName);
                    if (fileDeletedThumb.exists()) {
                        fileDeletedThumb.delete();
                    }

                    // Missing files are skipped, so they never create or count toward a folder.
                    continue;
                }

                if ( !Preferences.isShowHiddenFile(context) ) {
                    if( MediaUtils.isHiddenPath(file) ) continue;
                }

                if (mapFolders.containsKey(path)) {
                    folderInfo = mapFolders.get( path );
                    folderInfo.setItemCount( folderInfo.getItemCount() + 1 );
                    // A folder keeps the first nonzero new tag found among its files.
                    if( folderInfo.getNewTag() == 0 )
                        folderInfo.setNewTag( mediaFile.getNewTag() );
                } else {
                    folderInfo = new FolderData();
                    folderInfo.setFolderPath( path );
                    folderInfo.setItemCount( 1 );
                    folderInfo.setNewTag( mediaFile.getNewTag() );
                }

                mapFolders.put( path, folderInfo );

            }//end - for

            // HashMap iteration order is unspecified, so the sort below alone sets the order the
            // callback sees.
            for(String k : mapFolders.keySet()) {
                folders.add( mapFolders.get(k) );
            }

            Collections.sort(folders, new FolderNameComparator());

        }//end - if( mediaFiles != null )

        // The callback runs on whatever thread executes this Runnable, not on the thread that
        // built it.
        if( callback != null ){
            callback.onFoldersLoaded( folders );
        }

    }//end - run

    //custom comparator
    static public class FolderNameComparator implements Comparator<FolderData> {

        @Override
        public int compare(FolderData left, FolderData right){

            String lpath = left.getFolderPath();
            String rpath = right.getFolderPath();

            String lfile = PathUtils.getFileName(lpath);
            String rfile = PathUtils.getFileName(rpath);

            // Both names are lower-cased, so "Movies" and "movies" compare equal, and two folders
            // with the same last name under different parents also tie.
            return lfile.toLowerCase().compareTo( rfile.toLowerCase());
        }
    }
}
