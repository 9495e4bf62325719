package app.subtitle;

import android.os.AsyncTask;

import app.callback.SubtitleListener;
import app.media.SubtitleCollection;

import com.module.videoplayer.data.SubtitleItemData;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 字幕解析器基类
 */
public abstract class SubtitleParser {
    /**
     * 字幕列表改变的回调接口
     */
    private SubtitleListener listener;
    /**
     * 异步任务 进行字幕文件的解析加载
     */
    private AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
        // One task per parser, and an AsyncTask runs only once, so a second execute on the same
        // parser throws IllegalStateException.
        private String charset;
        private String filePath;
        @Override
        protected Integer doInBackground(String... params) {
            // 路径和编码 来自异步任务执行的参数
            filePath = params[0];
            // params must be path first, then charset. A charset of "AUTO" asks for detection.
            charset = params[1];
            // 开始解析字幕文件
            return parse(filePath, charset);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 字幕文件加载完成
            if (listener != null) {
                // onPostExecute runs on the main thread. The value is parse's result, 0 on success
                // and -1 on failure in the parsers here.
                listener.onLoadFinished(result);
            }
            super.onPostExecute(result);
        }
    };

    /**
     * 开始异步任务加载列表
     * 在后台调用 parse 方法解析字幕文件
     * @param path 字幕文件路径
     * @param charset 字幕文字编码
     */
    public void execute(String path, String charset) {
        task.execute(path, charset);
    }

    /**
     * 解析路径下的字幕文件
     *
     * @param filePath     字幕文件的地址
     * @param charsetScheme 字幕文件的编码格式
     */
    public abstract int parse(String filePath, String charsetScheme);

    /**
     * 从字幕文件中获取字幕
     *
     * @param filePath    字幕文件的地址
     * @param charsetName 字幕文件的编码格式
     * @return 返回字幕字符串
     */
    protected String readFileWithCharset(String filePath, String charsetName) {
        FileInputStream fileInputStream = null;
        try {
            // Auto detect file format type.
            if (charsetName.equals("AUTO")) {
                // Detection replaces "AUTO" before the file is opened.
                charsetName = detectCharset(filePath);
            }

            if (charsetName == null) {
                return null;
            }
            // Read file.
            fileInputStream = new FileInputStream(filePath);
            BufferedReader in = new BufferedReader(new InputStreamReader(fileInputStream, charsetName));
            StringBuilder fileContents = new StringBuilder();
            FileChannel fileChannel = fileInputStream.getChannel();
            // The buffer is sized from the file's byte length. For example, 1000 bytes of UTF-8
            // holding 200 two-byte characters decode to 800 chars, so length ends at 800.
            int size = (int) fileChannel.size();
            char[] buffer = new char[size];
            int length = 0;
            // Ends at end of stream (-1) or once the buffer is full, because a zero-length read
            // returns 0.
            for (int n; (n = in.read(buffer, length, size - length)) > 0; ) {
                if (n >= 0) {
                    length += n;
                }
            }
            // 只取实际读到的字符
            return fileContents.append(buffer, 0, length).toString();
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        // Any open or read failure gives null, which RtParser turns into -1.
        return null;
    }

    /**
     * 获取当前的字幕列表
     *
     * @return 返回当前的字幕列表
     */
    public abstract SubtitleCollection getContainer();


    /**
     * 设置字幕列表改变的回调接口
     *
     * @param listener 字幕列表改变的回调接口
     */
    public void setListener(SubtitleListener listener) {
        this.listener = listener;
    }

    /**
     * 对所有字幕进行排序
     *
     * @return 返回当前字幕列表
     */
    protected ArrayList<SubtitleItemData> sortSubtitles(ArrayList<SubtitleItemData> items) {
        // Sorts the given list in place by start time and returns the same list.
        Collections.sort(items, new TimeComparator());
        return items;
    }

    private class TimeComparator implements Comparator<SubtitleItemData> {
        @Override
        public int compare(SubtitleItemData lhs, SubtitleItemData rhs) {
            // Equal start times compare equal, so the stable sort keeps their file order.
            return Integer.compare(lhs.getStartTime(), rhs.getStartTime());
        }
    }

    /**
     * 自适应识别字幕的编码
     *
     * @param path 字幕的路径
     * @return 返回字幕的编码格式 读取失败时返回空字符串
     */
    protected String detectCharset(String path) {
        String charset;
        // The file is fed in 4096-byte chunks. The loop stops at end of file or as soon as
        // encodingDetector.isDone() returns true.
        byte[] buf = new byte[4096];
        FileInputStream fileInputStream = null;
        UniversalDetector encodingDetector = new UniversalDetector(null);
        try {
            fileInputStream = new FileInputStream(path);
            int nread;
            while ((nread = fileInputStream.read(buf)) > 0 && !encodingDetector.isDone()) {
                encodingDetector.handleData(buf, 0, nread);
            }
            // Get result, KSC5601 when detection did not finish
            charset = !encodingDetector.isDone() ? "KSC5601" : encodingDetector.getDetectedCharset();
        } catch (FileNotFoundException ex) {
            // Failures give "" rather than null, as the javadoc states.
            charset = "";
        } catch (IOException ex) {
            charset = "";
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ex) {
                    // Ignore.
                }
            }
            // Clean up.
            encodingDetector.dataEnd();
            // Runs in finally, so cleanup happens after success and failure alike.
            encodingDetector.reset();
        }
        return charset;
    }


}
