/*
 * Runs until requestStop or an exception from its sleep, and logs on exit either way. The pause
 * and stop flags are volatile so calls from other threads reach the loop.
 */
package app.worker;

import com.module.videoplayer.ffmpeg.FFMpegPlayer;
import com.module.videoplayer.view.GLVideoView;

import app.media.MediaUtils;

/**
 * Requests a GL render every intervalMs, but only while rendering is not paused and the player
 * is playing.
 */
public class RendererThread extends Thread {

    protected FFMpegPlayer player;
    protected GLVideoView view;
    protected int intervalMs = -1;
    protected volatile boolean finished = false;
    protected volatile boolean paused = false;

    public RendererThread(FFMpegPlayer player, GLVideoView view, int intervalMs) {
        this.player = player;
        this.view = view;
        this.intervalMs = intervalMs;
    }

    public synchronized void pauseRendering(){
        paused = true;
    }

    public synchronized void resumeRendering(){
        paused = false;
    }

    public synchronized void requestStop(){
        finished = true;
    }

    public synchronized void setInterval(int intervalMs){
        this.intervalMs = intervalMs;
    }

    @Override
    public void run(){
        while( !finished ){
            if(!paused){
                // The player state is polled on every tick, so render requests resume on their own
                // once playback returns to STATE_PLAYING, without a resumeRendering call.
                if( player.getState() == FFMpegPlayer.STATE_PLAYING ) {
                    view.requestRender();
                }
            }//end - if( !paused )

            try {
                // The sleep always runs, whether paused or not, so the loop never spins.
                Thread.sleep(intervalMs);
            } catch (Exception e) {
                MediaUtils.logError("[ThreadGLRenderer][Exception] = " + e);
                break;
            }

        }//end - while

        // Logged at error level on every exit, whether by stop or by exception.
        MediaUtils.logError("[ThreadGLRenderer] TERMINATED <----" );

    } //end - run

}// END - CLASS
