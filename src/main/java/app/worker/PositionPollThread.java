/*
 * Sends empty message messageWhat to the handler every intervalMs until requestStop. While paused
 * it skips the send but keeps sleeping, so a resume takes effect within one interval. An exception
 * from sleep, such as an interrupt, is logged and ends the loop.
 */
package app.worker;

import android.os.Handler;

import app.media.MediaUtils;

public class PositionPollThread extends Thread {

    protected Handler handler = null;
    protected int intervalMs = -1;
    protected int messageWhat = -1;
    protected volatile boolean finished = false;
    protected volatile boolean paused = false;

    public PositionPollThread(Handler handler, int intervalMs, int messageWhat){
        this.handler = handler;
        this.intervalMs = intervalMs;
        this.messageWhat = messageWhat;
    }

    public synchronized void pausePosting(){
        paused = true;
    }

    public synchronized void resumePosting(){
        paused = false;
    }

    public synchronized void requestStop(){
        finished = true;
    }

    @Override
    public void run(){

        // A stop takes effect only after the current sleep, up to intervalMs late.
        while( !finished ){

            if( !paused ) {
                handler.sendEmptyMessage(messageWhat);
            }

            try {
                Thread.sleep(intervalMs);
            } catch (Exception e) {
                MediaUtils.logError("[ThreadPlayingHandler][Exception] = " + e);
                break;
            }

        }//end - while

    }//end - run

}
