package app.callback;

import com.module.videoplayer.data.SubtitleItemData;

/**
 * 当字幕改变之后的回调接口.
 */
public interface SubtitleListener {

    /**
     * 新的字幕加载结束的回调方法.
     *
     * @param result 字幕解析的返回值
     */
    void onLoadFinished(int result);

    /**
     * 一个新的字幕查找成功的回调方法.
     *
     * @param index    在字幕列表中的位置
     * @param itemData 字幕信息
     */
    void onSubtitleAdded(int index, SubtitleItemData itemData);

    /**
     * 当前字幕全部清空的回调方法.
     */
    void onSubtitleCleared();
}
