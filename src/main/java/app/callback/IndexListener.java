/*
 * Callback that reports a new position in the video list.
 */
package app.callback;

public interface IndexListener {

    /**
     * 当视频列表的位置变化之后的回调方法
     */
    void onIndexChanged(int index);
}
