/*
 * Callback that delivers the loaded list of MediaFileData once file loading finishes.
 */
package app.callback;

import com.module.videoplayer.data.MediaFileData;

import java.util.ArrayList;

public interface MediaFileListener {

    /**
     * 当视频文件遍历完成之后的回调方法
     */
    void onMediaFilesLoaded(ArrayList<MediaFileData> fileList);
}
