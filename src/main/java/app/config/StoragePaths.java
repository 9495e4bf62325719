/*
 * Holds fixed locations and lookup lists as static constants: folders built from the external
 * storage root, extensions for videos, subtitles and native libraries, streaming URL schemes, and
 * the storage permissions to request.
 */
package app.config;

import android.Manifest;
import android.os.Environment;

/**
 * 데이터 저장소 경로
 */
public class StoragePaths {
    /**
     * Evaluated once when the class loads. Every path below is concatenated from it and keeps that
     * first value for the life of the process.
     */
    public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    // app
    public static final String appDir = storageRoot + "/SPlayer";
    /**
     * The leading dot marks a hidden folder by the usual naming convention.
     */
    public static final String thumbDir = appDir + "/.THUMB";

    // download
    public static final String downloadDir = storageRoot + "/Download";

    // 미디어 영상 확장자
    public static final String[] videoExtensions = {
            "3gp", "avi", "asf", "asx", "flv", "m4v", "mkv", "mov", "mp4", "mpg", "mpe", "mpeg", "ogm", "skm", "tp", "ts", "webm", "wmv", "vp6", "dvr-ms"
    };

    // 자막 확장자
    public static final String[] subtitleExtensions = {
            "srt", "smi", "ass", "rt", "ssa", "mov_text"
    };

    // 라이브러리 확장자
    public static final String[] nativeLibExtensions = {
            "so"
    };

    // 스트리밍 지원 프로토콜 목록
    public static final String[] streamSchemes = {
            "http", "https", "ftp", "rtsp", "rtmp", "mms", "tcp", "udp",
            "gopher",
    };

    // 저장소 접근 권한
    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
}
