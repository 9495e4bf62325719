/*
 * Walks directory trees from the given root paths on its own thread and builds a MediaFileData,
 * tagged with sourceType, for each matching file. Each root is walked depth-first with the folders
 * list as a stack. Files pass MediaFileFilter mode 0 with the extension map, and subfolders pass
 * mode 1. requestStop sets a volatile flag that is checked before each folder. Whatever has been
 * collected, even after a stop or an exception, is added to MediaDatabase in one batch, and then
 * the listener is called with null.
 */
package app.worker;

import android.content.Context;

import app.callback.MediaFileListener;
import app.gl.MediaDatabase;
import app.media.MediaFileFilter;
import app.media.MediaUtils;

import com.module.videoplayer.data.MediaFileData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileScanThread extends Thread{

    private Context context;
    private MediaFileListener callback;

    private ArrayList<String> paths = null;
    private HashMap<String,String> extensionMap = null;
    private int sourceType;
    /**
     * Volatile so the scanning thread sees a stop request from another thread without taking the
     * lock.
     */
    private volatile boolean finished = false;

    public FileScanThread(Context context, MediaFileListener callback, ArrayList<String> paths, HashMap<String,String> extensionMap, int sourceType){
        this.context = context;
        this.callback = callback;
        this.paths = paths;
        this.extensionMap = extensionMap;
        this.sourceType = sourceType;
    }

    public synchronized void requestStop(){
        finished = true;
    }

    @Override
    public void run() {

        File folder = null, fileItem = null;
        MediaFileData mediaFile = null;

        String folderPath = null;
        ArrayList<File> folders = new ArrayList<>();
        ArrayList<MediaFileData> listMedia = new ArrayList<>();

        try{

            int size = paths.size(), len = 0;
            for (int i = 0; i < size; i++) {

                folderPath = paths.get(i);

                while (true) {

                    // The stop flag is read once per folder, so a folder already being listed is
                    // finished first.
                    if(finished) break;

                    folder = new File(folderPath);

                    MediaUtils.log("[ThreadMediaScan] FOLDER = " + folderPath);

                    // filter type 0: media files
                    File[] fileList = folder.listFiles(new MediaFileFilter(context, this.extensionMap, 0));

                    // listFiles returns null when the path is not a directory or cannot be read,
                    // and such a folder adds nothing.
                    if (fileList != null) {
                        len = fileList.length;
                        for (int j = 0; j < len; j++) {
                            fileItem = fileList[j];

                            mediaFile = new MediaFileData();
                            mediaFile.setDisplayName(fileItem.getName());
                            mediaFile.setFilePath(fileItem.getAbsolutePath());
                            mediaFile.setFolderPath(fileItem.getParent());
                            // File.length returns 0 for a file that vanished after listing.
                            mediaFile.setFileSize(fileItem.length());
                            mediaFile.setSubtitleIndices(new int[]{-1});

                            mediaFile.setNewTag( this.sourceType );

                            listMedia.add( mediaFile );

                        }//end - for(int j = 0; j < len; j++)

                    }//end - if (fileList != null)

                    // filter type 1: sub folders
                    fileList = folder.listFiles(new MediaFileFilter(context, null, 1));

                    if (fileList != null && fileList.length > 0) {
                        len = fileList.length;
                        for (int j = 0; j < len; j++) {
                            folders.add(fileList[j]);
                        }
                    }

                    // An empty stack ends the walk of this root, so the next root starts with an
                    // empty stack.
                    if( folders.isEmpty() ) {
                        break;
                    }

                    // The last pushed folder is popped first: root R with children A, B visits B,
                    // and B's children go on top of A.
                    folderPath = folders.remove( folders.size()-1 ).getAbsolutePath();

                }//end - while (true)
            }

        } finally {
            // Runs on stop and on exception too, so partial results are saved while any exception
            // still propagates.
            if( listMedia.size() > 0 ){
                MediaDatabase.getInstance().addMediaFiles( listMedia );
            }
            if( callback != null ){
                // Passes null, not listMedia, so the scanned records reach others only through
                // MediaDatabase.
                callback.onMediaFilesLoaded( null );
            }

        }

    }//end - run

}//end - class
