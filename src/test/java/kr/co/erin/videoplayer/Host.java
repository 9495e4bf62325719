package kr.co.erin.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.config.StoragePaths;
import app.gl.MediaDatabase;
import app.media.AppContextHolder;
import app.media.PathUtils;
import app.subtitle.SamiParser;

import com.module.videoplayer.activity.FileChooserActivity;
import com.module.videoplayer.activity.SettingActivity;
import com.module.videoplayer.data.LocalFileData;
import com.module.videoplayer.ffmpeg.ContentInfo;
import com.module.videoplayer.ffmpeg.FFMpegPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The host's part, shared by the tests and the start harness: what a device, its system services
 * and its user give the app under Robolectric, and no more.
 */
public final class Host {
    private Host() {
    }

    private static Path deviceStorage;

    /**
     * A fresh app process on the same device: the process-wide singletons start empty, the
     * external storage is the device's one folder, emptied for each test, and the device's clock
     * shows the host machine's date.
     */
    public static Application startProcess() {
        try {
            if (deviceStorage == null) {
                deviceStorage = Files.createTempDirectory("device-storage");
            }
            try (Stream<Path> paths = Files.walk(deviceStorage)) {
                paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(deviceStorage))
                        .forEach(path -> path.toFile().delete());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowEnvironment.setExternalStorageDirectory(deviceStorage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaDatabase database = ReflectionHelpers.getStaticField(MediaDatabase.class, "m_instance");
        if (database != null) {
            database.getWritableDb().close();
        }
        ReflectionHelpers.setStaticField(AppContextHolder.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaDatabase.class, "m_instance", null);
        ReflectionHelpers.setStaticField(FFMpegPlayer.class, "instance", null);
        ReflectionHelpers.setStaticField(ContentInfo.class, "libraryLoaded", false);
        ReflectionHelpers.setStaticField(SamiParser.class, "lastSource", null);
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.getInstance(app);
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        installMediaPlayer();
        return app;
    }

    private static ShadowMediaPlayer lastMediaPlayer;

    /**
     * The device's media player: Robolectric's ShadowMediaPlayer learns each data source's real
     * duration and frame size, probed from the file (or stream) by ffprobe.
     */
    private static void installMediaPlayer() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastMediaPlayer = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            int[] probed = probe(ReflectionHelpers.<String>getField(dataSource, "dataSource"));
            ReflectionHelpers.setField(lastMediaPlayer, "videoWidth", probed[1]);
            ReflectionHelpers.setField(lastMediaPlayer, "videoHeight", probed[2]);
            return new ShadowMediaPlayer.MediaInfo(probed[0], 100);
        });
    }

    private static final Set<Renderer> startedRenderers = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The GL thread's part for the activity's GL views, which Robolectric never plays: the
     * surface is created and sized once, then one frame is drawn.
     */
    public static void drawFrames(View window) {
        for (GLSurfaceView view : glViews(window, new ArrayList<>())) {
            Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
            if (startedRenderers.add(renderer)) {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
            }
            renderer.onDrawFrame(null);
        }
    }

    private static List<GLSurfaceView> glViews(View view, List<GLSurfaceView> found) {
        if (view instanceof GLSurfaceView) found.add((GLSurfaceView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                glViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Lets time pass for a playing activity, its GL views drawing, until the condition holds. */
    public static void waitFor(Activity activity, BooleanSupplier condition) {
        waitFor(activity.getWindow().getDecorView(), condition);
    }

    /** The same for a window of the app's own, such as an overlay. */
    public static void waitFor(View window, BooleanSupplier condition) {
        waitFor(() -> {
            drawFrames(window);
            return condition.getAsBoolean();
        });
    }

    /** The system starts the service that the app asked for, and stops it when asked. */
    public static <T extends Service> ServiceController<T> startService(Class<T> service) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    /** The user grants the storage permission. */
    public static void grantStorage(Application app) {
        shadowOf(app).grantPermissions(StoragePaths.storagePermissions);
    }

    public static File storage(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath);
    }

    /**
     * Lets time pass, on the main looper's clock and for the background threads alike, until the
     * condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * The user installs the codec library stand-in as the custom codec, through Settings: the
     * help dialog, the file chooser on the Download folder, and the install toast.
     */
    public static void installCodec() throws IOException {
        File library = storage("Download/libffmpeg.so");
        library.getParentFile().mkdirs();
        Files.copy(Paths.get(System.getProperty("codec.stand.in")), library.toPath(), StandardCopyOption.REPLACE_EXISTING);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_ll_customcodec).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        Intent chooserIntent = shadowOf(settings).getNextStartedActivityForResult().intent;

        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent).setup().get();
        ListView files = chooser.findViewById(R.id.popupsubtitleopen_lv_folder);
        for (int i = 0; i < files.getCount(); i++) {
            if (((LocalFileData) files.getItemAtPosition(i)).getFilePath().equals(library.getName())) {
                files.performItemClick(null, i, i);
            }
        }
        shadowOf(settings).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        String installed = settings.getString(R.string.toast_available_custom_codec);
        waitFor(() -> installed.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs Debian's ffmpeg or ffprobe and gives what it printed. */
    static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new AssertionError(Arrays.toString(command) + ": " + out);
            }
            return out;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes a small video: a test picture of 160x120 at 10 frames a second and a tone in
     * English, its index at the front for streaming.
     */
    public static File video(File file, int seconds) {
        return video(file, seconds, List.of(), List.of());
    }

    /** The same, with more ffmpeg inputs and the output options that map and tag them. */
    public static File video(File file, int seconds, List<String> inputs, List<String> outputs) {
        file.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        command.addAll(inputs);
        command.addAll(Arrays.asList("-map", "0", "-map", "1", "-c:v", "mpeg4", "-c:a", "aac",
                "-metadata:s:a:0", "language=eng", "-movflags", "+faststart"));
        command.addAll(outputs);
        command.add(file.getAbsolutePath());
        run(command.toArray(new String[0]));
        return file;
    }

    /** The duration in milliseconds and the frame width and height that ffprobe reads. */
    public static int[] probe(File file) {
        return probe(file.getAbsolutePath());
    }

    public static int[] probe(String source) {
        String[] values = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "format=duration:stream=width,height", "-of", "default=noprint_wrappers=1:nokey=1",
                source).trim().split("\\s+");
        return new int[]{(int) Math.round(Double.parseDouble(values[2]) * 1000),
                Integer.parseInt(values[0]), Integer.parseInt(values[1])};
    }

    /** The device's media store: the videos on the external storage, as the system indexes them. */
    public static class DeviceMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<File> videos = new ArrayList<>();
            collect(Environment.getExternalStorageDirectory(), videos);
            for (File video : videos) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.Video.Media._ID: row[i] = videos.indexOf(video) + 1; break;
                        case MediaStore.Video.Media.DATA: row[i] = video.getAbsolutePath(); break;
                        case MediaStore.Video.Media.DISPLAY_NAME: row[i] = video.getName(); break;
                        case MediaStore.Video.Media.SIZE: row[i] = video.length(); break;
                        case MediaStore.Video.Media.DURATION: row[i] = video.length() > 0 ? probe(video)[0] : 0; break;
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        private static void collect(File folder, List<File> videos) {
            File[] files = folder.listFiles();
            if (files == null) return;
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    collect(file, videos);
                } else if (Arrays.asList(StoragePaths.videoExtensions).contains(PathUtils.getExtension(file.getName()).toLowerCase())) {
                    videos.add(file);
                }
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
