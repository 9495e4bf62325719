package app.callback;

import com.module.videoplayer.ffmpeg.FFMpegPlayer;

/**
 * Playback state callbacks. Each receives the player that raised the event, so one listener can
 * serve several players.
 */
public interface PlayerListener {

    /**
     * Called after a seek.
     *
     * @param ffMpegPlayer 播放器
     */
    void onSeekComplete(FFMpegPlayer ffMpegPlayer);

    /**
     * 当播放器准备好之后的回调方法
     *
     * @param ffMpegPlayer 播放器
     */
    void onPrepared(FFMpegPlayer ffMpegPlayer);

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
     * Called once the first frame is decoded and playback can start.
     *
     * @param ffMpegPlayer 播放器
     */
    void onDecoded(FFMpegPlayer ffMpegPlayer);
}
