/*
 * Plays a video in a small floating window from a foreground service, using either the platform
 * MediaPlayer or the FFmpeg-based player that the start intent selects. showFloating reads the
 * path, position, speed, subtitle and view settings from the intent, shows the window and posts
 * message 301, which builds the player and its GL view. All UI work runs through ServiceHandler
 * into dispatchMessage on the main thread. Click handlers, player callbacks and two polling
 * threads (progress and subtitles) feed it. Closing goes through stopService and onDestroy, where
 * finishPlayer saves the position and, depending on exitMode, opens the folder list or the full
 * player.
 */
package com.module.videoplayer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.callback.LayoutListener;
import app.callback.PlayerListener;
import app.callback.SubtitleListener;
import app.callback.SurfaceListener;
import app.config.Preferences;
import app.config.StoragePaths;
import app.gl.MediaDatabase;
import app.media.MediaUtils;
import app.media.NotificationHelper;
import app.media.PathUtils;
import app.media.SubtitleLoader;
import app.worker.PositionPollThread;

import com.module.videoplayer.activity.FolderActivity;
import com.module.videoplayer.activity.PlayerActivity;
import com.module.videoplayer.data.LanguageData;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.ffmpeg.FFMpegPlayer;
import com.module.videoplayer.ffmpeg.InnerSubtitle;
import com.module.videoplayer.view.FloatingView;
import com.module.videoplayer.view.GLVideoView;
import com.module.videoplayer.view.SubtitleTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.erin.videoplayer.R;

/**
 * Runs as a started, unbound service. It listens for audio focus changes, and the floating view
 * reports window resizes to it through onLayoutChanged.
 */
public class FloatingService extends Service implements AudioManager.OnAudioFocusChangeListener, LayoutListener {

    /**
     * Created in onCreate. Every message code used in this class ends up in dispatchMessage, so
     * 300 to 308 are only meaningful together with that switch.
     */
    private ServiceHandler handler = null;
    private NotificationManager notificationManager = null;
    private AudioManager audioManager = null;
    private GLVideoView videoView = null;
    /**
     * At most one of mediaPlayer and ffmpegPlayer is non-null at a time. Each branch that depends
     * on the player checks mediaPlayer first, then ffmpegPlayer.
     */
    private MediaPlayer mediaPlayer = null;
    private FFMpegPlayer ffmpegPlayer = null;
    /**
     * Created at most once, by whichever prepare method runs first. It survives a player rebuild
     * in message 301 and is stopped and nulled only in finishPlayer.
     */
    private PositionPollThread subtitleTimer = null;
    private PositionPollThread progressTimer = null;
    private InnerSubtitle innerSubtitle = null;
    /**
     * Holds the subtitle lines for both external files and tracks embedded in the video. It is set
     * back to null when loading or parsing fails, and that silences messages 304 and 305.
     */
    private SubtitleLoader subtitleManager = null;
    private FloatingView floatingView = null;
    private RelativeLayout surfaceLayout = null;
    private RelativeLayout durationLayout = null;
    private RelativeLayout topButtonsLayout = null;
    private RelativeLayout middleButtonsLayout = null;
    private LinearLayout subtitleContainer = null;
    private ImageView playbackButton;
    private SeekBar progressBar;
    private String videoPath = "";
    private String subtitlePath = "";
    private Uri contentUri;
    /**
     * -1 while playback has not reached the end, 0 once a completion path has run. finishPlayer
     * uses it to decide whether to read the current position or to store 0.
     */
    private int completionState = -1;
    /**
     * Milliseconds, -1 until a player reports prepared. Progress ticks compare against it, and
     * resumePlayer starts nothing while it is not positive.
     */
    private int duration = -1;
    /**
     * Running estimate of the FFmpeg playback position in milliseconds. 0 or less means "not
     * seeded", so the next progress tick seeds it from the player's own position.
     */
    private int ffmpegPosition = -1;
    /**
     * Counts progress ticks so that the FFmpeg position estimate is reseeded from the real
     * position after every 61st tick.
     */
    private int tickCount = 0;
    /**
     * Video size from the start intent. aspectRatio is glHeight / glWidth, and the subtitle scale
     * is the window width divided by glWidth.
     */
    private int glWidth;
    private int glHeight;
    /**
     * Start position read from the intent and applied after prepare. finishPlayer overwrites it
     * with the last player position so that it can be handed to the activity that takes over.
     */
    private int playedPosition = 0;
    private int audioStreamIndex;
    /**
     * Decides what finishPlayer does after teardown: 0 shows the error toast, 1 returns to the
     * folder list, 2 reopens the video full size. It must be set before message 302 is sent or
     * stopSelf is called.
     */
    private int exitMode = 0;
    /**
     * Multiplies the preferred subtitle text size. It starts at half size and is then updated from
     * the window width in onLayoutChanged.
     */
    private float subtitleScale = 0.5f;
    private float playbackSpeed = 1;
    /**
     * Read from the intent, multiplied by 1000 and added to the millisecond position before
     * subtitles are looked up.
     */
    private float subtitleSync;
    private float rotation = 0;
    /**
     * Height divided by width, used by updateLayout to size the window. onCreate sets 9/16 and
     * showFloating replaces it with the video's own ratio.
     */
    private float aspectRatio = 0;
    private ArrayList<Integer> innerSubtitleIndexes = null;
    private ArrayList<LanguageData> languages = null;
    private MediaFileData mediaFile = null;
    private boolean mirrorMode;
    private boolean useFfmpeg;
    private boolean subtitleEnabled;
    /**
     * True while the user drags the seek bar. Subtitle ticks return early during a drag, and
     * onStopTrackingTouch only resumes if it is still set.
     */
    private boolean seeking = false;
    /**
     * Set by pausePlayer from whether the player was actually playing, so resumePlayer restores
     * only what was running before a pause.
     */
    private boolean wasPlaying = false;
    private boolean usbContents = false;
    /**
     * Never assigned in the shown code, so updateLayout always takes the half-screen-width branch.
     */
    private boolean matchViewWidth = false;

    @Override
    public void onAudioFocusChange(int focusChange) {
        MediaUtils.log("[onAudioFocusChange] " + focusChange);
        // Only losses pause playback. Regaining focus does not resume it, and a duck request is
        // ignored, so the user restarts playback with the play button.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayer(0);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                pausePlayer(0);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It pauses playback when the audio
     * output is about to become noisy, for example when headphones are unplugged.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                MediaUtils.log("[BROADCAST] ACTION = " + action);

                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                    pausePlayer(0);
                }
            }
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Runs after prepareAsync finishes. The duration sets the seek bar range before the
            // saved position is drawn, and the seek happens before start so playback begins at the
            // resumed point.
            duration = mp.getDuration();
            progressBar.setMax(duration);
            progressBar.setProgress(playedPosition);

            if (playedPosition > 0) {
                mp.seekTo(playedPosition);
            }

            int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (audioManager != null) {
                result = audioManager.requestAudioFocus(FloatingService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            // Playback starts only if audio focus is granted. A non-zero speed starts a prepared
            // player too, so the speed is set only then.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PlaybackParams params = new PlaybackParams();
                    params.setSpeed(playbackSpeed);
                    mp.setPlaybackParams(params);
                }
                mp.start();
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            MediaUtils.log("[mp][onCompletion]");
            completionState = 0;
            exitMode = 1;
            // Message 302 calls stopFloating, so completion closes the window and, with exitMode
            // 1, finishPlayer opens the folder list. completionState 0 makes finishPlayer store
            // position 0.
            handler.sendEmptyMessage(302);
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int whatError, int extra) {
            MediaUtils.logError("[mp][onError] whatError = " + whatError + ", extra = " + extra);
            return (whatError == MediaPlayer.MEDIA_ERROR_UNKNOWN || whatError == -38 || whatError == MediaPlayer.MEDIA_ERROR_SERVER_DIED);
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            MediaUtils.log("[mp][onVideoSizeChanged] W = " + width + ", H = " + height);
        }
    };

    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // The seek bar is set to where the player actually landed, which can differ from the
            // dragged value.
            int pos = mp.getCurrentPosition();
            MediaUtils.log("[mp][onSeekComplete] POS = " + pos);
            progressBar.setProgress(pos);
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            MediaUtils.log("[mp][onBufferingUpdate] PERCENT = " + percent);
            // Integer division runs first: for a 125050 ms maximum and 40 percent, 125050 / 100 =
            // 1250, and 1250 * 40 = 50000 becomes the secondary progress.
            int value = (progressBar.getMax() / 100) * percent;
            progressBar.setSecondaryProgress(value);
        }
    };

    private SurfaceListener surfaceListener = new SurfaceListener() {
        @Override
        public void onSurfaceReady(Surface surface) {
            // Called by GLVideoView once its surface exists. The player needs a surface before
            // prepareAsync, so preparation starts here rather than in prepareMediaPlayer.
            mediaPlayer.setSurface(surface);
            mediaPlayer.setScreenOnWhilePlaying(true);
            surface.release();

            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                // No data source was set, so the window closes with the error toast.
                MediaUtils.logError("[onCreateSurface][IllegalStateException] = " + e);
                exitMode = 0;
                handler.sendEmptyMessage(302);
            } catch (Exception e) {
                MediaUtils.logError("[onCreateSurface][IOException] = " + e);
            }
        }
    };

    private PlayerListener ffmpegListener = new PlayerListener() {
        @Override
        public void onSeekComplete(FFMpegPlayer ffmpegPlayer) {
            MediaUtils.log("[WINDOW][fp][onSeekComplete]");
            // The seek and prepare callbacks both reset the end estimate to 0, so it reseeds from
            // the first progress tick.
            ffmpegPosition = 0;
        }

        @Override
        public void onPrepared(FFMpegPlayer ffmpegPlayer) {
            // FFmpeg prepare only sets the range and speed. Playback starts later, in onDecoded,
            // once frames are ready.
            duration = ffmpegPlayer.getDuration();
            ffmpegPosition = 0;
            MediaUtils.log("[WINDOW][fp][onPrepared] DURATION = " + duration);
            progressBar.setMax(duration);
            progressBar.setProgress(playedPosition);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ffmpegPlayer.setPlaybackSpeed(playbackSpeed);
            }
        }

        @Override
        public void onCompleted(FFMpegPlayer ffmpegPlayer) {
            MediaUtils.log("[WINDOW][fp][onCompletion]");
            // Same exit path as MediaPlayer completion. The progress tick also triggers these
            // three steps when the estimated position passes the end.
            completionState = 0;
            exitMode = 1;
            handler.sendEmptyMessage(302);
        }

        @Override
        public void onDecoded(FFMpegPlayer ffmpegPlayer) {
            MediaUtils.log("[WINDOW][fp][onDecoded]");

            // Starts only if focus is granted. The seek to the saved position happens either way,
            // so a denied start still leaves the player at the resumed point.
            int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (audioManager != null) {
                result = audioManager.requestAudioFocus(FloatingService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                ffmpegPlayer.start();
            }

            if (playedPosition > 0) {
                ffmpegPlayer.seekTo(playedPosition, false);
            }
        }

        @Override
        public void onPaused(FFMpegPlayer ffmpegPlayer) {

        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Position of the last seek actually sent. Drag updates closer than one second to it are
        // dropped: from 0, a drag to 800 sends nothing, and a drag to 1200 seeks and becomes the
        // new reference.
        int lastProgress = 0;

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                MediaUtils.log("[SEEKBAR][onProgressChanged]");
                // The first drag update after a touch is compared against the last sent seek, not
                // the position the drag started from.
                if (Math.abs(progress - lastProgress) > 1000) {
                    lastProgress = progress;
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    } else if (ffmpegPlayer != null) {
                        MediaUtils.log("[SEEKBAR][onProgressChanged] progress = " + progress);
                        ffmpegPlayer.seekTo(progress, false);
                    }
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            // pausePlayer records whether playback was running, and pending hide messages are
            // removed so the controls stay visible during the drag.
            MediaUtils.log("[SEEKBAR][onStartTrackingTouch]");
            seeking = true;
            pausePlayer(0);
            handler.removeMessages(306);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            MediaUtils.log("[SEEKBAR][onStopTrackingTouch] PROGRESS = " + seekBar.getProgress());
            if (seeking) {
                seeking = false;
                // Resume is posted 100 ms later through message 300, and the controls are hidden 3
                // s later through message 306.
                handler.sendEmptyMessageDelayed(300, 100);
                handler.sendEmptyMessageDelayed(306, 3000);
            }
        }
    };

    private SubtitleListener subtitleListener = new SubtitleListener() {
        @Override
        public void onLoadFinished(int trackSize) {
            if (trackSize < 0) {
                subtitleManager = null;
                return;
            }

            int result = subtitleManager.parse();
            if (result < 0) {
                subtitleManager = null;
                return;
            }
            refreshSubtitleViews();
        }

        @Override
        public void onSubtitleAdded(int trackIndex, SubtitleItemData item) {
            if (subtitleManager != null) {
                subtitleManager.addSubtitle(trackIndex, item);
            }
        }

        @Override
        public void onSubtitleCleared() {
            // Drops the reference, so onDestroy skips releasing the decoder afterwards.
            innerSubtitle = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MediaUtils.log("[FloatingService][onCreate]");
        // On Android 8.0 and later, the notification channel must exist before startForeground in
        // showFloating can post its notification.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.createNotificationChannel(this);
        // The Handler is built here on the main thread with no explicit Looper, so every message,
        // including those posted by the polling threads, is handled on the main thread.
        handler = new ServiceHandler(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        aspectRatio = 9f / 16f;

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);

        // The window and its controls are created once per service instance. Later start intents
        // reuse them and only rebuild the player.
        if (floatingView == null) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppTheme_Floating);
            floatingView = new FloatingView(ctw, this);
            surfaceLayout = (RelativeLayout) floatingView.findViewById(R.id.floating_rl_surface);
            topButtonsLayout = (RelativeLayout) floatingView.findViewById(R.id.floating_rl_top_buttons);
            middleButtonsLayout = (RelativeLayout) floatingView.findViewById(R.id.floating_rl_middle_buttons);
            durationLayout = (RelativeLayout) floatingView.findViewById(R.id.floating_rl_duration);
            subtitleContainer = (LinearLayout) floatingView.findViewById(R.id.floating_ll_subtitle);
            floatingView.findViewById(R.id.floating_iv_expand).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expand uses exitMode 2, so finishPlayer reopens the video in a full activity
                    // at the current position.
                    exitMode = 2;
                    handler.sendEmptyMessage(302);
                }
            });

            floatingView.findViewById(R.id.floating_iv_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitMode = 1;
                    handler.sendEmptyMessage(302);
                }
            });

            playbackButton = (ImageView) floatingView.findViewById(R.id.floating_iv_playback);
            playbackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Play/pause goes through message 308 so that it runs in the same handler as
                    // the other player state changes.
                    handler.sendEmptyMessage(308);
                }
            });

            progressBar = (SeekBar) floatingView.findViewById(R.id.floating_sb_position);
            progressBar.setOnSeekBarChangeListener(seekBarListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    private void updateLayout() {
        // With matchViewWidth false, the window is half the display width: a 1080 px wide display
        // gives 540 px, and the floating view uses aspectRatio to get its height.
        floatingView.setRatio(aspectRatio);

        if (matchViewWidth) {
            floatingView.setWidth(floatingView.getWidth());
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = (int) (metrics.widthPixels * 0.5f);
            floatingView.setWidth(width);
            floatingView.show();
        }
        floatingView.refresh();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            MediaUtils.log("[FloatingService][onStartCommand] ACTION = " + action);
            if ("com.module.videoplayer.action.floating.start".equalsIgnoreCase(action)) {
                showFloating(intent.getExtras());
            } else if ("com.module.videoplayer.action.floating.close".equalsIgnoreCase(action)) {
                exitMode = 1;
                stopSelf();
            }
        }
        // The service is not restarted after the system kills it, because the video settings exist
        // only in the start intent.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        MediaUtils.log("[WindowPlayer][onDestroy]");
        // finishPlayer runs first because it reads the player position and uses exitMode before
        // the players are released and the notification is removed.
        finishPlayer();

        if (innerSubtitle != null) {
            innerSubtitle.release();
            innerSubtitle = null;
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }

        unregisterReceiver(noisyReceiver);
        super.onDestroy();
    }

    private void dispatchMessage(Message msg) {
        // Codes used: 300 resume, 301 build player, 302 close, 304 subtitle tick, 305 subtitle
        // style, 306 hide controls, 307 progress tick, 308 play/pause toggle.
        switch (msg.what) {
            case 306:
                topButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                middleButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                durationLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                topButtonsLayout.setVisibility(View.GONE);
                middleButtonsLayout.setVisibility(View.GONE);
                durationLayout.setVisibility(View.GONE);
                break;

            case 301:
                // A start delivered while a window plays replaces its player and view.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (ffmpegPlayer != null) {
                    ffmpegPlayer.release();
                    ffmpegPlayer = null;
                }
                surfaceLayout.removeAllViews();
                if (useFfmpeg) {
                    prepareFFMpegPlayer();
                } else {
                    prepareMediaPlayer();
                }
                break;

            case 300:
                resumePlayer();
                break;

            case 302:
                stopFloating(this);
                break;

            case 307:
                // Progress tick. For FFmpeg, the real position only seeds the estimate, which then
                // advances by the playback speed each tick.
                int progress = -1;
                if (mediaPlayer != null) {
                    progress = mediaPlayer.getCurrentPosition();
                } else if (ffmpegPlayer != null) {
                    progress = ffmpegPlayer.getCurrentPosition();
                    tickCount++;
                    if (tickCount > 60) {
                        tickCount = 0;
                        ffmpegPosition = 0;
                    }
                    if (ffmpegPosition <= 0) {
                        ffmpegPosition = progress;
                    }
                }

                // The bar is left alone while the duration is unknown (-1) or the position has
                // reached it.
                if (progress < duration) {
                    progressBar.setProgress(progress);
                }

                // The FFmpeg player may not report completion, so an estimated position past the end closes the window
                if (ffmpegPlayer != null) {
                    if (ffmpegPosition > 0) {
                        // With duration 10000 and speed 1.5, a seed of 8000 goes to 9500, then
                        // 11000 (not past 11000), then 12500, which closes the window. A position
                        // of 0 leaves the estimate unseeded.
                        ffmpegPosition += (int) (playbackSpeed * 1000);
                        if (ffmpegPosition > (duration + 1000)) {
                            completionState = 0;
                            exitMode = 1;
                            handler.sendEmptyMessage(302);
                        }
                    }
                }
                break;

            case 304:
                // The position is read before the seeking check. During a drag the tick returns
                // without touching any subtitle view.
                int position = -1;
                if (mediaPlayer != null) {
                    position = mediaPlayer.getCurrentPosition();
                } else if (ffmpegPlayer != null) {
                    position = ffmpegPlayer.getCurrentPosition();
                }

                if (seeking) {
                    return;
                }

                if (subtitleManager != null) {
                    // With a sync of -0.5 and a player position of 10000 ms, subtitles are looked
                    // up at 9500 ms.
                    position += (int) (subtitleSync * 1000);
                    ArrayList<SubtitleItemData> subtitles = subtitleManager.getSubtitlesAtTime(position);
                    if (subtitles != null && subtitles.size() > 0) {
                        // The lines returned, the languages list and the container's children are
                        // indexed in parallel: entry i of each refers to the same track.
                        int trackCount = languages.size();
                        int i;
                        for (i = 0; i < trackCount; i++) {
                            if (languages.get(i).getEnabled() == 1) {
                                SubtitleTextView subtitleView = (SubtitleTextView) subtitleContainer.getChildAt(i);
                                subtitleView.setVisibility(View.VISIBLE);
                                String text = subtitles.get(i).getText();
                                // A line that contains &nbsp; anywhere is blanked as a whole, not
                                // just the entity.
                                if (text != null && text.contains("&nbsp;")) {
                                    text = "";
                                }
                                subtitleView.setText(Html.fromHtml(text));
                            } else {
                                SubtitleTextView subtitleView = (SubtitleTextView) subtitleContainer.getChildAt(i);
                                subtitleView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // No line at this time clears the text but leaves each view's visibility
                        // as it was.
                        int trackCount = subtitleManager.getLanguageCount();
                        for (int i = 0; i < trackCount; i++) {
                            SubtitleTextView subtitleView = (SubtitleTextView) subtitleContainer.getChildAt(i);
                            subtitleView.setText("");
                        }
                    }
                }
                break;

            case 305:
                // Reapplies the stored subtitle style to every view. The text size is scaled to
                // the window, so a preference of 20 with scale 0.5 gives 10 sp, with the fraction
                // truncated.
                if (subtitleManager != null && languages != null) {
                    int trackCount = languages.size();
                    for (int i = 0; i < trackCount; i++) {
                        SubtitleTextView subtitleView = (SubtitleTextView) subtitleContainer.getChildAt(i);
                        if (subtitleView != null) {
                            float textSize = Preferences.getSubtitleTextSize(this);
                            textSize *= subtitleScale;
                            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) textSize);
                            subtitleView.setTextColor(Preferences.getSubtitleTextColor(this));
                            subtitleView.setBorderWidth(Preferences.getSubtitleBorderWidth(this));
                            subtitleView.setBorderColor(Preferences.getSubtitleBorderColor(this));
                            subtitleView.setMirror(mirrorMode);
                        }
                    }
                }
                break;

            case 308:
                // Toggles whichever player exists. Pausing gives up audio focus, stops both
                // pollers and saves the position to the database. Starting only happens if focus
                // is granted.
                if (mediaPlayer == null) {
                    if (ffmpegPlayer != null) {
                        if (ffmpegPlayer.isPlaying()) {
                            if (audioManager != null) {
                                audioManager.abandonAudioFocus(this);
                            }
                            ffmpegPlayer.pause(3);
                            playbackButton.setImageResource(R.drawable.ic_popup_play);
                            if (progressTimer != null) {
                                progressTimer.pausePosting();
                            }

                            if (subtitleTimer != null) {
                                subtitleTimer.pausePosting();
                            }

                            int pos = ffmpegPlayer.getCurrentPosition();

                            if (pos > 0 && (mediaFile != null)) {
                                MediaUtils.log("[FloatingService][windowHandleMessage] SW HANDLER_FLOATING_PLAYBACK played_position = " + pos);
                                mediaFile.setPlayedPosition(pos);
                                MediaDatabase db = MediaDatabase.getInstance();
                                db.addMediaFile(mediaFile);
                            }
                        } else {
                            int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                            if (audioManager != null) {
                                result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            }

                            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                ffmpegPlayer.start();

                                playbackButton.setImageResource(R.drawable.ic_popup_pause);
                                if (progressTimer != null) {
                                    progressTimer.resumePosting();
                                }

                                if (subtitleTimer != null) {
                                    subtitleTimer.resumePosting();
                                }
                            }
                        }
                    }
                } else {
                    if (mediaPlayer.isPlaying()) {
                        if (audioManager != null) {
                            audioManager.abandonAudioFocus(this);
                        }
                        mediaPlayer.pause();
                        playbackButton.setImageResource(R.drawable.ic_popup_play);
                        if (progressTimer != null) {
                            progressTimer.pausePosting();
                        }

                        if (subtitleTimer != null) {
                            subtitleTimer.pausePosting();
                        }

                        int pos = mediaPlayer.getCurrentPosition();

                        if (pos > 0 && (mediaFile != null)) {
                            MediaUtils.log("[FloatingService][windowHandleMessage] HW HANDLER_FLOATING_PLAYBACK played_position = " + pos);
                            mediaFile.setPlayedPosition(pos);
                            MediaDatabase db = MediaDatabase.getInstance();
                            db.addMediaFile(mediaFile);
                        }
                    } else {
                        int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                        if (audioManager != null) {
                            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        }

                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mediaPlayer.start();
                            playbackButton.setImageResource(R.drawable.ic_popup_pause);
                            if (progressTimer != null) {
                                progressTimer.resumePosting();
                            }

                            if (subtitleTimer != null) {
                                subtitleTimer.resumePosting();
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLayoutChanged(WindowManager.LayoutParams lp) {
        // A 540 px window over a 1080 px wide video gives a subtitle scale of 0.5. The restyling
        // then runs through message 305.
        subtitleScale = (1.0f * lp.width) / glWidth;
        handler.sendEmptyMessage(305);
    }

    private void showFloating(Bundle bundle) {
        MediaUtils.log("[FloatingService][show]");

        // With a null bundle, the fields keep their previous values and the window is shown again
        // with the last video.
        if (bundle != null) {
            videoPath = bundle.getString("KEYS_INTENT_VIDEO_PATH");
            useFfmpeg = bundle.getBoolean("KEYS_INTENT_FFMPEG_PLAYER");

            glWidth = bundle.getInt("KEYS_INTENT_GL_WIDTH");
            glHeight = bundle.getInt("KEYS_INTENT_GL_HEIGHT");
            // A 1080 x 1920 video gives 1920 / 1080 ≈ 1.78 here. Bundle.getInt returns 0 for a
            // missing key, so missing size extras leave the ratio undefined.
            aspectRatio = (1.0f * glHeight) / glWidth;

            usbContents = bundle.getBoolean("KEYS_INTENT_IS_USB_CONTENTS");
            contentUri = bundle.getParcelable("KEYS_INTENT_URI_CONTENTS");
            playedPosition = bundle.getInt("KEYS_INTENT_PLAYED_POSITION");

            audioStreamIndex = bundle.getInt("KEYS_INTENT_AUDIO_STREAM_INDEX");
            mirrorMode = bundle.getBoolean("KEYS_INTENT_MIRROR_MODE");
            rotation = bundle.getFloat("KEYS_INTENT_ROTATE");
            playbackSpeed = bundle.getFloat("KEYS_INTENT_PLAYBACK_SPEED");
            subtitlePath = bundle.getString("KEYS_INTENT_SUBTITLE_PATH");
            subtitleSync = bundle.getFloat("KEYS_INTENT_SUBTITLE_SYNC");
            languages = bundle.getParcelableArrayList("KEYS_INTENT_PARCELABLE");

            innerSubtitleIndexes = bundle.getIntegerArrayList("KEYS_INTENT_INNERSUBTITLE_INDEX");
            bundle.getStringArray("KEYS_INTENT_INNERSUBTITLE_LANG");

            subtitleEnabled = Preferences.isSubtitleEnable(this);
            // An external subtitle file takes precedence. Embedded tracks are used only when no
            // path was given, the intent lists track indexes and the embedded-subtitle preference
            // is on.
            if (subtitleEnabled) {
                if (subtitlePath != null && subtitlePath.length() > 0) {
                    MediaUtils.log("[FLOATING] SUBTITLE = " + subtitlePath);

                    if (subtitleManager == null) {
                        // Loading is asynchronous. Views are built in onLoadFinished, not here.
                        subtitleManager = new SubtitleLoader(this, subtitleListener);
                    }
                    subtitleManager.loadFile(subtitlePath);
                } else {
                    if (innerSubtitleIndexes != null && innerSubtitleIndexes.size() > 0) {
                        if (Preferences.isSubtitleInnerEnable(this)) {
                            if (subtitleManager == null) {
                                subtitleManager = new SubtitleLoader(this, subtitleListener);
                            }
                            // Embedded tracks are known up front, so the views are built
                            // immediately, and the decoder fills the loader through
                            // onSubtitleAdded.
                            subtitleManager.initTracks(innerSubtitleIndexes);
                            subtitleManager.setSelectedTracks(innerSubtitleIndexes);
                            createSubtitleViews();

                            innerSubtitle = InnerSubtitle.getInstance(this);
                            int result = innerSubtitle.init();
                            if (result >= 0) {
                                innerSubtitle.setListener(subtitleListener);
                                AssetFileDescriptor afd = null;
                                result = -1;
                                // USB content is opened through the content resolver by URI. Local
                                // files are opened by path. Any open failure leaves result at -1,
                                // so the decoder is not started.
                                if (usbContents) {
                                    try {
                                        afd = getContentResolver().openAssetFileDescriptor(contentUri, "r");
                                        if (afd != null) {
                                            if (afd.getDeclaredLength() < 0) {
                                                // Unknown length: read up to the end of the file
                                                result = innerSubtitle.setDataSource(afd.getFileDescriptor(), 0, 576460752303423487L);
                                            } else {
                                                result = innerSubtitle.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                                            }
                                        }
                                    } catch (SecurityException e) {
                                    } catch (IOException e) {
                                    } finally {
                                        // The descriptor is closed once setDataSource has been
                                        // called, whether or not that succeeded.
                                        if (afd != null) {
                                            try {
                                                afd.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                    }
                                } else {
                                    result = innerSubtitle.setDataSource(videoPath);
                                }

                                if (result >= 0) {
                                    innerSubtitle.start();
                                }
                            }
                        }
                    }
                }
            }

            // Each single quote is doubled, so the path stays inside the quoted literal as stored.
            String selection = "DB_RECORD_FILEPATH = '" + videoPath.replace("'", "''") + "'";
            // The first matching record becomes mediaFile. With no match, mediaFile stays as it
            // was, and a null mediaFile means no position is saved on pause or close.
            MediaDatabase db = MediaDatabase.getInstance();
            ArrayList<MediaFileData> mediaFiles = db.getMediaFilesBySelection(selection);
            if (mediaFiles != null && mediaFiles.size() > 0) {
                mediaFile = mediaFiles.get(0);
            }
        }

        updateLayout();
        floatingView.attach();

        // The notification's close intent comes back to onStartCommand with the close action.
        Intent cancelIntent = createCloseIntent(this);
        Notification notification = MediaUtils.buildNotification(this, cancelIntent, getString(R.string.app_name), getString(R.string.notification_floating_finish), true);
        startForeground(3501, notification);

        // The player is built 100 ms later through message 301, after the window has been
        // attached.
        handler.sendEmptyMessageDelayed(301, 100);
    }

    private void prepareMediaPlayer() {
        MediaUtils.log("[FloatingService][prepareMediaPlayer]");

        // A new player per call, with every listener attached before the data source so that
        // callbacks are not missed.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);

        // A data source failure is only logged. prepareAsync in onSurfaceReady then throws
        // IllegalStateException, which closes the window with the error toast.
        try {
            if (usbContents) {
                mediaPlayer.setDataSource(this, contentUri);
            } else {
                mediaPlayer.setDataSource(videoPath);
            }
        } catch (IllegalArgumentException iae) {
            MediaUtils.logError("[FloatingService] IllegalArgumentException = " + iae);
        } catch (SecurityException se) {
            MediaUtils.logError("[FloatingService] SecurityException = " + se);
        } catch (IllegalStateException sse) {
            MediaUtils.logError("[FloatingService] IllegalStateException = " + sse);
        } catch (IOException ioe) {
            MediaUtils.logError("[FloatingService] IOException = " + ioe);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // This view type reports its surface through surfaceListener, which is where the player is
        // actually prepared.
        videoView = new GLVideoView(this, surfaceListener, GLVideoView.RENDER_TYPE_SURFACE);
        videoView.setMirror(mirrorMode);
        videoView.setRotate(rotation);
        surfaceLayout.addView(videoView, params);

        if (progressTimer == null) {
            // The progress poller drives message 307 and the subtitle poller drives message 304.
            progressTimer = new PositionPollThread(handler, 1000, 307);
            progressTimer.start();
        }

        // The subtitle poller is created only if a loader exists at this point, so a loader set up
        // later would get no ticks.
        if (subtitleEnabled) {
            if (subtitleManager != null) {
                MediaUtils.log("[FLOATING][prepareMediaPlayer] SUBTITLEPATH = " + subtitlePath);
                if (subtitleTimer == null) {
                    subtitleTimer = new PositionPollThread(handler, 500, 304);
                    subtitleTimer.start();
                }
            }
        }
    }

    private void prepareFFMpegPlayer() {
        MediaUtils.log("[FloatingService][prepareFFMpegPlayer]");
        int result = -1;

        // If the native library is not loaded, result stays -1 and the error path below closes the
        // window.
        if (FFMpegPlayer.isLibraryLoaded()) {
            ffmpegPlayer = FFMpegPlayer.getInstance();
            ffmpegPlayer.setListener(ffmpegListener);
            ffmpegPlayer.init(GLVideoView.RENDER_TYPE_YUV, -1);

            if (usbContents) {
                AssetFileDescriptor afd = null;
                try {
                    afd = getContentResolver().openAssetFileDescriptor(contentUri, "r");
                    if (afd != null) {
                        if (afd.getDeclaredLength() < 0) {
                            // Unknown length: read up to the end of the file
                            result = ffmpegPlayer.setDataSource(afd.getFileDescriptor(), 0, 576460752303423487L);
                        } else {
                            result = ffmpegPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                        }
                    }
                } catch (SecurityException e) {
                } catch (IOException e) {
                } finally {
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                result = ffmpegPlayer.setDataSource(videoPath);
            }
        }

        if (result < 0) {
            MediaUtils.log("[ERROR HANDLE] setDataSource result = " + result);
            exitMode = 0;
            handler.sendEmptyMessage(302);
            return;
        }

        // Preparation here is synchronous and picks the audio stream passed in the intent.
        // Playback itself starts in onDecoded.
        int code = ffmpegPlayer.prepare(audioStreamIndex);
        if (code < 0) {
            MediaUtils.log("[ERROR HANDLE] prepare result = " + code);
            exitMode = 0;
            handler.sendEmptyMessage(302);
            return;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // No surface listener is needed: the player is given the view and draws decoded frames
        // into it.
        videoView = new GLVideoView(this, null, GLVideoView.RENDER_TYPE_YUV);
        videoView.setMirror(mirrorMode);
        videoView.setRotate(rotation);
        surfaceLayout.addView(videoView, params);
        ffmpegPlayer.setVideoView(videoView);

        if (progressTimer == null) {
            progressTimer = new PositionPollThread(handler, 1000, 307);
            progressTimer.start();
        }

        if (subtitleEnabled) {
            if (subtitleManager != null) {
                MediaUtils.log("[FLOATING][prepareFFMpegPlayer] SUBTITLEPATH = " + subtitlePath);
                if (subtitleTimer == null) {
                    subtitleTimer = new PositionPollThread(handler, 500, 304);
                    subtitleTimer.start();
                }
            }
        }
    }

    /**
     * Entry point for other components. The bundle must carry the KEYS_INTENT_* extras that
     * showFloating reads.
     */
    public static void startFloating(Context context, Bundle bundle) {
        Intent intent = new Intent(context, FloatingService.class);
        intent.setAction("com.module.videoplayer.action.floating.start");
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Used for every in-app close (message 302). Stopping the service leads to onDestroy and
     * finishPlayer.
     */
    public static void stopFloating(Context context) {
        Intent intent = new Intent(context, FloatingService.class);
        context.stopService(intent);
    }

    private void resumePlayer() {
        // A player paused before the drag stays paused, with its play icon and idle pollers.
        if (!wasPlaying) return;
        if (mediaPlayer != null) {
            if (duration > 0) {
                if (wasPlaying) {
                    mediaPlayer.start();
                }
            }
        } else if (ffmpegPlayer != null) {
            // Until the FFmpeg player reports ready, the start is retried every 100 ms through
            // message 300. The pollers and icon are resumed right away regardless.
            if (duration > 0) {
                if (wasPlaying) {
                    if (ffmpegPlayer.isReady()) {
                        ffmpegPlayer.start();
                    } else {
                        handler.sendEmptyMessageDelayed(300, 100);
                    }
                }
            }
        }

        if (progressTimer != null) {
            progressTimer.resumePosting();
        }

        if (subtitleTimer != null) {
            subtitleTimer.resumePosting();
        }

        playbackButton.setImageResource(R.drawable.ic_popup_pause);
    }

    /**
     * state is passed only to the FFmpeg pause. The focus listener, noisy receiver and drag start
     * all pass 0.
     */
    private void pausePlayer(final int state) {
        int pos = 0;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                wasPlaying = true;
                mediaPlayer.pause();
            } else {
                wasPlaying = false;
            }
            pos = mediaPlayer.getCurrentPosition();
        } else if (ffmpegPlayer != null) {
            if (ffmpegPlayer.isPlaying()) {
                wasPlaying = true;
                ffmpegPlayer.pause(state);
            } else {
                wasPlaying = false;
            }
            pos = ffmpegPlayer.getCurrentPosition();
        }

        if (progressTimer != null) {
            progressTimer.pausePosting();
        }

        if (subtitleTimer != null) {
            subtitleTimer.pausePosting();
        }

        // Position 0 is not saved, so a pause at the very start keeps any earlier stored position.
        if (pos > 0) {
            if (mediaFile != null) {
                MediaUtils.log("[FloatingService][pausePlayer] ADDMEDIAFILE played_position = " + pos);
                mediaFile.setPlayedPosition(pos);
                MediaDatabase db = MediaDatabase.getInstance();
                db.addMediaFile(mediaFile);
            }
        }
        // The icon shows play even if nothing was playing, so it matches the paused state.
        playbackButton.setImageResource(R.drawable.ic_popup_play);
    }

    /**
     * Used when an external subtitle file finishes loading. It builds one empty view per language
     * and styles them through message 305.
     */
    private void refreshSubtitleViews() {
        subtitleContainer.setVisibility(View.VISIBLE);
        subtitleContainer.removeAllViews();

        if (subtitleManager != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int trackCount = languages.size();
            int i;
            for (i = 0; i < trackCount; i++) {
                SubtitleTextView subtitleView = (SubtitleTextView) inflater.inflate(R.layout.view_subtitle, null);
                subtitleContainer.addView(subtitleView, i);
            }
            handler.sendEmptyMessage(305);
        }
    }

    /**
     * Used for embedded subtitle tracks right after the loader is set up. It does the same work as
     * refreshSubtitleViews.
     */
    private void createSubtitleViews() {
        subtitleContainer.setVisibility(View.VISIBLE);
        subtitleContainer.removeAllViews();

        if (subtitleManager != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int trackCount = languages.size();
            int i;
            for (i = 0; i < trackCount; i++) {
                SubtitleTextView subtitleView = (SubtitleTextView) inflater.inflate(R.layout.view_subtitle, null);
                subtitleContainer.addView(subtitleView, i);
            }
            handler.sendEmptyMessage(305);
        }
    }

    private void finishPlayer() {
        MediaUtils.log("[FloatingService][finishPlayer]");
        int pos = 0;
        MediaDatabase db = MediaDatabase.getInstance();
        if (mediaFile != null) {
            // After completion the position is not read, so 0 is stored and the next playback
            // starts from the beginning. Otherwise only a positive position is saved.
            if (completionState == -1) {
                if (mediaPlayer != null) {
                    pos = mediaPlayer.getCurrentPosition();
                } else if (ffmpegPlayer != null) {
                    pos = ffmpegPlayer.getCurrentPosition();
                }
            }

            if (pos > 0 || completionState == 0) {
                MediaUtils.log("[FloatingService][finishPlayer] ADDMEDIAFILE played_position = " + pos);
                mediaFile.setPlayedPosition(pos);
                db.addMediaFile(mediaFile);
            }
        }

        if (progressTimer != null) {
            progressTimer.requestStop();
            progressTimer = null;
        }

        if (subtitleTimer != null) {
            subtitleTimer.requestStop();
            subtitleTimer = null;
        }
        // A subtitle tick already queued would look for the lines cleared below.
        handler.removeMessages(304);

        if (mediaPlayer != null) {
            // The last position is kept for the full-player handoff below, before the player is
            // released.
            playedPosition = mediaPlayer.getCurrentPosition();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        } else if (ffmpegPlayer != null) {
            playedPosition = ffmpegPlayer.getCurrentPosition();
            ffmpegPlayer.release();
            ffmpegPlayer = null;
        }

        if (surfaceLayout != null) {
            surfaceLayout.removeAllViews();
        }

        if (subtitleContainer != null) {
            subtitleContainer.removeAllViews();
        }

        if (floatingView != null) {
            floatingView.dismiss();
        }

        // cancelAll removes every notification this app has posted, not only the floating one.
        notificationManager.cancelAll();
        stopForeground(true);

        if (exitMode == 0) {
            Toast.makeText(this, R.string.toast_popup_exception, Toast.LENGTH_SHORT).show();
        } else if (exitMode == 1) {
            boolean isStreaming = false;
            // A path starting with any scheme in StoragePaths.streamSchemes counts as streaming.
            // Streaming and USB videos have no folder to return to.
            for (String scheme : StoragePaths.streamSchemes) {
                if (videoPath.startsWith(scheme)) {
                    isStreaming = true;
                    break;
                }
            }

            if (!isStreaming && !usbContents) {
                Intent intent = new Intent(this, FolderActivity.class);
                intent.putExtra("KEYS_INTENT_FROM", 702);
                intent.putExtra("KEYS_INTENT_FOLDER_PATH", PathUtils.getParentPath(videoPath));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (exitMode == 2) {
            boolean isStreaming = false;
            for (String scheme : StoragePaths.streamSchemes) {
                if (videoPath.startsWith(scheme)) {
                    isStreaming = true;
                    break;
                }
            }

            // Streaming or USB content goes straight to the full player with the current settings.
            // Local files go through the folder list, which receives them in a nested bundle.
            if (isStreaming || usbContents) {
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("KEYS_INTENT_VIDEO_PATH", videoPath);
                intent.putExtra("KEYS_INTENT_FFMPEG_PLAYER", useFfmpeg);
                intent.putExtra("KEYS_INTENT_PLAYED_POSITION", playedPosition);
                intent.putExtra("KEYS_INTENT_IS_USB_CONTENTS", usbContents);
                intent.putExtra("KEYS_INTENT_URI_CONTENTS", contentUri);
                intent.putExtra("KEYS_INTENT_AUDIO_STREAM_INDEX", audioStreamIndex);
                intent.putExtra("KEYS_INTENT_MIRROR_MODE", mirrorMode);
                intent.putExtra("KEYS_INTENT_PLAYBACK_SPEED", playbackSpeed);
                intent.putExtra("KEYS_INTENT_SUBTITLE_PATH", subtitlePath);
                intent.putExtra("KEYS_INTENT_SUBTITLE_SYNC", subtitleSync);
                intent.putExtra("KEYS_INTENT_PARCELABLE", languages);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, FolderActivity.class);
                Bundle b = new Bundle();
                b.putString("KEYS_INTENT_VIDEO_PATH", videoPath);
                b.putInt("KEYS_INTENT_PLAYED_POSITION", playedPosition);
                b.putInt("KEYS_INTENT_AUDIO_STREAM_INDEX", audioStreamIndex);
                b.putFloat("KEYS_INTENT_PLAYBACK_SPEED", playbackSpeed);
                b.putString("KEYS_INTENT_SUBTITLE_PATH", subtitlePath);
                b.putFloat("KEYS_INTENT_SUBTITLE_SYNC", subtitleSync);
                b.putParcelableArrayList("KEYS_INTENT_PARCELABLE", languages);
                b.putBoolean("KEYS_INTENT_MIRROR_MODE", mirrorMode);
                b.putBoolean("KEYS_INTENT_FFMPEG_PLAYER", useFfmpeg);
                intent.putExtra("KEYS_INTENT_BUNDLE", b);
                intent.putExtra("KEYS_INTENT_FROM", 701);
                intent.putExtra("KEYS_INTENT_FOLDER_PATH", PathUtils.getParentPath(videoPath));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Targets this service with the close action handled in onStartCommand.
     */
    private static Intent createCloseIntent(Context context) {
        final Intent intent = new Intent(context, FloatingService.class);
        intent.setAction("com.module.videoplayer.action.floating.close");
        return intent;
    }

    /**
     * Holds the service weakly, so a message still queued after the service is gone is dropped
     * instead of keeping it alive.
     */
    public static class ServiceHandler extends Handler {
        private final WeakReference<FloatingService> service;

        public ServiceHandler(FloatingService service) {
            this.service = new WeakReference<FloatingService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            final FloatingService service = this.service.get();
            if (service != null) {
                service.dispatchMessage(msg);
            }
        }
    }
}
