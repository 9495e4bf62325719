/*
 * Starts background scans for video files, either by walking directories with FileScanThread or by
 * querying through MediaStoreScanThread. Each start call first asks any running worker of either
 * kind to stop and drops it, so one instance drives at most one worker at a time. The extension
 * map is filled once from StoragePaths.videoExtensions and handed to every file scan.
 */
package app.media;

import android.content.Context;

import app.callback.MediaFileListener;
import app.config.StoragePaths;
import app.worker.FileScanThread;
import app.worker.MediaStoreScanThread;

import com.module.videoplayer.data.StorageData;

import java.util.ArrayList;
import java.util.HashMap;

public class StorageScanner {

  public StorageScanner() {
    // Field initializers run before this body, so extensionMap already exists here even though it
    // is declared below.
    for (int index = 0, length = StoragePaths.videoExtensions.length; index < length; ++index) {
      extensionMap.put(StoragePaths.videoExtensions[index],
          StoragePaths.videoExtensions[index]);
    }

  }

  private HashMap<String, String> extensionMap = new HashMap<String, String>();
  private ArrayList<StorageData> storages = null;
  private FileScanThread scanner = null;
  private MediaStoreScanThread dataLoader = null;
  private ArrayList<String> paths = new ArrayList<String>();

  public void startScan(Context context, MediaFileListener listener, String dir_path, int type) {

    if (scanner != null) {
      scanner.requestStop();
      scanner = null;
    }
    if (dataLoader != null) {
      dataLoader.requestStop();
      dataLoader = null;
    }

    //SCAN FILES
    paths.clear();
    // A null or empty dir_path scans every volume from getStorageList; otherwise only the given
    // path is scanned.
    if (dir_path == null || dir_path.length() == 0) {//SCAN STORAGES
      storages = MediaUtils.getStorageList();
      for (int index = 0, length = storages.size(); index < length; ++index) {
        StorageData storage = storages.get(index);
        paths.add(storage.getPath());
      }
    } else { //SCAN PATH
      paths.add(dir_path);
    }

    scanner = new FileScanThread(context, listener, paths, extensionMap, type);
    scanner.start();
  }

  public void startDataLoad(Context context, MediaFileListener listener, int type) {
    if (scanner != null) {
      scanner.requestStop();
      scanner = null;
    }
    if (dataLoader != null) {
      dataLoader.requestStop();
      dataLoader = null;
    }

    dataLoader = new MediaStoreScanThread(context, listener, type);
    dataLoader.start();
  }

}
