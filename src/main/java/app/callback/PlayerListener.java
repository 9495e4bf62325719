package app.callback;

import com.module.videoplayer.ffmpeg.FFMpegPlayer;

/**
 * Playback state callbacks. Each receives the player that raised the event, so one listener can
 * serve several players.
 */
public interface PlayerListener {

    /**
     * 当播放器准备好之后的回调方法
     *
     * @param ffMpegPlayer 播放器
     */
    void onPrepared(FFMpegPlayer ffMpegPlayer);

    /**
     * 当播放器开始播放之后的回调方法
     *
     * @param ffMpegPlayer 播放器
     */
    void onStarted(FFMpegPlayer ffMpegPlayer);

    /**
     * 当播放器暂停播放之后的回调方法
     *
     * @param ffMpegPlayer 播放器
     */
    void onPaused(FFMpegPlayer ffMpegPlayer);

    /**
     * 当正常播放完成之后的回调方法
     *
     * @param ffMpegPlayer 播放器
     */
    void onCompleted(FFMpegPlayer ffMpegPlayer);

    /**
     * 当播放器发生错误之后的回调方法
     *
     * @param ffMpegPlayer 播放器
     */
    void onError(FFMpegPlayer ffMpegPlayer);
}
