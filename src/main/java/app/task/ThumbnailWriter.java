/*
 * Makes a PNG thumbnail for one video and writes it into StoragePaths.thumbDir. It first asks
 * MediaUtils for a frame at frameTime. Only when that returns null and the native Thumbnail
 * library is loaded does it open the file natively, scale it down to fit 96 dp and decode a frame
 * into an RGB_565 bitmap. After a write, message 300 goes to the handler after 100 ms. Errors are
 * logged and not thrown.
 */
package app.task;

import android.graphics.Bitmap;
import android.os.Handler;

import app.media.MediaUtils;
import app.media.PathUtils;
import app.config.StoragePaths;

import com.module.videoplayer.ffmpeg.Thumbnail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailWriter implements Runnable {
    private String path;
    private Handler handler;
    private long frameTime;

    public ThumbnailWriter(String path, long frameTime, Handler handler){
        this.path = path;
        this.frameTime = frameTime;
        this.handler = handler;
    }

    @Override
    public void run() {

        FileOutputStream osBitmap = null;

        try{

            Bitmap bitmap = MediaUtils.getVideoThumbnail(path, frameTime);

            if(bitmap == null && Thumbnail.isLoaded()){

                Thumbnail thumb = new Thumbnail();
                int result = thumb.open( path );

                // A negative open result leaves bitmap null, and release below still runs in both
                // cases.
                if( result >= 0 ){
                    int iWidth = thumb.getWidth();
                    int iHeight = thumb.getHeight();

                    float bitmapMaxSize = MediaUtils.dpToPx(96.0F);
                    int maxSize = Math.max(iWidth, iHeight);

                    // Example at 1.5 density: 96 dp is 144 px, so a 1920x1080 video gives ratio
                    // 0.075, 144x81, and then 144x80 after the even step.
                    if( maxSize > bitmapMaxSize ){
                        float ratio = bitmapMaxSize / maxSize;
                        iWidth = Math.round(iWidth * ratio);
                        iHeight = Math.round(iHeight * ratio);
                    }

                    // keep dimensions even
                    if( iWidth % 2 != 0 ) iWidth -= 1;
                    if( iHeight % 2 != 0 ) iHeight -= 1;

                    MediaUtils.log("[RunnableThumbnail] w x h = " + iWidth + " x " + iHeight);

                    // If a side rounds down to 0, createBitmap throws, and the catch below logs
                    // it.
                    bitmap = Bitmap.createBitmap( iWidth, iHeight, Bitmap.Config.RGB_565);

                    thumb.getFrame(bitmap, iWidth, iHeight);
                }
                thumb.release();

            }

            if(bitmap != null) {
                // The name is the file name without its extension, with double quotes removed,
                // plus ".png", so the same video always overwrites the same thumbnail.
                String thumbFileName = PathUtils.getFileNameWithoutExtension(path);
                thumbFileName = thumbFileName.replace("\"", "");
                thumbFileName += ".png";

                File fileThumb = new File(StoragePaths.thumbDir, thumbFileName);

                MediaUtils.log("[RunnableThumbnail] F = " + fileThumb.getAbsolutePath() );

                osBitmap = new FileOutputStream( fileThumb );
                // PNG is lossless, so Android ignores the quality value 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, osBitmap);

                // The finally block closes again if compress throws; a second close on an already
                // closed FileOutputStream has no effect.
                osBitmap.close();

                if( handler != null ){
                    // Removing the pending message before the delayed send merges writes that land
                    // within 100 ms into one notice.
                    handler.removeMessages(300);
                    handler.sendEmptyMessageDelayed(300, 100);
                }

            }else{
                MediaUtils.logError("[RunnableThumbnail] BITMAP NULL PATH = " + this.path );
            }

        } catch(Exception e){
            MediaUtils.logError("[RunnableThumbnail][Exception] e = " + e);
        } finally {
            if(osBitmap != null){
                try{
                    osBitmap.close();
                } catch (IOException e) {
                    MediaUtils.logError("[RunnableThumbnail][IOException] e = " + e);
                }
            }
        }

    }//end - run
}
