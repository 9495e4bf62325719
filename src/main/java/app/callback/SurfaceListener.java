/*
 * Callback that hands over the Surface once the player's video window exists.
 */
package app.callback;

import android.view.Surface;

public interface SurfaceListener {

    /**
     * 当播放器视频窗口已经创建好之后的回调方法
     */
    void onSurfaceReady(Surface surface);
}
