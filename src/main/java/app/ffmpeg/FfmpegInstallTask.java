/*
 * On a background thread, copies the file whose path is the first execute argument into the app's
 * private files directory as libffmpeg.so. It then reports success or failure to the Handler given
 * at construction.
 */
package app.ffmpeg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.media.AppContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * ffmpeg 바이너리 설치 비동기 작업 처리
 */
public class FfmpegInstallTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Receives the result in onPostExecute, which AsyncTask runs on the UI thread.
     */
    private Handler handler;

    public FfmpegInstallTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        boolean returnValue = false;

        try {
            fis = new FileInputStream(new File(params[0]));
            Context context = AppContextHolder.getAppContext();
            // Private mode replaces any earlier copy rather than appending to it.
            fos = context.openFileOutput("libffmpeg.so", Context.MODE_PRIVATE);

            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            // Copies up to 1024 bytes per pass until read returns -1. The last pass writes only
            // bytesRead bytes.
            while ((bytesRead = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }

            // Reached only after the whole copy finishes; any throwable above leaves the result
            // false.
            returnValue = true;
        } catch (Throwable e) {
            // 실패 시 false 반환
        } finally {
            try {
                fis.close();
                fos.flush();
                fos.close();
            } catch (Throwable th) {
            }
        }

        return returnValue;
    }

    @Override
    protected void onPostExecute(Boolean installed) {
        // 메시지 처리
        Message message = handler.obtainMessage();
        // The receiver tells this message apart by what, and reads arg1 as 0 for success or -1 for
        // failure.
        message.what = 300;
        if (installed) {
            // 성공
            message.arg1 = 0;
        } else {
            // 실패
            message.arg1 = -1;
        }
        handler.sendMessage(message);
    }
}
