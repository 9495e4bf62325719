/*
 * Callback that passes new window layout parameters after the player view changes.
 */
package app.callback;

import android.view.WindowManager;

public interface LayoutListener {

    /**
     * 当播放器视图发生变化之后的回调方法
     */
    void onLayoutChanged(WindowManager.LayoutParams layoutParams);
}
