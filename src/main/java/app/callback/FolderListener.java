/*
 * Callback that hands over a list of FolderData once folder loading completes.
 */
package app.callback;

import com.module.videoplayer.data.FolderData;

import java.util.ArrayList;

public interface FolderListener {

    /**
     * 当视频文件夹遍历完成之后的回调方法
     */
    void onFoldersLoaded(ArrayList<FolderData> folderList);
}
