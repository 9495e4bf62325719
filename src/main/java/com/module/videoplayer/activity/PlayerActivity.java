package com.module.videoplayer.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import app.adapter.DialogMenuAdapter;
import app.adapter.LanguageAdapter;
import app.adapter.OptionMenuAdapter;
import app.callback.PlayerListener;
import app.callback.SubtitleListener;
import app.callback.SurfaceListener;
import app.colorpicker.ColorPickerDialog;
import app.config.Preferences;
import app.config.StoragePaths;
import app.dialog.ListChoiceDialog;
import app.dialog.MessageDialog;
import app.gl.MediaDatabase;
import app.media.AdBanner;
import app.media.AppContextHolder;
import app.media.MediaUtils;
import app.media.PathUtils;
import app.media.SubtitleLoader;
import app.worker.PositionPollThread;

import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.google.android.gms.ads.AdSize;
import com.module.videoplayer.data.LanguageData;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.data.OptionMenuData;
import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.ffmpeg.ContentInfo;
import com.module.videoplayer.ffmpeg.FFMpegPlayer;
import com.module.videoplayer.ffmpeg.InnerSubtitle;
import com.module.videoplayer.service.FloatingService;
import com.module.videoplayer.view.GLVideoView;
import com.module.videoplayer.view.SubtitleTextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import kr.co.erin.videoplayer.R;

/**
 * Receives clicks from every button wired in initViews, audio focus changes, and the
 * SurfaceListener callback through which a surface-type GLVideoView hands its Surface to
 * MediaPlayer.
 */
public class PlayerActivity extends FragmentActivity implements View.OnClickListener, AudioManager.OnAudioFocusChangeListener, SurfaceListener{
    // 330: Mirror
    // 331: Subtitle
    // 332: Change subtitle styling
    // 333: Start floating player (asks for overlay permission first)
    // 334: Playback exception
    private static final int MESSAGE_OPTION_MENU_MIRROR = 330;
    private static final int MESSAGE_OPTION_MENU_SUBTITLE = 331;
    private static final int MESSAGE_CHANGE_SUBTITLE_STYLE = 332;
    private static final int MESSAGE_CHANGE_OVERLAY_PERMISSION = 333;
    private static final int MESSAGE_PLAYBACK_EXCEPTION = 334;

    // 300: Playback progress update interval
    // 301: Subtitle refresh interval
    // 310: Auto-hide player views
    // 311: Auto-hide lock screen view
    // 312: Auto-hide seek/duration info together
    // 313: Auto-hide seek info only
    // 314: Auto-hide volume
    // 315: Auto-hide brightness
    // 316: Auto-hide system UI
    private static final int MESSAGE_POSITION_INTERVAL_VALUE = 300;
    private static final int MESSAGE_SUBTITLE_INTERVAL_VALUE = 301;
    private static final int MESSAGE_CONTROLS_HIDE_CONTROLS = 310;
    private static final int MESSAGE_CONTROLS_HIDE_LOCKVIEW= 311;
    private static final int MESSAGE_CONTROLS_HIDE_SEEKDURATION = 312;
    private static final int MESSAGE_CONTROLS_HIDE_SEEK = 313;
    private static final int MESSAGE_CONTROLS_HIDE_VOLUME = 314;
    private static final int MESSAGE_CONTROLS_HIDE_BRIGHTNESS = 315;
    private static final int MESSAGE_CONTROLS_HIDE_SYSTEMUI = 316;

    // 320: Switch between the hardware and the FFmpeg player
    // 321: Reset play mode and prepare the player
    // 322: Gesture release
    // 323: Resume after seeking
    // 324: Player finish
    // 325: Hand playback over to the floating service
    // 327: Initialize ads
    private static final int MESSAGE_ACTION_CHANGE_PLAYER = 320;
    private static final int MESSAGE_ACTION_RESET_RATIO = 321;
    private static final int MESSAGE_ACTION_RELEASE_GESTURE = 322;
    private static final int MESSAGE_ACTION_RESUME_PLAY = 323;
    private static final int MESSAGE_ACTION_FINISH_PLAYER = 324;
    private static final int MESSAGE_ACTION_START_FLOATING = 325;
    private static final int MESSAGE_ACTION_INITIALIZE_AD = 327;

    /**
     * Delays in milliseconds: 4000 before overlays hide themselves, 1000 before switching players
     * after finishPlayer, 300 for the ratio reset, gesture release, ad setup and floating start,
     * and 100 for resuming after a seek and hiding seek, volume or brightness info.
     */
    private static final long DELAY_TIME_CONTROLS = 4000L;
    private static final long DELAY_TIME_ACTION = 1000L;
    private static final long DELAY_TIME_DEFAULT = 300L;
    private static final long DELAY_TIME_SHORT = 100L;

    // 1100: Plane
    // 1101: 360 sphere
    // 1102: Side-by-side super 3D
    // 1103: Top-bottom super 3D
    private static final int HOLOGRAM_MODE_PLANE = 1100;
    private static final int HOLOGRAM_MODE_FREE_VIEW_360 = 1101;
    private static final int HOLOGRAM_MODE_SUPER_LR = 1102;
    private static final int HOLOGRAM_MODE_SUPER_TB = 1103;

    // 1000: player options, 1001: subtitle options
    private static final int POPUP_MENU_TYPE_PLAYER = 1000;
    private static final int POPUP_MENU_TYPE_SUBTITLE = 1001;

    /**
     * Compared with Preferences.getAfterPlayback when a file ends: close the player, advance to
     * the next file of the folder list, or start the same file again.
     */
    private static final int AFTER_PLAYBACK_STOP = 0;
    private static final int AFTER_PLAYBACK_CONTINUOUS = 1;
    private static final int AFTER_PLAYBACK_REPEAT = 2;

    // Length passed for descriptors whose declared length is unknown
    private static final long MAX_FILE_LENGTH = 576460752303423487L;

    /**
     * Starting window brightness on the 0 to 1 scale outside dark mode; initViews raises it to the
     * system brightness when that is higher.
     */
    private static final float DEFAULT_BRIGHTNESS = 0.3f;

    /**
     * Request codes: 400 for the subtitle file chooser result, 401 for the overlay permission
     * settings screen, 6000 for the storage permission request.
     */
    private static final int REQUEST_CODE_FINISH_RESULT = 400;
    private static final int REQUEST_CODE_PERMISSION_DRAWOVERLAYS = 401;
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 6000;

    /**
     * Created anew by each prepare call with the render type of that player; finishPlayer takes it
     * off screen through surfaceLayout.removeAllViews.
     */
    private GLVideoView glView = null;
    /**
     * The code releases one player in finishPlayer before preparing the other, and each control
     * checks mediaPlayer first and falls back to ffmpegPlayer.
     */
    private MediaPlayer mediaPlayer = null;
    private FFMpegPlayer ffmpegPlayer = null;
    /**
     * Both pollers post to progressHandler: the position poller is created with 1000 and
     * MESSAGE_POSITION_INTERVAL_VALUE, the subtitle poller with 500 and
     * MESSAGE_SUBTITLE_INTERVAL_VALUE. pausePlayer and resumePlayer pause and resume their
     * posting, and finishPlayer stops both and sets them to null so the next prepare recreates
     * them.
     */
    private PositionPollThread positionTimer = null;
    private PositionPollThread subtitleTimer = null;
    private ActionHandler actionHandler = null;
    private ProgressHandler progressHandler = null;
    private ControlsHandler controlsHandler = null;
    private OptionHandler optionHandler = null;
    private AudioManager audioManager = null;
    private Display display = null;
    private DisplayMetrics displayMetrics = null;
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;
    /**
     * Holds cues from an external file or from embedded tracks; while it is null the subtitle
     * poller's messages change nothing on screen.
     */
    private SubtitleLoader subtitleLoader = null;
    /**
     * Reads embedded subtitle streams from the video and passes each cue back through
     * subtitleLoaderListener.onSubtitleAdded into subtitleLoader.
     */
    private InnerSubtitle innerSubtitle = null;
    private AdBanner adManager;

    private String videoPath = "";
    private String subtitlePath = "";
    private Uri videoUri;
    /**
     * Kept only while the storage permission is pending, so onRequestPermissionsResult can parse
     * the intent the activity was started with.
     */
    private Intent launchIntent;

    /**
     * Total length in milliseconds, -1 until a player reports it; resumePlayer leaves the player
     * alone until it is positive.
     */
    private int duration = -1;
    /**
     * Running estimate of the FFmpeg position used to detect the end of playback; 0 means the next
     * progress tick re-reads the real position.
     */
    private int ffmpegPosition = -1;
    /**
     * Counts progress messages of both kinds while FFmpeg plays; past 60 the estimate above is
     * zeroed so it re-syncs with the player.
     */
    private int tickCount = 0;

    /**
     * Platform bar sizes read in onCreate and used as paddings for controlsLayout; each stays 0
     * when the platform resource is absent.
     */
    private int statusBarHeight;
    private int navigationBarHeight;
    private int navigationBarWidth;
    /**
     * Shorter display side in pixels, refreshed by updateDisplayMetrics; a vertical swipe of this
     * length spans the whole volume or brightness range.
     */
    private int screenMinSize = 0;

    /**
     * Where the current single-finger gesture went down; onScroll measures its deltas from this
     * point and onDown uses the x value to pick volume or brightness.
     */
    private float touchStartX = 0;
    private float touchStartY = 0;
    /**
     * Window brightness at the start of a brightness swipe; the swipe adds its delta to this
     * value.
     */
    private float startBrightness = 0.01f;
    /**
     * Position in milliseconds a swipe seek currently points at; ACTION_UP seeks there once more
     * and resets it to 0.
     */
    private int seekTarget = 0;
    /**
     * Music stream volume at the start of a volume swipe, the base for touchControlVolume.
     */
    private int startVolume = 0;
    private int maxVolume = 0;
    /**
     * Music volume read in initViews and written back in onDestroy, so swipe changes do not
     * outlast the player.
     */
    private int originalVolume = 0;
    /**
     * Player position when a swipe seek or seek bar drag began; the shown forward or backward
     * amount is measured from it.
     */
    private int seekStartPosition = 0;
    /**
     * Last orientation requested by applyVideoOrientation, landscape for wide video and portrait
     * otherwise.
     */
    private int orientation;

    /**
     * Zoom of the GL view, kept between 0.5 and 3.0 by the pinch listener and reset to 1.0 on
     * every layout, ratio or mode change.
     */
    private float scaleFactor = 1.0f;
    /**
     * Seconds added to the position when looking up cues; 1.5 looks up the cue for position + 1500
     * ms. The sync wheel changes it in 0.1 steps.
     */
    private float subtitleSyncSeconds = 0.0f;
    /**
     * Last angle reported by the sync wheel; comparing the next angle with it gives the direction
     * of turn.
     */
    private double wheelAngle = 0.0;
    /**
     * Playback rate kept between 0.5 and 2.0 by the speed buttons; also the step the FFmpeg end
     * estimate advances per position tick.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Degrees passed to GLVideoView.setRotate, derived from the stream's rotate tag in
     * applyVideoOrientation.
     */
    private float rotation = 0.0f;

    /**
     * Stream index of the selected audio track; -1 lets loadMediaInfo take the first audio index
     * of the file.
     */
    private int audioIndex = -1;
    /**
     * Position in milliseconds to resume at: from the intent, or captured by finishPlayer from the
     * released player; set to 0 when another file of the list starts.
     */
    private int playedPosition = -1;
    /**
     * Text shown by the prepared callbacks when the audio codecs are flagged or the file has no
     * audio stream.
     */
    private String toastMessage = "";

    /**
     * Embedded subtitle stream indexes whose codec name matched a known subtitle extension;
     * subtitleTrackLanguages holds their labels at the same positions.
     */
    private ArrayList<Integer> subtitleTrackIndexes = null;
    private String[] subtitleTrackLanguages = null;

    /**
     * One entry per SubtitleTextView in subtitleLayout, in the same order; an entry with
     * getEnabled() == 1 shows its view's text and 0 hides that view.
     */
    private ArrayList<LanguageData> languageList = null;
    /**
     * The MediaDatabase record for videoPath when the folder list contains it; null for files
     * outside the list, which then rely on contentInfo.
     */
    private MediaFileData currentMedia = null;
    /**
     * Codec data probed directly from the file when currentMedia is null or has no stored video
     * codec.
     */
    private ContentInfo contentInfo = null;
    /**
     * Files of the video's folder sorted by name, loaded in parseIntent; null when the path is not
     * an existing file.
     */
    private ArrayList<MediaFileData> mediaList = null;

    private ImageView decoderButton;
    private ImageView audioButton;
    private ImageView orientationButton;
    private ImageView playButton;
    private ImageView forwardButton;
    private ImageView backwardButton;
    private ImageView sphereButton;
    private ImageView ratioButton;
    private PopupWindow popupWindow;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar positionSeekBar;
    private TextView seekPositionView;
    private TextView seekRangeView;
    private ImageView volumeIcon;
    private TextView volumeText;
    private ImageView brightnessIcon;
    private TextView brightnessText;
    private TextView speedView;

    /**
     * Index of the current file in mediaList, -1 until loadMediaInfo finds videoPath there; next
     * and previous step it.
     */
    private int mediaIndex = -1;
    /**
     * Current display size in pixels from updateDisplayMetrics; the ratio code returns early while
     * either is 0.
     */
    private int displayWidth = 0;
    private int displayHeight = 0;
    /**
     * Frame size of the video; the FFmpeg prepared callback swaps width and height for a 90 or 270
     * rotate tag.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Size handed to GLVideoView.setVideoSize by the aspect ratio modes, and passed on to the
     * floating player.
     */
    private int glWidth;
    private int glHeight;
    /**
     * One of the HOLOGRAM_MODE values, cycled by the sphere button and reset to the plane mode
     * when another file starts.
     */
    private int playMode = HOLOGRAM_MODE_PLANE;
    /**
     * Last forward or backward text of a swipe seek; emptied when the gesture ends so the next
     * seek starts from a fresh text.
     */
    private String seekText = "";

    /**
     * True while a horizontal swipe seek runs; auto-hide messages skip their work and ACTION_UP
     * commits the seek.
     */
    private boolean isSeeking = false;
    /**
     * True between the start and end of a seek bar drag, with the same effect on hiding and
     * subtitle updates as isSeeking.
     */
    private boolean isTrackingSeekBar = false;
    /**
     * Once a vertical gesture starts, these stay true until ACTION_UP, so later moves keep
     * changing the same value whatever their angle.
     */
    private boolean isVolumeGesture = false;
    private boolean isBrightnessGesture = false;
    /**
     * Which player the next prepare builds; loadMediaInfo sets it from the codec flags and
     * MESSAGE_ACTION_CHANGE_PLAYER flips it.
     */
    private boolean useFFMpegPlayer = true;
    /**
     * Set from the intent; initViews then prepares FFmpeg whatever loadMediaInfo chose.
     */
    private boolean forceFFMpeg = false;
    /**
     * True when any audio codec is eac3, dca, dts or truehd; unless a custom codec file exists,
     * player failures then end playback rather than switching decoders.
     */
    private boolean hasNonFreeAudio = false;
    /**
     * True when an audio codec reads unknown or none; player failures then end playback and the
     * audio track button is hidden.
     */
    private boolean hasUnknownAudio = false;
    /**
     * True when the media has no audio codec list; a toast reports it once the player is prepared.
     */
    private boolean hasNoAudioStream = false;
    /**
     * Set by pausePlayer to whether the player was playing at that moment; resumePlayer, onResume
     * and onStart only restart playback when it is true.
     */
    private boolean resumeOnFocus = false;
    /**
     * While true, touches only show the unlock overlay; no control, seek or zoom gesture is
     * applied.
     */
    private boolean screenLocked = false;
    /**
     * Cleared for 300 ms after any multi-touch event so the end of a pinch is not read as a
     * single-finger scroll.
     */
    private boolean gestureEnabled = true;
    private boolean subtitleEnabled = true;
    private boolean mirrorMode = false;
    /**
     * Makes the prepared callbacks restore a position even when the resume preference is off; they
     * clear it once used.
     */
    private boolean restorePosition = false;
    /**
     * True when the custom codec path from Preferences points to an existing file.
     */
    private boolean useCustomCodec = false;
    /**
     * Becomes false when the media has no audio stream; it takes part in the decoder choice and in
     * showing the decoder button.
     */
    private boolean hwAudioSupported = true;
    private boolean hwVideoSupported = true;
    /**
     * True when the intent already supplied languageList; the next populate call clears it and
     * keeps that list instead of rebuilding it.
     */
    private boolean languageListReady = false;
    /**
     * Set by the play button; onResume and onStart then leave the keep-screen-on flag off.
     */
    private boolean isPaused = false;
    /**
     * Media is read through a file descriptor opened from videoUri instead of from videoPath.
     */
    private boolean isUsbContent = false;
    /**
     * Defaults to true, so launches carrying a data URI hide next and previous and close the
     * player when the file ends.
     */
    private boolean isFromExternal = true;

    /**
     * Set by the prepared callbacks and cleared by finishPlayer; next and previous ignore taps
     * while it is false.
     */
    private volatile boolean isPrepared = false;

    private RelativeLayout controlsLayout = null;
    private RelativeLayout surfaceLayout = null;
    private RelativeLayout topButtonsLayout = null;
    private RelativeLayout topBelowButtonsLayout = null;
    private RelativeLayout middleButtonsLayout = null;
    private RelativeLayout bottomButtonsLayout = null;
    private RelativeLayout durationLayout = null;
    private LinearLayout subtitleLayout = null;
    private LinearLayout speedLayout = null;
    private RelativeLayout seekInfoLayout = null;
    private RelativeLayout volumeInfoLayout = null;
    private RelativeLayout brightnessInfoLayout = null;
    private RelativeLayout screenLockLayout = null;

    /**
     * Pauses playback when the system broadcasts that audio is becoming noisy, such as headphones
     * being unplugged; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if(intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                pausePlayer(0);
        }
    };

    /**
     * Single-finger gestures: a tap toggles the controls, a steep vertical drag changes volume or
     * brightness, and a flatter drag seeks. onTouchEvent feeds it only while one pointer is down
     * and gestures are enabled.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener(){
        @Override
        public boolean onDown(MotionEvent event) {
            // In 360 mode onTouchEvent sends drags to glView.handleTouchEvent, so these gestures
            // stay out of the way.
            if(playMode == HOLOGRAM_MODE_FREE_VIEW_360)
                return false;

            // While locked, a touch only brings back the unlock overlay and restarts its 4 second
            // hide timer.
            if(screenLocked) {
                screenLockLayout.setVisibility(View.VISIBLE);
                screenLockLayout.bringToFront();
                controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_LOCKVIEW);
                controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_LOCKVIEW, DELAY_TIME_CONTROLS);
                return false;
            }

            // Records the start point and the value the following scroll will change, chosen by
            // which of the volume and brightness preferences are on.
            touchStartX = event.getX();
            touchStartY = event.getY();
            if(Preferences.isVolumeControl(PlayerActivity.this) && Preferences.isBrightnessControl(PlayerActivity.this) == false) {
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            } else if (Preferences.isVolumeControl(PlayerActivity.this) == false && Preferences.isBrightnessControl(PlayerActivity.this)) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                startBrightness = attributes.screenBrightness;
            } else if(Preferences.isVolumeControl(PlayerActivity.this) && Preferences.isBrightnessControl(PlayerActivity.this)) {
                // With both enabled the screen is split: a touch right of the middle controls
                // volume, left of it brightness; on a 2400 pixel wide display x = 1500 picks
                // volume.
                if(touchStartX > (displayWidth / 2)) {
                    startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                } else {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    startBrightness = attributes.screenBrightness;
                }
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // When locked, a tap shows the unlock overlay only if it is hidden, leaving a visible
            // one and its timer alone.
            if(screenLocked) {
                if(screenLockLayout.getVisibility() == View.GONE || screenLockLayout.getVisibility() == View.INVISIBLE) {
                    screenLockLayout.setVisibility(View.VISIBLE);
                    screenLockLayout.bringToFront();

                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_LOCKVIEW);
                    controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_LOCKVIEW, DELAY_TIME_CONTROLS);
                }
            } else {
                // The controls count as hidden only when all five groups are gone or invisible;
                // any visible group makes the tap hide them all.
                if (((topButtonsLayout.getVisibility() == View.GONE || topButtonsLayout.getVisibility() == View.INVISIBLE) &&
                        (topBelowButtonsLayout.getVisibility() == View.GONE || topBelowButtonsLayout.getVisibility() == View.INVISIBLE) &&
                        (middleButtonsLayout.getVisibility() == View.GONE || middleButtonsLayout.getVisibility() == View.INVISIBLE) &&
                        (bottomButtonsLayout.getVisibility() == View.GONE || bottomButtonsLayout.getVisibility() == View.INVISIBLE) &&
                        (durationLayout.getVisibility() == View.GONE || durationLayout.getVisibility() == View.INVISIBLE))) {
                    topButtonsLayout.setVisibility(View.VISIBLE);
                    topBelowButtonsLayout.setVisibility(View.VISIBLE);
                    middleButtonsLayout.setVisibility(View.VISIBLE);
                    bottomButtonsLayout.setVisibility(View.VISIBLE);
                    if (adManager != null) adManager.show();
                    durationLayout.setVisibility(View.VISIBLE);

                    topButtonsLayout.bringToFront();
                    topBelowButtonsLayout.bringToFront();
                    middleButtonsLayout.bringToFront();
                    bottomButtonsLayout.bringToFront();
                    durationLayout.bringToFront();

                    // Showing the controls schedules their hide after 4 seconds; hideSystemUi sets
                    // the layout flags without the hide flags, so the system bars become visible
                    // with them.
                    controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
                    hideSystemUi();
                } else {
                    // Hiding also removes the seek info, cancels the pending hide, and
                    // showSystemUi puts the window back into immersive fullscreen.
                    topButtonsLayout.setVisibility(View.GONE);
                    topBelowButtonsLayout.setVisibility(View.GONE);
                    middleButtonsLayout.setVisibility(View.GONE);
                    bottomButtonsLayout.setVisibility(View.GONE);
                    if (adManager != null) adManager.hide();
                    durationLayout.setVisibility(View.GONE);
                    seekInfoLayout.setVisibility(View.GONE);

                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
                    showSystemUi();
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) {
            if(playMode == HOLOGRAM_MODE_FREE_VIEW_360)
                return false;

            if(screenLocked)
                return false;

            // Deltas are measured from the touch-down point, not from the previous move, so each
            // step sets an absolute offset.
            if(event2.getAction() == MotionEvent.ACTION_MOVE) {
                float deltaX = event2.getX() - touchStartX;
                float deltaY = event2.getY() - touchStartY;
                // Read as (steep and not seeking) or a vertical gesture already running. With dx =
                // 10 and dy = 30 the ratio is 3 > 1.8, so it is vertical; a running seek keeps
                // flat drags seeking and a running volume or brightness gesture keeps every move
                // vertical.
                if (Math.abs(deltaY / deltaX) > 1.8f && isSeeking == false || isVolumeGesture || isBrightnessGesture) {
                    if(Preferences.isVolumeControl(PlayerActivity.this) && Preferences.isBrightnessControl(PlayerActivity.this) == false) {
                        touchControlVolume(deltaY);
                    } else if (Preferences.isVolumeControl(PlayerActivity.this) == false && Preferences.isBrightnessControl(PlayerActivity.this)) {
                        touchControlBrightness(deltaY);
                    } else if(Preferences.isVolumeControl(PlayerActivity.this) && Preferences.isBrightnessControl(PlayerActivity.this)) {
                        if (touchStartX > (displayWidth / 2)) {
                            touchControlVolume(deltaY);
                        } else {
                            touchControlBrightness(deltaY);
                        }
                    }
                } else {
                    if(Preferences.isSeekingControl(PlayerActivity.this)) {
                        // Only the first seek move stores the start position and pauses the
                        // player; later moves reuse seekStartPosition and just move the target.
                        if (isSeeking == false) {
                            if (mediaPlayer != null)
                                seekStartPosition = mediaPlayer.getCurrentPosition();
                            else if (ffmpegPlayer != null)
                                seekStartPosition = ffmpegPlayer.getCurrentPosition();
                            pausePlayer(0);
                        }
                        // Runs only when the seeking preference is on; otherwise a flat drag does
                        // nothing.
                        touchSeek(deltaX);
                    }
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        @Override
        public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Pinch zoom for the GL view; while locked it only shows the unlock overlay.
     */
    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener(){
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(screenLocked) {
                screenLockLayout.setVisibility(View.VISIBLE);
                screenLockLayout.bringToFront();
                controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_LOCKVIEW);
                controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_LOCKVIEW, DELAY_TIME_CONTROLS);
                return true;
            } else {
                float moveFactor = detector.getScaleFactor();
                scaleFactor *= moveFactor;
                // The scale factor multiplies, then clamps to 0.5–3.0; 2.5 times a pinch of 1.5
                // gives 3.75, stored as 3.0.
                scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 3.0f));
                glView.setScaleFactor(scaleFactor);
                return true;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener(){
        // Position of the last seek sent while dragging; it persists across drags and starts at 0.
        int lastSeekPosition = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                currentTimeView.setText(MediaUtils.formatDuration(progress));
                totalTimeView.setText(MediaUtils.formatDuration(duration));

                String currentPosition = MediaUtils.formatDuration(progress);
                String seekStatus;
                // Distance shown in whole minutes and seconds; from 90000 to 15000 ms gives 75
                // seconds, shown as 1 minute 15 seconds backward.
                int minutes = Math.abs((seekStartPosition - progress) / 1000) / 60;
                int seconds = Math.abs((seekStartPosition - progress) / 1000) % 60;

                if (seekStartPosition > progress) {
                    seekStatus = String.format(getResources().getString(R.string.format_seek_backward), minutes, seconds);
                } else {
                    seekStatus = String.format(getResources().getString(R.string.format_seek_forward), minutes, seconds);
                }
                showSeekInfo(currentPosition, seekStatus);

                // Seeks only after the thumb moves more than one second from the last seek, so a
                // slow drag does not issue a seek per progress step.
                if(Math.abs(progress - lastSeekPosition) > 1000) {
                    lastSeekPosition = progress;
                    if(mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    } else if(ffmpegPlayer != null) {
                        ffmpegPlayer.seekTo(progress, false);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Marks the drag so auto-hide and subtitle messages skip their work until the thumb is
            // released.
            isTrackingSeekBar = true;
            if(mediaPlayer != null)
                seekStartPosition = mediaPlayer.getCurrentPosition();
            else if(ffmpegPlayer != null)
                seekStartPosition = ffmpegPlayer.getCurrentPosition();
            // Pausing here sets resumeOnFocus, which the delayed resume after the drag depends on.
            pausePlayer(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Playback resumes 100 ms later through MESSAGE_ACTION_RESUME_PLAY, which waits until
            // FFmpeg reports ready.
            if(isTrackingSeekBar) {
                isTrackingSeekBar = false;
                seekText = "";
                actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_RESUME_PLAY, DELAY_TIME_SHORT);
                // With the controls up, the hide timers restart and only the seek info goes away;
                // otherwise the seek info and the time row are hidden together.
                if (topButtonsLayout.getVisibility() == View.VISIBLE) {
                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
                    controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
                    controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SYSTEMUI, DELAY_TIME_CONTROLS);
                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SEEK);
                    controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SEEK, DELAY_TIME_SHORT);
                } else {
                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SEEKDURATION);
                    controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SEEKDURATION, DELAY_TIME_SHORT);
                }
            }
        }
    };

    /**
     * Receives subtitle loading results and embedded cues from SubtitleLoader and InnerSubtitle.
     */
    private SubtitleListener subtitleLoaderListener = new SubtitleListener(){
        @Override
        public void onLoadFinished(int ret) {
            // A failed load or parse drops the loader, which stops subtitle display; only a good
            // parse builds one view per language.
            if(ret >= 0) {
                if(subtitleLoader.parse() < 0) {
                    subtitleLoader = null;
                } else {
                    populateSubtitleList();
                }
            } else {
                subtitleLoader = null;
            }
        }

        @Override
        public void onSubtitleAdded(int trackIndex, SubtitleItemData subtitle) {
            // Embedded cues arrive one by one and are stored in the loader's track for that stream
            // index.
            if(subtitleLoader != null) subtitleLoader.addSubtitle(trackIndex, subtitle);
        }

        @Override
        public void onSubtitleCleared() {
            // Releases the embedded subtitle reader when it reports its cues are cleared.
            if(innerSubtitle != null) {
                innerSubtitle.release();
                innerSubtitle = null;
            }
        }
    };

    /**
     * MediaPlayer has finished preparing after onSurfaceReady called prepareAsync; a valid stream
     * starts here, an invalid one falls back to the FFmpeg player.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener(){
        @Override
        public void onPrepared(MediaPlayer mp) {
            duration = mp.getDuration();
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // A stream counts as valid only with a non-negative duration and a non-zero frame
            // size; otherwise control goes to the fallback below.
            if (duration >= 0 && videoWidth != 0 && videoHeight != 0) {
                isPrepared = true;
                applyVideoOrientation();
                positionSeekBar.setMax(duration);
                currentTimeView.setText(MediaUtils.formatDuration(0));
                totalTimeView.setText(MediaUtils.formatDuration(duration));
                // A position from the intent or from a released player comes first and is used
                // only between 1 second and the duration; the saved database position is used only
                // when no such position exists and resuming is on or forced.
                if (playedPosition > 0) {
                    if (playedPosition > 1000 && playedPosition < duration) {
                        mp.seekTo(playedPosition);
                    }
                } else if(Preferences.isPlayResume(PlayerActivity.this) || restorePosition) {
                    restorePosition = false;
                    if (currentMedia != null) {
                        int savedPosition = currentMedia.getPlayedPosition();
                        if (savedPosition > 1000 && savedPosition < duration) {
                            mp.seekTo(savedPosition);
                        }
                    }
                }
                // Tells the user about the audio problem found by loadMediaInfo once the video is
                // known to play.
                if((hasNonFreeAudio && hwAudioSupported == false) || hasUnknownAudio || hasNoAudioStream) Toast.makeText(PlayerActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                // Playback starts only when music focus is granted; otherwise the player stays
                // prepared but silent with the play icon unchanged.
                if (audioManager.requestAudioFocus(PlayerActivity.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mp.start();
                    playButton.setImageResource(R.drawable.btn_pause_selector);
                }
            } else {
                // A prepared stream without a size: the decoder button is hidden, and either
                // playback ends with a toast or, after 1 second, the FFmpeg player takes over.
                decoderButton.setVisibility(View.GONE);
                if((hasNonFreeAudio && useCustomCodec == false) || hasUnknownAudio) {
                    Toast.makeText(PlayerActivity.this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
                    finishPlayer(-1, true);
                } else {
                    finishPlayer(-1, false);
                    actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_CHANGE_PLAYER, DELAY_TIME_ACTION);
                }
            }
        }
    };

    /**
     * Decides what follows the end of a MediaPlayer file from the after-playback preference.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener(){
        @Override
        public void onCompletion(MediaPlayer mp) {
            int afterPlayback = Preferences.getAfterPlayback(PlayerActivity.this);
            // External launches and folders with no list always close the player, whatever the
            // preference says.
            if(afterPlayback == AFTER_PLAYBACK_STOP || mediaList == null || isFromExternal) {
                finishPlayer(0, true);
            } else {
                if(afterPlayback == AFTER_PLAYBACK_CONTINUOUS) {
                    int listSize = mediaList.size();
                    // Advances to the next file of the list; past its end the player closes.
                    mediaIndex++;
                    if (mediaIndex < 0 || listSize <= mediaIndex)
                        finishPlayer(0, true);
                    else {
                        // Rebuilds the path from folder and display name, then tears down the
                        // current player and subtitles before loading the next file's info.
                        videoPath = mediaList.get(mediaIndex).getFolderPath() + "/" + mediaList.get(mediaIndex).getDisplayName();
                        MediaDatabase.getInstance().addRecentPlayed(videoPath);
                        finishPlayer(0, false);
                        playedPosition = 0;
                        audioIndex = -1;
                        if(popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
                        if(subtitleLoader != null) {
                            if(subtitleLayout != null) {
                                subtitleLayout.setVisibility(View.GONE);
                                subtitleLayout.removeAllViews();
                            }
                            subtitleLoader = null;
                        }
                        if(innerSubtitle != null) {
                            innerSubtitle.stop();
                            innerSubtitle.release();
                            innerSubtitle = null;
                        }
                        // loadMediaInfo must run before the delayed RESET_RATIO prepare so the
                        // decoder choice and audio index belong to the new file; a failure has
                        // already posted the playback exception message.
                        if(loadMediaInfo() < 0) return;
                        loadSubtitle();
                        actionHandler.removeMessages(MESSAGE_ACTION_RESET_RATIO);
                        actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_RESET_RATIO, DELAY_TIME_DEFAULT);
                    }
                } else if(afterPlayback == AFTER_PLAYBACK_REPEAT) {
                    // Repeat restarts the same MediaPlayer from 0 without recreating it.
                    mp.seekTo(0);
                    mp.start();
                }
            }
        }
    };

    /**
     * Handles MediaPlayer failures by falling back to the FFmpeg player where the audio codecs
     * allow it.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener(){
        @Override
        public boolean onError(MediaPlayer mp, int whatError, int extra) {
            MediaUtils.logError("[mp][onError] whatError = " + whatError + ", extra = " + extra);
            // Only these codes trigger the fallback; other errors return false and are left to
            // MediaPlayer's own handling.
            switch(whatError){
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                case -38:
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    decoderButton.setVisibility(View.GONE);
                    if((hasNonFreeAudio && useCustomCodec == false) || hasUnknownAudio) {
                        Toast.makeText(PlayerActivity.this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
                        finishPlayer(-1, true);
                    } else {
                        finishPlayer(-1, false);
                        actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_CHANGE_PLAYER, DELAY_TIME_ACTION);
                    }
                    // Returning true reports the error as handled, so MediaPlayer does not go on
                    // to call the completion listener.
                    return true;
            }
            return false;
        }
    };

    /**
     * Applies frame size changes from MediaPlayer, and treats a zero size as a decoding failure.
     */
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener(){
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if(width == 0 || height == 0) {
                decoderButton.setVisibility(View.GONE);
                // A zero size switches to FFmpeg after 1 second only when the audio codecs allow
                // it; otherwise nothing further happens here.
                if((hasNonFreeAudio == false || useCustomCodec) && hasUnknownAudio == false) {
                    finishPlayer(-1, false);
                    actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_CHANGE_PLAYER, DELAY_TIME_ACTION);
                }
            } else {
                videoWidth = width;
                videoHeight = height;
                // With a known display only the ratio math reruns; before that
                // applyVideoOrientation also sets orientation and the full layout.
                if ((displayWidth > 0) && (displayHeight > 0)) {
                    applyAspectRatio(Preferences.getScaleIndex(PlayerActivity.this));
                } else {
                    applyVideoOrientation();
                }
            }
        }
    };

    /**
     * Moves the seek bar and time text to where MediaPlayer actually landed after a seek.
     */
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener(){
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            int currentPosition = mp.getCurrentPosition();
            positionSeekBar.setProgress(currentPosition);
            currentTimeView.setText(MediaUtils.formatDuration(currentPosition));
            totalTimeView.setText(MediaUtils.formatDuration(duration));
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener(){
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // The max is divided by 100 before multiplying; for a max of 90000 ms and 50 percent
            // this gives 900 * 50 = 45000.
            int bufferingValue = (positionSeekBar.getMax() / 100) * percent;
            positionSeekBar.setSecondaryProgress(bufferingValue);
        }
    };

    /**
     * Callbacks from the FFmpeg player, which prepares synchronously in prepareFFMpegPlayer and
     * reports readiness through these methods.
     */
    private PlayerListener ffmpegListener = new PlayerListener(){
        @Override
        public void onSeekComplete(FFMpegPlayer player) {
            MediaUtils.log("[fp][onSeekComplete]");
            // A finished seek zeroes the end estimate so the next progress tick starts it again
            // from the real position.
            ffmpegPosition = 0;
        }

        @Override
        public void onPrepared(FFMpegPlayer player) {
            // A missing rotate tag counts as 0; for 90 or 270 the reported width and height are
            // swapped, and any other tag keeps the previous size.
            String rotate = player.getRotate();
            if(rotate == null) rotate = "0";
            if(rotate.equalsIgnoreCase("0") || rotate.equalsIgnoreCase("180")) {
                videoWidth = player.getVideoWidth();
                videoHeight = player.getVideoHeight();
            } else if (rotate.equalsIgnoreCase("90") || rotate.equalsIgnoreCase("270")) {
                videoWidth = player.getVideoHeight();
                videoHeight = player.getVideoWidth();
            }

            // Sets up the seek bar and text, then marks the player prepared before
            // applyVideoOrientation builds the layout.
            duration = player.getDuration();
            ffmpegPosition = 0;
            positionSeekBar.setMax(duration);
            currentTimeView.setText(MediaUtils.formatDuration(0));
            totalTimeView.setText(MediaUtils.formatDuration(duration));

            isPrepared = true;
            applyVideoOrientation();
            // Unlike the MediaPlayer path, any restore here needs the resume preference or
            // restorePosition; the intent or released-player position still takes precedence over
            // the saved one.
            if(Preferences.isPlayResume(PlayerActivity.this) || restorePosition) {
                restorePosition = false;
                if(playedPosition > 0) {
                    if(playedPosition > 1000 && playedPosition < duration) {
                        MediaUtils.log("[fp][onPrepared] m_played_position = " + playedPosition);
                        player.seekTo(playedPosition, false);
                    }
                } else if(currentMedia != null){
                    int savedPosition = currentMedia.getPlayedPosition();
                    if(savedPosition > 1000 && savedPosition < duration) {
                        MediaUtils.log("[fp][onPrepared] savedPosition = " + savedPosition);
                        player.seekTo(savedPosition, false);
                    }
                }
            }
            // Only the no-audio case is reported here; the codec toasts are shown on the
            // MediaPlayer path alone.
            if(hasNoAudioStream) Toast.makeText(PlayerActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPaused(FFMpegPlayer player) {
            // Remembers the audio stream the FFmpeg player was on when it paused.
            audioIndex = player.getAudioStreamIndex();
        }

        @Override
        public void onDecoded(FFMpegPlayer player) {
            MediaUtils.log("[fp][onDecoded]");
            // FFmpeg starts only after its first decode and only when music focus is granted.
            if(audioManager.requestAudioFocus(PlayerActivity.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                player.start();
                playButton.setImageResource(R.drawable.btn_pause_selector);
            }
        }

        @Override
        public void onCompleted(FFMpegPlayer player) {

        }
    };

    /**
     * Handles the subtitle file chooser result and the return from the overlay permission settings
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A non-empty path different from the current one loads that file; an empty result drops a
        // chosen subtitle and falls back to a file next to the video or to embedded tracks.
        if(requestCode == REQUEST_CODE_FINISH_RESULT){
            if(resultCode == RESULT_OK) {
                String selectedPath = data.getStringExtra("KEY_INTENT_FILE_VALUE");
                MediaUtils.log("[onActivityResult] SUBTITLE = " + selectedPath);
                if(selectedPath != null && selectedPath.length() > 0) {
                    if(selectedPath.equals(subtitlePath) == false) {
                        subtitlePath = selectedPath;
                        if(subtitlePath != null && subtitlePath.length() > 0) {
                            if(subtitleLoader == null) subtitleLoader = new SubtitleLoader(this, subtitleLoaderListener);
                            subtitleLoader.loadFile(subtitlePath);
                            // The subtitle poller is started here because the player may have been
                            // prepared while no loader existed, in which case it was never
                            // created.
                            if(subtitleEnabled && subtitleLoader != null && subtitleTimer == null) {
                                subtitleTimer = new PositionPollThread(progressHandler, 500, MESSAGE_SUBTITLE_INTERVAL_VALUE);
                                subtitleTimer.start();
                            }
                            // Stores the choice so loadSubtitle picks the same file next time this
                            // video opens.
                            if(currentMedia != null) {
                                currentMedia.setSubtitlePath(subtitlePath);
                                MediaDatabase.getInstance().addMediaFile(currentMedia);
                            }
                        }
                    }
                } else if(subtitlePath != null && subtitlePath.length() != 0) {
                    // Looks for a subtitle named like the video with each known extension in turn,
                    // taking the first one that exists.
                    String beforePath = subtitlePath;
                    subtitlePath = "";
                    boolean exist = false;
                    int length = StoragePaths.subtitleExtensions.length;
                    for(int i = 0; i < length; i++) {
                        File file = new File(PathUtils.removeExtension(videoPath) + "." + StoragePaths.subtitleExtensions[i]);
                        if(file.exists()) {
                            subtitlePath = file.getAbsolutePath();
                            break;
                        }
                    }
                    // If the fallback finds the same file that was already shown, nothing changes.
                    if(beforePath.equals(subtitlePath)) return;

                    if(subtitlePath.length() > 0) {
                        if(subtitleLoader == null) subtitleLoader = new SubtitleLoader(this, subtitleLoaderListener);
                        subtitleLoader.loadFile(subtitlePath);
                    } else if(subtitleTrackIndexes != null && subtitleTrackIndexes.size() > 0) {
                        // Embedded tracks are used only when the inner subtitle preference is on;
                        // otherwise the poller stops and the subtitle views are hidden.
                        if(Preferences.isSubtitleInnerEnable(this)) {
                            if(subtitleLoader == null) subtitleLoader = new SubtitleLoader(this, subtitleLoaderListener);
                            subtitleLoader.initTracks(subtitleTrackIndexes);
                            subtitleLoader.setSelectedTracks(subtitleTrackIndexes);
                            populateSubtitleTracks();
                            innerSubtitle = InnerSubtitle.getInstance(this);
                            if (innerSubtitle.init() >= 0) {
                                innerSubtitle.setListener(subtitleLoaderListener);
                                exist = false;
                                if (isUsbContent) {
                                    AssetFileDescriptor afd = null;
                                    try {
                                        afd = getContentResolver().openAssetFileDescriptor(videoUri, "r");
                                        if (afd != null) {
                                            // A negative declared length means the descriptor's
                                            // length is unknown, so reading starts at offset 0
                                            // with the large constant length.
                                            if (afd.getDeclaredLength() < 0) {
                                                exist = innerSubtitle.setDataSource(afd.getFileDescriptor(), 0L, MAX_FILE_LENGTH) >= 0;
                                            } else {
                                                exist = innerSubtitle.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength()) >= 0;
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
                                    exist = innerSubtitle.setDataSource(videoPath) >= 0;
                                }
                                // The reader starts only when its data source was accepted; a
                                // failed descriptor open or a negative result leaves it idle.
                                if (exist) innerSubtitle.start();
                            }
                        } else {
                            // Removes queued subtitle ticks before stopping the poller so none run
                            // after the poller is gone.
                            if (subtitleTimer != null) {
                                if (progressHandler != null) progressHandler.removeMessages(MESSAGE_SUBTITLE_INTERVAL_VALUE);
                                subtitleTimer.requestStop();
                                subtitleTimer = null;
                            }
                            if(subtitleLayout != null) subtitleLayout.setVisibility(View.GONE);
                        }
                    } else {
                        if (subtitleTimer != null) {
                            if (progressHandler != null) progressHandler.removeMessages(MESSAGE_SUBTITLE_INTERVAL_VALUE);
                            subtitleTimer.requestStop();
                            subtitleTimer = null;
                        }
                        if(subtitleLayout != null) subtitleLayout.setVisibility(View.GONE);
                    }

                    // Records the fallback result, possibly empty, as the video's subtitle path.
                    if(currentMedia != null) {
                        currentMedia.setSubtitlePath(subtitlePath);
                        MediaDatabase.getInstance().addMediaFile(currentMedia);
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_PERMISSION_DRAWOVERLAYS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission granted in settings starts the floating handover through the same message
            // the menu uses; a refusal only shows a toast.
            if(Settings.canDrawOverlays(this)) optionHandler.sendEmptyMessage(MESSAGE_CHANGE_OVERLAY_PERMISSION);
            else Toast.makeText(this, R.string.snackbar_permission_deny_draw_overlays, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any transient or permanent focus loss pauses playback; other focus changes are ignored,
        // and focus regain does not resume here.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                pausePlayer(0);
                break;
        }
    }

    @Override
    public void onBackPressed(){
        // Back first closes an open menu, and while locked only shows the unlock overlay;
        // otherwise it saves the position and closes the player.
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            if(screenLocked) {
                screenLockLayout.setVisibility(View.VISIBLE);
                screenLockLayout.bringToFront();

                controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_LOCKVIEW);
                controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_LOCKVIEW, DELAY_TIME_CONTROLS);
            } else {
                finishPlayer(0, true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Play/pause toggles whichever player exists, keeping the pollers, keep-screen-on flag and
        // audio focus in step with the player state.
        if(view.getId() == R.id.player_iv_button_play){
            if(mediaPlayer != null) {
                if(mediaPlayer.isPlaying()) {
                    // Pausing gives up music focus, so onAudioFocusChange does not run a second
                    // pause later.
                    if(audioManager != null) audioManager.abandonAudioFocus(this);
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.btn_play_selector);
                    if(positionTimer != null) positionTimer.pausePosting();
                    if(subtitleTimer != null) subtitleTimer.pausePosting();
                    isPaused = true;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // A paused position is saved at once so it survives even if the activity is
                    // later killed.
                    int played_position = mediaPlayer.getCurrentPosition();
                    if(played_position > 0 && currentMedia != null) {
                        MediaUtils.log("[PlayerActivity][onClick] played_position = " + played_position);
                        currentMedia.setPlayedPosition(played_position);
                        MediaDatabase.getInstance().addMediaFile(currentMedia);
                    }
                } else {
                    // Resuming waits for music focus; without it the player stays paused.
                    if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        mediaPlayer.start();
                        playButton.setImageResource(R.drawable.btn_pause_selector);
                        if(positionTimer != null) positionTimer.resumePosting();
                        if(subtitleTimer != null) subtitleTimer.resumePosting();
                        isPaused = false;
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            } else if(ffmpegPlayer != null){
                if(ffmpegPlayer.isPlaying()) {
                    if(audioManager != null) audioManager.abandonAudioFocus(this);
                    // The FFmpeg pause here passes 3, the same value onStop uses.
                    ffmpegPlayer.pause(3);
                    playButton.setImageResource(R.drawable.btn_play_selector);
                    if(positionTimer != null) positionTimer.pausePosting();
                    if(subtitleTimer != null) subtitleTimer.pausePosting();
                    isPaused = true;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    int played_position = ffmpegPlayer.getCurrentPosition();
                    if(played_position > 0 && currentMedia != null) {
                        MediaUtils.log("[PlayerActivity][onClick] played_position = " + played_position);
                        currentMedia.setPlayedPosition(played_position);
                        MediaDatabase.getInstance().addMediaFile(currentMedia);
                    }
                } else {
                    if(audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        ffmpegPlayer.start();
                        playButton.setImageResource(R.drawable.btn_pause_selector);
                        if(positionTimer != null) positionTimer.resumePosting();
                        if(subtitleTimer != null) subtitleTimer.resumePosting();
                        isPaused = false;
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
            // Any play/pause tap restarts the 4 second timers for hiding the controls and the
            // system bars.
            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SYSTEMUI, DELAY_TIME_CONTROLS);
        } else if(view.getId() == R.id.player_iv_button_forward) {
            // Next steps through the sorted folder list; taps are ignored before the current file
            // is prepared.
            if (mediaList != null && isPrepared) {
                int listSize = mediaList.size();
                mediaIndex++;
                // At the end of the list the index is put back and the tap does nothing.
                if (mediaIndex < 0 || listSize <= mediaIndex) {
                    mediaIndex--;
                } else {
                    // Same switch sequence as at the end of a file: save and release, clear
                    // subtitles, load the new media info, then prepare after 300 ms.
                    videoPath = mediaList.get(mediaIndex).getFolderPath() + "/" + mediaList.get(mediaIndex).getDisplayName();
                    MediaDatabase.getInstance().addRecentPlayed(videoPath);
                    finishPlayer(0, false);
                    playedPosition = 0;
                    audioIndex = -1;
                    if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
                    if (subtitleLoader != null) {
                        if (subtitleLayout != null) {
                            subtitleLayout.setVisibility(View.GONE);
                            subtitleLayout.removeAllViews();
                        }
                        subtitleLoader = null;
                    }
                    if (innerSubtitle != null) {
                        innerSubtitle.stop();
                        innerSubtitle.release();
                        innerSubtitle = null;
                    }
                    if(loadMediaInfo() < 0) return;
                    loadSubtitle();
                    actionHandler.removeMessages(MESSAGE_ACTION_RESET_RATIO);
                    actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_RESET_RATIO, DELAY_TIME_DEFAULT);
                }
            }
        } else if(view.getId() == R.id.player_iv_button_backward) {
            // Previous restarts the current file when more than 3 seconds have played; otherwise
            // it moves to the previous file of the list.
            if (mediaList != null && isPrepared) {
                int currentPosition = 0;
                if (mediaPlayer != null) {
                    currentPosition = mediaPlayer.getCurrentPosition();
                } else if (ffmpegPlayer != null) {
                    currentPosition = ffmpegPlayer.getCurrentPosition();
                }

                if (currentPosition > 3000) {
                    if (mediaPlayer != null) mediaPlayer.seekTo(0);
                    else if (ffmpegPlayer != null) ffmpegPlayer.seekTo(0, true);
                } else {
                    int listSize = mediaList.size();
                    mediaIndex--;
                    // At the start of the list the index is put back and the tap does nothing.
                    if (mediaIndex < 0 || listSize <= mediaIndex) {
                        mediaIndex++;
                    } else {
                        videoPath = mediaList.get(mediaIndex).getFolderPath() + "/" + mediaList.get(mediaIndex).getDisplayName();
                        MediaDatabase.getInstance().addRecentPlayed(videoPath);
                        finishPlayer(0, false);
                        playedPosition = 0;
                        audioIndex = -1;
                        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
                        if (subtitleLoader != null) {
                            if (subtitleLayout != null) {
                                subtitleLayout.setVisibility(View.GONE);
                                subtitleLayout.removeAllViews();
                            }
                            subtitleLoader = null;
                        }
                        if (innerSubtitle != null) {
                            innerSubtitle.stop();
                            innerSubtitle.release();
                            innerSubtitle = null;
                        }
                        if(loadMediaInfo() < 0) return;
                        loadSubtitle();
                        actionHandler.removeMessages(MESSAGE_ACTION_RESET_RATIO);
                        actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_RESET_RATIO, DELAY_TIME_DEFAULT);
                    }
                }
            }
        } else if(view.getId() == R.id.player_iv_button_sphere) {
            MediaUtils.log("[PLAYMODE] " + playMode);
            // Cycles plane, 360 sphere, side-by-side and top-bottom modes, with a toast naming the
            // new mode; the ratio button is hidden only in 360 mode.
            if(playMode == HOLOGRAM_MODE_PLANE) {
                playMode = HOLOGRAM_MODE_FREE_VIEW_360;
                Toast.makeText(PlayerActivity.this, R.string.toast_mode_360, Toast.LENGTH_SHORT).show();
                ratioButton.setVisibility(View.INVISIBLE);
                sphereButton.setImageResource(R.drawable.ic_3d_lr);
            } else if(playMode == HOLOGRAM_MODE_FREE_VIEW_360) {
                playMode = HOLOGRAM_MODE_SUPER_LR;
                Toast.makeText(PlayerActivity.this, R.string.toast_mode_lr, Toast.LENGTH_SHORT).show();
                ratioButton.setVisibility(View.VISIBLE);
                sphereButton.setImageResource(R.drawable.ic_3d_tb);
            } else if(playMode == HOLOGRAM_MODE_SUPER_LR) {
                playMode = HOLOGRAM_MODE_SUPER_TB;
                Toast.makeText(PlayerActivity.this, R.string.toast_mode_tb, Toast.LENGTH_SHORT).show();
                ratioButton.setVisibility(View.VISIBLE);
                sphereButton.setImageResource(R.drawable.ic_flat);
            } else if(playMode == HOLOGRAM_MODE_SUPER_TB) {
                playMode = HOLOGRAM_MODE_PLANE;
                Toast.makeText(PlayerActivity.this, R.string.toast_mode_plane, Toast.LENGTH_SHORT).show();
                ratioButton.setVisibility(View.VISIBLE);
                sphereButton.setImageResource(R.drawable.ic_360);
            }

            // Each mode change resets the zoom to 1.0 before handing the mode to the GL view.
            scaleFactor = 1.0f;
            glView.setGLPlayMode(playMode);
            glView.setScaleFactor(scaleFactor);
            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SYSTEMUI, DELAY_TIME_CONTROLS);
        } else if(view.getId() == R.id.player_iv_button_ratio) {
            // Cycles the stored scale index 0, 1, 2, 3, back to 0; a stored value outside that
            // range is written back unchanged.
            int index = Preferences.getScaleIndex(PlayerActivity.this);
            if(index == 0) index = 1;
            else if(index == 1) index = 2;
            else if(index == 2) index = 3;
            else if(index == 3) index = 0;
            Preferences.setScaleIndex(PlayerActivity.this, index);
            applyAspectRatio(index);
            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SYSTEMUI, DELAY_TIME_CONTROLS);
        } else if (view.getId() == R.id.player_iv_button_lock_screen_on) {
            // Locking hides every control group and the ad and returns to immersive fullscreen,
            // leaving only the unlock overlay, which hides after 4 seconds.
            screenLocked = true;
            screenLockLayout.setVisibility(View.VISIBLE);
            topButtonsLayout.setVisibility(View.GONE);
            topBelowButtonsLayout.setVisibility(View.GONE);
            middleButtonsLayout.setVisibility(View.GONE);
            bottomButtonsLayout.setVisibility(View.GONE);
            if(adManager != null) adManager.hide();
            durationLayout.setVisibility(View.GONE);
            showSystemUi();

            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_LOCKVIEW);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_LOCKVIEW, DELAY_TIME_CONTROLS);
        } else if (view.getId() == R.id.player_iv_button_lock_screen_off) {
            // Unlocking brings all control groups back to the front, shows the system bars, and
            // restarts both hide timers.
            screenLocked = false;
            screenLockLayout.setVisibility(View.GONE);

            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_LOCKVIEW);
            topButtonsLayout.setVisibility(View.VISIBLE);
            topBelowButtonsLayout.setVisibility(View.VISIBLE);
            middleButtonsLayout.setVisibility(View.VISIBLE);
            bottomButtonsLayout.setVisibility(View.VISIBLE);
            if (adManager != null) adManager.show();
            durationLayout.setVisibility(View.VISIBLE);

            topButtonsLayout.bringToFront();
            topBelowButtonsLayout.bringToFront();
            middleButtonsLayout.bringToFront();
            bottomButtonsLayout.bringToFront();
            durationLayout.bringToFront();
            hideSystemUi();

            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SYSTEMUI, DELAY_TIME_CONTROLS);
        } else if (view.getId() == R.id.player_iv_button_orientation) {
            // Toggles between sensor landscape and sensor portrait; any other requested
            // orientation changes to landscape.
            if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else if(view.getId() == R.id.player_iv_button_finish) {
            finishPlayer(0, true);
        } else if(view.getId() == R.id.player_iv_button_audio_change) {
            showAudioTrackDialog();
        } else if(view.getId() == R.id.player_iv_button_decoder_change) {
            // Pauses before asking, so the decoder dialog's cancel path can resume through
            // resumeOnFocus.
            pausePlayer(0);
            showDecoderDialog();
        } else if(view.getId() == R.id.player_iv_button_option) {
            View parent = createOptionPopup(POPUP_MENU_TYPE_PLAYER);
            // The popup is rebuilt on every tap and anchored near the top right corner.
            popupWindow.showAtLocation(parent, Gravity.TOP|Gravity.RIGHT, -16, 64);
        } else if(view.getId() == R.id.player_iv_button_speed_up) {
            // Raises speed by 0.1 up to 2.0; 1.0 becomes 1.1 and is shown as "1.1x". The value is
            // saved with the media record before the player gets it.
            playbackSpeed += 0.1f;
            if(playbackSpeed > 2.0f) playbackSpeed = 2.0f;
            speedView.setText(String.format("%.1fx", playbackSpeed));

            if(currentMedia != null) {
                MediaDatabase db = MediaDatabase.getInstance();
                currentMedia.setPlaybackSpeed(playbackSpeed);
                db.addMediaFile(currentMedia);
            }

            if(mediaPlayer != null) {
                // PlaybackParams needs API 23; on older releases the speed is only stored and
                // shown.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        PlaybackParams playbackParams = new PlaybackParams();
                        playbackParams.setSpeed(playbackSpeed);
                        mediaPlayer.setPlaybackParams(playbackParams);
                    } catch(Exception e) {
                        // If MediaPlayer rejects the speed, files with flagged audio only lose the
                        // speed controls, while others switch to the FFmpeg player after 1 second.
                        if((hasNonFreeAudio && useCustomCodec == false) || hasUnknownAudio) {
                            Toast.makeText(PlayerActivity.this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
                            speedLayout.setVisibility(View.GONE);
                        } else {
                            finishPlayer(0, false);
                            actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_CHANGE_PLAYER, DELAY_TIME_ACTION);
                        }
                    }
                }
            } else if(ffmpegPlayer != null){
                // FFmpeg takes the speed directly without a version check.
                ffmpegPlayer.setPlaybackSpeed(playbackSpeed);
            }

            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SYSTEMUI, DELAY_TIME_CONTROLS);
        } else if(view.getId() == R.id.player_iv_button_speed_down) {
            // Lowers speed by 0.1 down to 0.5; 0.6 becomes 0.5, and a further tap stays at 0.5.
            playbackSpeed -= 0.1f;
            if(playbackSpeed < 0.5) playbackSpeed = 0.5f;
            speedView.setText(String.format("%.1fx", playbackSpeed));

            if(currentMedia != null) {
                MediaDatabase db = MediaDatabase.getInstance();
                currentMedia.setPlaybackSpeed(playbackSpeed);
                db.addMediaFile(currentMedia);
            }

            if(mediaPlayer != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        PlaybackParams playbackParams = new PlaybackParams();
                        playbackParams.setSpeed(playbackSpeed);
                        mediaPlayer.setPlaybackParams(playbackParams);
                    } catch(Exception e) {
                        if((hasNonFreeAudio && useCustomCodec == false) || hasUnknownAudio) {
                            Toast.makeText(PlayerActivity.this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
                            speedLayout.setVisibility(View.GONE);
                        } else {
                            finishPlayer(0, false);
                            actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_CHANGE_PLAYER, DELAY_TIME_ACTION);
                        }
                    }
                }
            } else if(ffmpegPlayer != null){
                ffmpegPlayer.setPlaybackSpeed(playbackSpeed);
            }

            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
            controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
            controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SYSTEMUI, DELAY_TIME_CONTROLS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ads are set up again after 300 ms only when the timestamp from Preferences.getThumb is
        // not today; onResume and initViews use the same test.
        if(DateUtils.isToday(Preferences.getThumb(this)) == false) {
            if(actionHandler != null) {
                actionHandler.removeMessages(MESSAGE_ACTION_INITIALIZE_AD);
                actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_INITIALIZE_AD, DELAY_TIME_DEFAULT);
            }
        }
        // Before the storage permission is granted there are no views to lay out.
        if(displayMetrics != null) updateVideoLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads platform bar sizes and registers the noisy receiver first, then parses the intent
        // and builds the player only when storage permission is held; otherwise the player waits
        // for the permission result.
        setContentView(R.layout.activity_player);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Resources resources = getResources();
        int resourceId;
        // getIdentifier returns 0 for an unknown platform resource, so each size stays at its
        // default on devices without it.
        resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0) statusBarHeight = resources.getDimensionPixelSize(resourceId);

        boolean config_show_navigation = true;
        resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if(resourceId > 0) config_show_navigation = resources.getBoolean(resourceId);

        // The navigation bar width starts equal to its height, is replaced by navigation_bar_width
        // when present, and is capped by the landscape height when that is smaller.
        navigationBarHeight = 0;
        navigationBarWidth = 0;
        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if(resourceId > 0 && config_show_navigation) {
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
            navigationBarWidth = navigationBarHeight;
        }

        resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        if(resourceId > 0 && config_show_navigation) navigationBarWidth = resources.getDimensionPixelSize(resourceId);

        resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        if(resourceId > 0) {
            int navigation_bar_height_landscape = resources.getDimensionPixelSize(resourceId);
            if(navigationBarWidth > navigation_bar_height_landscape) navigationBarWidth = navigation_bar_height_landscape;
        }

        // Keeps the window returning to immersive mode: whenever the bars become visible, a hide
        // is scheduled 4 seconds later.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
            @Override
            public void onSystemUiVisibilityChange(int i) {
                // With both hide navigation and fullscreen set, the bars are already hidden and
                // any pending hide is dropped.
                if((i & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && ((i & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)) {
                    if(controlsHandler != null) controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
                } else {
                    if(controlsHandler != null) {
                        controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
                        controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SYSTEMUI, DELAY_TIME_CONTROLS);
                    }
                }
            }
        });

        // The receiver is registered before permission is known, so onDestroy can unregister it on
        // every path.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);

        // Both read and write storage permissions are required; the launch intent is stored until
        // the dialog's request is answered.
        if(hasStoragePermission()) {
            parseIntent(this.getIntent());
            initViews();
        } else {
            this.launchIntent = this.getIntent();
            showStoragePermissionDialog();
        }
    }

    @Override
    protected void onDestroy(){
        // Restores the original music volume, drops audio focus, stops embedded subtitles, then
        // releases the player without closing the activity a second time.
        if(adManager != null) adManager.destroy();

        MediaUtils.log("[PlayerActivity][onDestroy]");
        if(popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
        if(audioManager != null) {
            try {
                // Restoring the volume can throw SecurityException on some devices; the exception
                // is only logged.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            }catch (SecurityException e){
                MediaUtils.log("[PlayerActivity][onDestroy] SecurityException " + e);
            }
            audioManager.abandonAudioFocus(this);
        }
        if(innerSubtitle != null) {
            innerSubtitle.stop();
            innerSubtitle.release();
            innerSubtitle = null;
        }
        // The player and its pollers end with the activity, however it is destroyed.
        finishPlayer(0, false);
        // Unregistering last matches the unconditional registration in onCreate.
        unregisterReceiver(noisyReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
        MediaUtils.log("[PlayerActivity][onPause]");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // With permission granted the stored intent is parsed and the player built exactly as
        // onCreate would have; a refusal closes the activity.
        if(requestCode == REQUEST_CODE_PERMISSION_STORAGE) {
            if(hasStoragePermission()) {
                parseIntent(this.launchIntent);
                initViews();
            } else {
                Toast.makeText(this, R.string.toast_must_accept_required, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Outside multi-window mode playback comes back here; in multi-window mode onStart does it
        // instead.
        boolean isMultiWindow = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isMultiWindow = isInMultiWindowMode();
        }

        // Ads are removed when the stored timestamp is today and resumed otherwise, but not in
        // multi-window mode.
        if(DateUtils.isToday(Preferences.getThumb(this))) {
            if(adManager != null) {
                adManager.hide();
                adManager.destroy();
            }
        } else {
            if(isMultiWindow == false) {
                if(adManager != null) {
                    adManager.resume();
                }
            }
        }

        // Keeps the screen on unless the user paused, and restarts playback only if pausePlayer
        // found it playing and focus is granted again.
        if(isMultiWindow == false) {
            if(isPaused == false) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if(resumeOnFocus) {
                if(audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    resumePlayer(0);
            }
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // In multi-window mode the activity can be visible without being resumed, so the ad,
        // screen flag and playback are restored here.
        boolean isMultiWindow = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isMultiWindow = isInMultiWindowMode();
        }
        if(isMultiWindow) {
            if(adManager != null) {
                adManager.resume();
            }
            if(isPaused == false) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if(resumeOnFocus) {
                if(audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    resumePlayer(0);
            }
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        if(adManager != null) adManager.pause();
        // Zeroes the FFmpeg end estimate so it re-syncs with the real position after the pause.
        ffmpegPosition = 0;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(audioManager != null) {
            MediaUtils.log("[PlayerActivity][onStop] abandonAudioFocus");
            audioManager.abandonAudioFocus(this);
        }
        // pausePlayer records whether playback was running so onResume or onStart can restart it.
        pausePlayer(3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // In 360 mode a second finger goes straight to pinch zoom, and single-finger moves rotate
        // the view through handleTouchEvent before the common handling below.
        if(playMode == HOLOGRAM_MODE_FREE_VIEW_360) {
            if(event.getPointerCount() > 1) {
                return scaleDetector != null ? scaleDetector.onTouchEvent(event) : false;
            }

            if(screenLocked) {
                screenLockLayout.setVisibility(View.VISIBLE);
                screenLockLayout.bringToFront();
                controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_LOCKVIEW);
                controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_LOCKVIEW, DELAY_TIME_CONTROLS);
                return true;
            }

            glView.handleTouchEvent(event);
        }

        // Finger up ends a running gesture: a seek is committed and playback resumed 100 ms later,
        // and volume or brightness info hides 100 ms later.
        if(event.getAction() == MotionEvent.ACTION_UP){
            if(isSeeking) {
                if (mediaPlayer != null) {
                    // The final seek repeats the last target; the FFmpeg call passes true here
                    // while the moves during the drag pass false.
                    mediaPlayer.seekTo(seekTarget);
                } else if (ffmpegPlayer != null) {
                    ffmpegPlayer.seekTo(seekTarget, true);
                }
                seekTarget = 0;
                isSeeking = false;
                seekText = "";
                // resumePlayer(1) waits for FFmpeg to report ready, posting itself again every 100
                // ms until it does.
                actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_RESUME_PLAY, DELAY_TIME_SHORT);
                if (topButtonsLayout.getVisibility() == View.VISIBLE) {
                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
                    controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
                    controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SYSTEMUI, DELAY_TIME_CONTROLS);
                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SEEK);
                    controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SEEK, DELAY_TIME_SHORT);
                } else {
                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SEEKDURATION);
                    controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SEEKDURATION, DELAY_TIME_SHORT);
                }
            } else if(isVolumeGesture) {
                isVolumeGesture = false;
                controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_VOLUME);
                controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_VOLUME, DELAY_TIME_SHORT);
            } else if(isBrightnessGesture) {
                isBrightnessGesture = false;
                controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_BRIGHTNESS);
                controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_BRIGHTNESS, DELAY_TIME_SHORT);
            }
        }

        // Any multi-touch event disables single-finger gestures and re-enables them 300 ms after
        // the last such event, so a pinch does not turn into a scroll.
        if(event.getPointerCount() > 1) {
            gestureEnabled = false;
            actionHandler.removeMessages(MESSAGE_ACTION_RELEASE_GESTURE);
            actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_RELEASE_GESTURE, DELAY_TIME_DEFAULT);
            return scaleDetector != null ? scaleDetector.onTouchEvent(event) : false;
        } else {
            // A single-finger event during that 300 ms is consumed without reaching the gesture
            // detector.
            if(gestureEnabled == false) return true;
            return gestureDetector != null ? gestureDetector.onTouchEvent(event) : false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void initViews() {
        // Binds views and buttons, creates the four handlers, reads display, volume and brightness
        // state, loads media info and subtitles, prepares a player, and installs the window inset
        // handling. It runs once, after storage permission is confirmed.
        surfaceLayout = findViewById(R.id.player_rl_surface);
        controlsLayout = findViewById(R.id.player_rl_controls);
        topButtonsLayout = findViewById(R.id.player_rl_top_buttons);
        topBelowButtonsLayout = findViewById(R.id.player_rl_topbelow_buttons);
        middleButtonsLayout = findViewById(R.id.player_rl_middle_buttons);
        bottomButtonsLayout = findViewById(R.id.player_rl_bottom_buttons);
        durationLayout = findViewById(R.id.player_rl_duration);
        subtitleLayout = findViewById(R.id.player_ll_subtitle);
        currentTimeView = findViewById(R.id.player_tv_current);
        totalTimeView = findViewById(R.id.player_tv_total);
        positionSeekBar = findViewById(R.id.player_sb_position);
        positionSeekBar.setOnSeekBarChangeListener(seekBarListener);
        seekInfoLayout = findViewById(R.id.player_rl_info_seek);
        seekPositionView = findViewById(R.id.player_tv_seek_position);
        seekRangeView = findViewById(R.id.player_tv_seek_range);
        volumeInfoLayout = findViewById(R.id.player_rl_info_volume);
        volumeIcon = findViewById(R.id.player_iv_volume);
        volumeText = findViewById(R.id.player_tv_volume);
        brightnessInfoLayout = findViewById(R.id.player_rl_info_brightness);
        brightnessIcon = findViewById(R.id.player_iv_brightness);
        brightnessText = findViewById(R.id.player_tv_brightness);

        speedLayout = findViewById(R.id.player_ll_playback_speed);
        speedView = findViewById(R.id.player_tv_playback_speed);
        findViewById(R.id.player_iv_button_speed_up).setOnClickListener(this);
        findViewById(R.id.player_iv_button_speed_down).setOnClickListener(this);
        // Speed controls are shown only on API 23 and later, where MediaPlayer accepts
        // PlaybackParams.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) speedLayout.setVisibility(View.VISIBLE);
        else speedLayout.setVisibility(View.GONE);

        titleView = findViewById(R.id.player_tv_title);
        findViewById(R.id.player_iv_button_finish).setOnClickListener(this);
        audioButton = findViewById(R.id.player_iv_button_audio_change);
        audioButton.setOnClickListener(this);
        decoderButton = findViewById(R.id.player_iv_button_decoder_change);
        decoderButton.setOnClickListener(this);
        findViewById(R.id.player_iv_button_option).setOnClickListener(this);

        screenLockLayout = findViewById(R.id.player_rl_screen_lock);
        findViewById(R.id.player_iv_button_lock_screen_on).setOnClickListener(this);
        findViewById(R.id.player_iv_button_lock_screen_off).setOnClickListener(this);

        orientationButton = findViewById(R.id.player_iv_button_orientation);
        orientationButton.setOnClickListener(this);

        playButton = findViewById(R.id.player_iv_button_play);
        playButton.setOnClickListener(this);
        forwardButton = findViewById(R.id.player_iv_button_forward);
        forwardButton.setOnClickListener(this);
        backwardButton = findViewById(R.id.player_iv_button_backward);
        backwardButton.setOnClickListener(this);
        sphereButton = findViewById(R.id.player_iv_button_sphere);
        sphereButton.setOnClickListener(this);
        ratioButton = findViewById(R.id.player_iv_button_ratio);
        ratioButton.setOnClickListener(this);

        // The handlers are created before loadMediaInfo, which may post MESSAGE_PLAYBACK_EXCEPTION
        // through optionHandler.
        actionHandler = new ActionHandler(this);
        progressHandler = new ProgressHandler(this);
        controlsHandler = new ControlsHandler(this);
        optionHandler = new OptionHandler(this);

        if(DateUtils.isToday(Preferences.getThumb(this)) == false) {
            if (actionHandler != null) {
                actionHandler.removeMessages(MESSAGE_ACTION_INITIALIZE_AD);
                actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_INITIALIZE_AD, DELAY_TIME_DEFAULT);
            }
        }

        // Launches not marked as coming from the app's own list hide next and previous.
        if(isFromExternal) {
            forwardButton.setVisibility(View.INVISIBLE);
            backwardButton.setVisibility(View.INVISIBLE);
        }

        display = getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        // Fills displayMetrics and the display size before any layout math runs.
        updateDisplayMetrics();
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The window brightness starts from the larger of the default and the system setting; a
        // system value of 128 gives 128 / 255 ≈ 0.50, above 0.3, so 0.50 is used.
        if(MediaUtils.isDarkMode(this)) startBrightness = 0.0f;
        else startBrightness = DEFAULT_BRIGHTNESS;
        try {
            int current = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            startBrightness = Math.max(current / 255.0f, startBrightness);
        } catch (Settings.SettingNotFoundException se) {
            MediaUtils.logError("[initContentView] SettingNotFoundException " + se);
        }

        // Setting the window brightness explicitly gives brightness swipes a known start value in
        // screenBrightness.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.screenBrightness = startBrightness;
        getWindow().setAttributes(attributes);

        gestureDetector = new GestureDetector(this, gestureListener);
        scaleDetector = new ScaleGestureDetector(this, scaleListener);

        // A custom codec counts only if the configured path exists on disk.
        String custom_codec = Preferences.getCustomCodec(this);
        if(custom_codec != null && custom_codec.length() > 0) {
            File file = new File(custom_codec);
            if(file.exists()) useCustomCodec = true;
        }
        // A negative result means the file cannot be played; the exception message has already
        // been posted, so no player is prepared.
        if(loadMediaInfo() < 0) return;
        subtitleEnabled = Preferences.isSubtitleEnable(this);
        loadSubtitle();

        // FFmpeg is used when loadMediaInfo chose it or the intent forced it; forcing also sets
        // useFFMpegPlayer so later switches start from FFmpeg.
        if (useFFMpegPlayer || forceFFMpeg) {
            useFFMpegPlayer = true;
            prepareFFMpegPlayer(audioIndex);
        } else {
            prepareMediaPlayer();
        }

        // From API 28 the window may extend into the short-edge display cutout, so the controls
        // are padded by the cutout's safe insets below.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Pads controlsLayout so the buttons stay clear of the status bar, navigation bar and
            // display cutout for the current rotation.
            ViewCompat.setOnApplyWindowInsetsListener(surfaceLayout,
                    new OnApplyWindowInsetsListener(){
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                            MediaUtils.log("[onApplyWindowInsets] ORDER");
                            boolean isMultiWindow = false;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                isMultiWindow = isInMultiWindowMode();
                            }
                            // In multi-window mode only the status bar height is reserved at the
                            // top.
                            if(isMultiWindow) {
                                controlsLayout.setPadding(0, statusBarHeight, 0, 0);
                            } else {
                                DisplayCutoutCompat cutout = insets.getDisplayCutout();
                                if(cutout != null) {
                                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    int screen_width = metrics.widthPixels;
                                    int screen_height = metrics.heightPixels;
                                    MediaUtils.log("[onApplyWindowInsets] ORDER ROTATION = "
                                            + rotation + ", WIDTH = " + screen_width + ", HEIGHT = " + screen_height);

                                    // True when the device's natural orientation is portrait:
                                    // rotation 0 or 180 with a tall screen, or 90 or 270 with a
                                    // wide one. At 90 the navigation bar width goes on the right,
                                    // at 270 on the left, and otherwise the bar height goes at the
                                    // bottom.
                                    if(((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && screen_height > screen_width) ||
                                            ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && screen_width > screen_height)) {
                                        if (rotation == Surface.ROTATION_90) {
                                            if(controlsLayout != null) {
                                                controlsLayout.setPadding(cutout.getSafeInsetLeft(),
                                                        cutout.getSafeInsetTop() + statusBarHeight,
                                                        cutout.getSafeInsetRight() + navigationBarWidth,
                                                        cutout.getSafeInsetBottom());
                                            }
                                        } else if (rotation == Surface.ROTATION_270) {
                                            if(controlsLayout != null) {
                                                MediaUtils.log("[onApplyWindowInsets] ORDER LEFT = " + cutout.getSafeInsetLeft() +
                                                              ", RIGHT = " + cutout.getSafeInsetRight() + ", TOP = " + cutout.getSafeInsetTop());
                                                controlsLayout.setPadding(cutout.getSafeInsetLeft() + navigationBarWidth,
                                                        cutout.getSafeInsetTop() + statusBarHeight,
                                                        cutout.getSafeInsetRight(),
                                                        cutout.getSafeInsetBottom());
                                            }
                                        } else {
                                            if(controlsLayout != null) {
                                                controlsLayout.setPadding(0, statusBarHeight, 0, navigationBarHeight);
                                            }
                                        }
                                    } else {
                                        // For devices whose natural orientation is landscape the
                                        // sides swap: rotation 90 or 270 reserves the bar at the
                                        // bottom, 180 on the left, 0 on the right.
                                        if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                            if(controlsLayout != null)
                                                controlsLayout.setPadding(0, statusBarHeight, 0, navigationBarHeight);
                                        } else if(rotation == Surface.ROTATION_180) {
                                            if(controlsLayout != null) {
                                                controlsLayout.setPadding(cutout.getSafeInsetLeft() + navigationBarWidth,
                                                        cutout.getSafeInsetTop() + statusBarHeight,
                                                        cutout.getSafeInsetRight(), 0);
                                            }
                                        } else {
                                            if(controlsLayout != null) {
                                                controlsLayout.setPadding(cutout.getSafeInsetLeft(),
                                                        cutout.getSafeInsetTop() + statusBarHeight,
                                                        cutout.getSafeInsetRight() + navigationBarWidth,
                                                        0);
                                            }
                                        }
                                    }
                                } else {
                                    // Without a cutout the same rotation cases apply with plain
                                    // bar sizes.
                                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    int screen_width = metrics.widthPixels;
                                    int screen_height = metrics.heightPixels;

                                    if( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && screen_height > screen_width) ||
                                            ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && screen_width > screen_height)) {
                                        if (rotation == Surface.ROTATION_90) {
                                            if(controlsLayout != null) {
                                                controlsLayout.setPadding(0, statusBarHeight, navigationBarWidth, 0);
                                            }
                                        } else if (rotation == Surface.ROTATION_270) {
                                            if(controlsLayout != null) {
                                                controlsLayout.setPadding(navigationBarWidth, statusBarHeight, 0, 0);
                                            }
                                        } else {
                                            if(controlsLayout != null) {
                                                controlsLayout.setPadding(0, statusBarHeight, 0, navigationBarHeight);
                                            }
                                        }
                                    } else {
                                        if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                            if(controlsLayout != null)
                                                controlsLayout.setPadding(0, statusBarHeight, 0, navigationBarHeight);
                                        } else if(rotation == Surface.ROTATION_180) {
                                            if(controlsLayout != null)
                                                controlsLayout.setPadding(navigationBarWidth, statusBarHeight, 0, 0);
                                        } else {
                                            if(controlsLayout != null)
                                                controlsLayout.setPadding(0, statusBarHeight, navigationBarWidth, 0);
                                        }
                                    }
                                }
                            }
                            return insets;
                        }
                    });
        }
    }

    private void populateSubtitleTracks() {
        // Builds the language entries for embedded tracks, with only the first one shown
        // initially, then inflates one SubtitleTextView per entry in the same order and applies
        // the style.
        subtitleLayout.setVisibility(View.VISIBLE);
        subtitleLayout.removeAllViews();
        if(subtitleLoader != null) {
            // A list passed in through the intent is kept once, and the flag is cleared so later
            // calls rebuild it.
            if (languageListReady) {
                languageListReady = false;
            } else {
                if(languageList == null) {
                    languageList = new ArrayList<LanguageData>();
                } else {
                    languageList.clear();
                }

                if(subtitleTrackIndexes != null && subtitleTrackIndexes.size() > 0) {
                    int size = subtitleTrackIndexes.size();
                    for(int i = 0; i < size; i++) {
                        boolean active = false;
                        if(i == 0) {
                            active = true;
                        }
                        LanguageData data = new LanguageData(subtitleTrackLanguages[i], active == true ? 1 : 0);
                        languageList.add(data);
                    }
                }
            }
            // Child i of subtitleLayout belongs to languageList entry i; the subtitle tick and
            // style code rely on this pairing.
            int addViewIndex = 0;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int languageSize = languageList.size();
            for(int i = 0; i < languageSize; i++) {
                SubtitleTextView subtitleView = (SubtitleTextView) inflater.inflate(R.layout.view_subtitle, null);
                subtitleLayout.addView(subtitleView, addViewIndex++);
            }

            optionHandler.sendEmptyMessage(MESSAGE_CHANGE_SUBTITLE_STYLE);
        }
    }

    private void populateSubtitleList() {
        // Builds the language entries for an external subtitle file, all shown, then inflates one
        // view per entry and applies the style.
        subtitleLayout.setVisibility(View.VISIBLE);
        subtitleLayout.removeAllViews();
        if(subtitleLoader != null) {
            if (languageListReady) {
                languageListReady = false;
            } else {
                int trackCount = subtitleLoader.getLanguageCount();
                if(languageList == null) {
                    languageList = new ArrayList<LanguageData>();
                } else {
                    languageList.clear();
                }

                // A file that reports no languages gets a single entry labelled with the subtitle
                // file's extension.
                if(trackCount == 0) {
                    boolean active = true;
                    LanguageData data = new LanguageData(PathUtils.getExtension(subtitlePath), active == true ? 1 : 0);
                    languageList.add(data);
                } else {
                    ArrayList<String> languages = subtitleLoader.getLanguageNames();
                    int size = languages.size();
                    boolean active;
                    for(int i = 0; i < size; i++) {
                        active = true;
                        LanguageData data = new LanguageData(languages.get(i), active == true ? 1 : 0);
                        languageList.add(data);
                    }
                }
            }
            int addViewIndex = 0;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int languageSize = languageList.size();
            for(int i = 0; i < languageSize; i++) {
                SubtitleTextView subtitleView = (SubtitleTextView) inflater.inflate(R.layout.view_subtitle, null);
                subtitleLayout.addView(subtitleView, addViewIndex++);
            }

            optionHandler.sendEmptyMessage(MESSAGE_CHANGE_SUBTITLE_STYLE);
        }
    }

    private boolean hasStoragePermission() {
        // Both storage read and write must be granted for the player to start.
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private int loadMediaInfo() {
        // Resets the per-file codec flags, finds or probes the media info, sets the audio index
        // and embedded subtitle tracks, chooses the decoder, and updates the buttons and title.
        // Returns -1 after posting MESSAGE_PLAYBACK_EXCEPTION when the file cannot be played,
        // otherwise 0.
        currentMedia = null;
        contentInfo = null;
        subtitleTrackIndexes = null;
        useFFMpegPlayer = true;
        hasNonFreeAudio = false;
        hasUnknownAudio = false;
        hasNoAudioStream = false;
        hwAudioSupported = true;
        hwVideoSupported = true;
        restorePosition = false;
        // A known index picks the list entry directly; otherwise videoPath is matched against each
        // entry's stored file path.
        if(mediaIndex >= 0) {
            if(mediaList != null && mediaList.size() > mediaIndex) {
                currentMedia = mediaList.get(mediaIndex);
            }
        } else {
            if(mediaList != null && mediaList.size() > 0) {
                // The path is matched as it is against the list's stored file paths.
                int size = mediaList.size();
                for (int i = 0; i < size; i++) {
                    if (videoPath.equals(mediaList.get(i).getFilePath())) {
                        currentMedia = mediaList.get(i);
                        mediaIndex = i;
                        break;
                    }
                }
            }
        }

        // Files outside the list are probed with ContentInfo, from the USB descriptor or from the
        // path, when the native library is loaded.
        if (currentMedia == null) {
            if (isUsbContent) {
                AssetFileDescriptor afd = null;
                try {
                    afd = getContentResolver().openAssetFileDescriptor(videoUri, "r");
                    if (ContentInfo.isLoaded()) {
                        if (afd != null) {
                            // As elsewhere, an unknown descriptor length is passed as offset 0
                            // with the large constant length.
                            if (afd.getDeclaredLength() < 0) {
                                ContentInfo.native_set_file_descriptor(afd.getFileDescriptor(), 0L, MAX_FILE_LENGTH);
                            } else {
                                ContentInfo.native_set_file_descriptor(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                            }
                        }
                        contentInfo = ContentInfo.native_get_content_info(null);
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
                if (ContentInfo.isLoaded()) {
                    contentInfo = ContentInfo.native_get_content_info(videoPath);
                }
            }
        } else {
            // A list entry without a stored video codec is probed once; for path-based files the
            // results are written into the record and saved so later opens skip the probe.
            if(currentMedia.getVideoCodecLong() == null || currentMedia.getVideoCodecLong().length() == 0) {
                if(isUsbContent) {
                    AssetFileDescriptor afd = null;
                    try {
                        afd = getContentResolver().openAssetFileDescriptor(videoUri, "r");
                        if (ContentInfo.isLoaded()) {
                            if (afd != null) {
                                if (afd.getDeclaredLength() < 0) {
                                    ContentInfo.native_set_file_descriptor(afd.getFileDescriptor(), 0L, MAX_FILE_LENGTH);
                                } else {
                                    ContentInfo.native_set_file_descriptor(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                                }
                            }
                            contentInfo = ContentInfo.native_get_content_info(null);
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
                    if (ContentInfo.isLoaded()) {
                        contentInfo = ContentInfo.native_get_content_info(videoPath);
                        if (contentInfo != null) {
                            // USB records probed above are not filled in, so their values only
                            // live in contentInfo for this session.
                            currentMedia.setRotate(contentInfo.getRotate());
                            currentMedia.setVideoCodec(contentInfo.getVideoCodec());
                            currentMedia.setVideoCodecLong(contentInfo.getVideoCodecLong());
                            currentMedia.setAudioCodecs(contentInfo.getAudioCodec());
                            currentMedia.setAudioCodecsLong(contentInfo.getAudioCodecLong());
                            currentMedia.setAudioLanguages(contentInfo.getAudioLang());
                            currentMedia.setAudioIndices(contentInfo.getAudioIndex());
                            currentMedia.setAudioSampleRates(contentInfo.getAudioSamplerate());
                            currentMedia.setAudioChannels(contentInfo.getAudioChannels());
                            currentMedia.setAudioBitrates(contentInfo.getAudioBitrate());
                            currentMedia.setSubtitleIndices(contentInfo.getSubtitleIndex());
                            currentMedia.setSubtitleLanguages(contentInfo.getSubtitleLang());
                            currentMedia.setSubtitleNames(contentInfo.getSubtitleName());
                            currentMedia.setDuration((long) contentInfo.getDuration());
                            currentMedia.setNewTag(2);
                            currentMedia.setVideoBitrate(contentInfo.getVideoBitrate());
                            currentMedia.setFrameWidth(contentInfo.getFrameWidth());
                            currentMedia.setFrameHeight(contentInfo.getFrameHeight());
                            currentMedia.setFrameRate(contentInfo.getFrameRate());
                            MediaDatabase.getInstance().addMediaFile(currentMedia);
                        }
                    }
                }
            }
        }

        // A stored video codec means the record is complete and its data drives the flags;
        // otherwise the probe result is used.
        if (currentMedia != null && currentMedia.getVideoCodecLong() != null && currentMedia.getVideoCodecLong().length() > 0) {
            if (currentMedia.getAudioCodecs() == null) {
                hasNoAudioStream = true;
                hwAudioSupported = false;
                toastMessage = getResources().getString(R.string.toast_not_audio_stream);
            } else {
                int lengthAudio = currentMedia.getAudioCodecs().length;
                for (int i = 0; i < lengthAudio; i++) {
                    String value = currentMedia.getAudioCodecs()[i].toLowerCase();
                    MediaUtils.log("[CODEC][MEDIAFILE] AUDIO = " + value);
                    // Every audio codec is checked, so one flagged track marks the whole file and
                    // toastMessage ends up naming the last flagged codec.
                    if (value.equals("eac3") || value.equals("dca") ||
                            value.equals("dts") || value.equals("truehd")) {
                        toastMessage = String.format(getResources().getString(R.string.format_not_support_audio_codec), value);
                        hasNonFreeAudio = true;
                    }
                    if (value.equals("unknown") || value.equals("none")) {
                        toastMessage = String.format(getResources().getString(R.string.format_not_support_audio_codec), value);
                        hasUnknownAudio = true;
                    }
                }
            }

            // Takes the first audio stream only when none was chosen yet, keeping a track chosen
            // through the intent or the audio dialog.
            if (currentMedia.getAudioIndices() != null && audioIndex == -1) {
                audioIndex = currentMedia.getAudioIndices()[0];
            }

            int subtitleTracks[] = currentMedia.getSubtitleIndices();
            String subtitleNames[] = currentMedia.getSubtitleNames();
            String subtitleLangs[] = currentMedia.getSubtitleLanguages();
            // Keeps embedded streams whose codec name equals a known subtitle extension, ignoring
            // case; each kept stream gets its language or, when languages are missing or too few,
            // a "track" label with its index.
            if (subtitleNames != null && subtitleTracks != null) {
                if (subtitleTrackIndexes == null) {
                    subtitleTrackIndexes = new ArrayList<Integer>();
                } else {
                    subtitleTrackIndexes.clear();
                }
                ArrayList<String> languages = new ArrayList<String>();
                for (int i = 0; i < subtitleNames.length; i++) {
                    int length = StoragePaths.subtitleExtensions.length;
                    for (int j = 0; j < length; j++) {
                        if (subtitleNames[i].equalsIgnoreCase(StoragePaths.subtitleExtensions[j])) {
                            subtitleTrackIndexes.add(subtitleTracks[i]);
                            if (subtitleLangs != null && subtitleLangs.length > i) {
                                languages.add(subtitleLangs[i]);
                            } else {
                                languages.add(String.format(getString(R.string.format_track), subtitleTracks[i]));
                            }
                            break;
                        }
                    }
                }
                subtitleTrackLanguages = languages.toArray(new String[languages.size()]);
            }

            // The speed stored with the record replaces the intent value for list files.
            playbackSpeed = currentMedia.getPlaybackSpeed();
            // A record tagged 1 is retagged 2 and saved; the same tag is set after a fresh probe.
            if (currentMedia.getNewTag() == 1) {
                currentMedia.setNewTag(2);
                MediaDatabase.getInstance().addMediaFile(currentMedia);
            }
        } else {
            if (contentInfo != null) {
                // A probe that finds no video codec means the file cannot be played.
                if (contentInfo.getVideoCodecLong() == null || contentInfo.getVideoCodecLong().length() == 0) {
                    optionHandler.sendEmptyMessage(MESSAGE_PLAYBACK_EXCEPTION);
                    return -1;
                }
                if (contentInfo.getAudioCodec() == null) {
                    hasNoAudioStream = true;
                    hwAudioSupported = false;
                    toastMessage = getResources().getString(R.string.toast_not_audio_stream);
                } else {
                    int lengthAudio = contentInfo.getAudioCodec().length;
                    for (int i = 0; i < lengthAudio; i++) {
                        String value = contentInfo.getAudioCodec()[i].toLowerCase();
                        MediaUtils.logError("[CODEC][CONTENTINFO] AUDIO = " + value);
                        if (value.equals("eac3") || value.equals("dca") ||
                                value.equals("dts") || value.equals("truehd")) {
                            toastMessage = String.format(getResources().getString(R.string.format_not_support_audio_codec), value);
                            hasNonFreeAudio = true;
                        }
                        if (value.equals("unknown") || value.equals("none")) {
                            toastMessage = String.format(getResources().getString(R.string.format_not_support_audio_codec), value);
                            hasUnknownAudio = true;
                        }
                    }
                }

                if (contentInfo.getAudioIndex() != null && audioIndex == -1) {
                    audioIndex = contentInfo.getAudioIndex()[0];
                }

                int subtitleTracks[] = contentInfo.getSubtitleIndex();
                String subtitleNames[] = contentInfo.getSubtitleName();
                String subtitleLangs[] = contentInfo.getSubtitleLang();
                if (subtitleNames != null && subtitleTracks != null) {
                    if (subtitleTrackIndexes == null) {
                        subtitleTrackIndexes = new ArrayList<Integer>();
                    } else {
                        subtitleTrackIndexes.clear();
                    }
                    ArrayList<String> languages = new ArrayList<String>();
                    for (int i = 0; i < subtitleNames.length; i++) {
                        int length = StoragePaths.subtitleExtensions.length;
                        for (int j = 0; j < length; j++) {
                            if (subtitleNames[i].equalsIgnoreCase(StoragePaths.subtitleExtensions[j])) {
                                subtitleTrackIndexes.add(subtitleTracks[i]);
                                if (subtitleLangs != null && subtitleLangs.length > i) {
                                    languages.add(subtitleLangs[i]);
                                } else {
                                    languages.add(String.format(getString(R.string.format_track), subtitleTracks[i]));
                                }
                                break;
                            }
                        }
                    }
                    subtitleTrackLanguages = languages.toArray(new String[languages.size()]);
                }
            } else {
                // Without any info, only USB content is still attempted; a plain path posts the
                // playback exception.
                if(isUsbContent == false) {
                    optionHandler.sendEmptyMessage(MESSAGE_PLAYBACK_EXCEPTION);
                    return -1;
                }
            }
        }

        // Picks the decoder from the flags: MediaPlayer when both hardware flags hold, and FFmpeg
        // only when hardware support is lacking and the audio is neither flagged without a custom
        // codec nor unknown.
        if (hasNoAudioStream) {
            if (hwVideoSupported) {
                useFFMpegPlayer = false;
            }
        } else {
            if (hwAudioSupported) {
                if (hwVideoSupported) {
                    useFFMpegPlayer = false;
                } else {
                    if (hasNonFreeAudio && useCustomCodec == false) {
                        useFFMpegPlayer = false;
                    } else {
                        useFFMpegPlayer = true;
                    }
                }
            } else {
                if ((hasNonFreeAudio && useCustomCodec == false) || hasUnknownAudio) {
                    useFFMpegPlayer = false;
                } else {
                    useFFMpegPlayer = true;
                }
            }
        }

        // The decoder switch is offered only when both hardware flags hold and the audio does not
        // block a switch.
        if (hwAudioSupported && hwVideoSupported && (hasNonFreeAudio == false || useCustomCodec) && hasUnknownAudio == false) {
            decoderButton.setVisibility(View.VISIBLE);
        } else {
            decoderButton.setVisibility(View.GONE);
        }
        // The audio track button is hidden for flagged audio without a custom codec, unknown
        // audio, or no audio at all.
        if ((hasNonFreeAudio && useCustomCodec == false) || hasUnknownAudio || hasNoAudioStream) {
            audioButton.setVisibility(View.GONE);
        } else {
            audioButton.setVisibility(View.VISIBLE);
        }
        titleView.setText(PathUtils.getFileNameWithoutExtension(videoPath));
        speedView.setText(String.format("%.1fx", playbackSpeed));

        MediaUtils.log("[loadMediaInfo][RESULT] m_b_supported_audio_codec_hw = " + hwAudioSupported +
                ", m_b_supported_video_codec_hw = " + hwVideoSupported);
        MediaUtils.log("[loadMediaInfo][RESULT] m_b_use_custom_codec = " + useCustomCodec +
                ", m_b_including_nonfree_codec = " + hasNonFreeAudio +", m_b_usb_contents = " + isUsbContent);
        return 0;
    }

    private void loadSubtitle() {
        // Chooses the subtitle source: the path stored with the record if that file still exists,
        // else a file beside the video with the same base name, else embedded tracks.
        subtitlePath = "";
        // For /v/movie.mp4 the search tries /v/movie plus each known extension in order and takes
        // the first that exists.
        if(currentMedia != null && currentMedia.getSubtitlePath() != null && currentMedia.getSubtitlePath().length() > 0) {
            File file = new File(currentMedia.getSubtitlePath());
            if(file.exists())
                subtitlePath = currentMedia.getSubtitlePath();
        }
        if(subtitlePath == null || subtitlePath.length() == 0) {
            File file = new File(videoPath);
            int length = StoragePaths.subtitleExtensions.length;
            for(int i = 0; i < length; i++) {
                File candidate = new File(PathUtils.removeExtension(file.getAbsolutePath()) + "." + StoragePaths.subtitleExtensions[i]);
                if(candidate.exists()) {
                    subtitlePath = candidate.getAbsolutePath();
                    break;
                }
            }
        }

        MediaUtils.log("[loadSubtitle] PATH = " + subtitlePath);
        // An external file is parsed asynchronously; onLoadFinished builds the views when parsing
        // succeeds.
        if(subtitlePath.length() > 0) {
            if(subtitleLoader == null) subtitleLoader = new SubtitleLoader(this, subtitleLoaderListener);
            subtitleLoader.loadFile(subtitlePath);
        } else if(subtitleTrackIndexes != null && subtitleTrackIndexes.size() > 0) {
            // Embedded tracks need the inner subtitle preference; the loader is set up with all
            // tracks selected and the views built before the reader starts feeding cues.
            if(Preferences.isSubtitleInnerEnable(this)) {
                if(subtitleLoader == null) subtitleLoader = new SubtitleLoader(this, subtitleLoaderListener);
                subtitleLoader.initTracks(subtitleTrackIndexes);
                subtitleLoader.setSelectedTracks(subtitleTrackIndexes);
                populateSubtitleTracks();
                innerSubtitle = InnerSubtitle.getInstance(this);
                if (innerSubtitle.init() >= 0) {
                    innerSubtitle.setListener(subtitleLoaderListener);
                    int ret = -1;
                    // USB media is read through its descriptor, which is closed once the reader
                    // has accepted it.
                    if (isUsbContent) {
                        AssetFileDescriptor afd = null;
                        try {
                            afd = getContentResolver().openAssetFileDescriptor(videoUri, "r");
                            if (afd != null) {
                                if (afd.getDeclaredLength() < 0) {
                                    ret = innerSubtitle.setDataSource(afd.getFileDescriptor(), 0L, MAX_FILE_LENGTH);
                                } else {
                                    ret = innerSubtitle.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                                }
                            }
                        } catch (SecurityException e) {

                        } catch (IOException e) {

                        } finally {
                            if(afd != null) {
                                try {
                                    afd.close();
                                } catch (IOException e) {

                                }
                            }
                        }
                    } else {
                        ret = innerSubtitle.setDataSource(videoPath);
                    }
                    // The reader starts only after its data source was accepted.
                    if(ret >= 0) innerSubtitle.start();
                }
            }
        }
    }

    private void updateVideoLayout() {
        // Recomputes the GL size for the stored aspect mode after a display or orientation change,
        // passes all view settings to GLVideoView, and hides the controls with the window back in
        // immersive mode.
        updateDisplayMetrics();
        if(displayWidth == 0
                || displayHeight == 0
                || videoWidth == 0
                || videoHeight == 0) return;

        MediaUtils.log("[orientationVideoView] VIDEO W = " + videoWidth + ", H = " + videoHeight);
        float displayR = displayWidth / (float) displayHeight;
        float videoR = videoWidth / (float) videoHeight;
        MediaUtils.log("[orientationVideoView] DISPLAY R = " + displayR + ", VIDEO R = " + videoR);

        scaleFactor = 1.0f;
        if(playMode != HOLOGRAM_MODE_FREE_VIEW_360) {
            ratioButton.setVisibility(View.VISIBLE);
        }
        int index = Preferences.getScaleIndex(PlayerActivity.this);
        // Mode 0 fits the whole frame: 1920x1080 (ratio 1.78) on a 2400x1080 display (2.22) gives
        // 1920x1080, height-bound.
        if (index == 0) {
            if (videoR > displayR) {
                glWidth = displayWidth;
                glHeight = (int) (glWidth / videoR);
            } else {
                glHeight = displayHeight;
                glWidth =  (int) (glHeight * videoR);
            }
            ratioButton.setImageResource(R.drawable.ic_ratio_full);
        } else if (index == 1) {
            // Mode 1 stretches the frame to the display size, ignoring its ratio.
            glWidth = displayWidth;
            glHeight = displayHeight;
            ratioButton.setImageResource(R.drawable.ic_ratio_crop);
        } else if (index == 2) {
            // Mode 2 fills the display and crops the overflow: the same video on 2400x1080 gives
            // 2400x1350, width-bound.
            if (videoR > displayR) {
                glHeight = displayHeight;
                glWidth = (int) (glHeight * videoR);
            } else {
                glWidth = displayWidth;
                glHeight = (int) (glWidth / videoR);
            }
            ratioButton.setImageResource(R.drawable.ic_ratio_matrix);
        } else if (index == 3) {
            // Mode 3 uses the video's own pixel size.
            glWidth = videoWidth;
            glHeight = videoHeight;
            ratioButton.setImageResource(R.drawable.ic_ratio_fit);
        }

        MediaUtils.log("[orientationVideoView] GL W = " + glWidth + ", H = " + glHeight);

        // Density, rotation, mirror, mode, display size, zoom and video size are all sent together
        // because the GL view is new after each prepare.
        if(glView != null) {
            glView.setDensity(displayMetrics.density);
            glView.setRotate(rotation);
            glView.setMirror(mirrorMode);
            glView.setGLPlayMode(playMode);
            glView.setDisplaySize(displayWidth, displayHeight);
            glView.setScaleFactor(scaleFactor);
            glView.setVideoSize(glWidth, glHeight);
        }

        // A layout change leaves the controls hidden and cancels their pending hide.
        topButtonsLayout.setVisibility(View.GONE);
        topBelowButtonsLayout.setVisibility(View.GONE);
        middleButtonsLayout.setVisibility(View.GONE);
        bottomButtonsLayout.setVisibility(View.GONE);
        if(adManager != null) adManager.hide();
        durationLayout.setVisibility(View.GONE);
        seekInfoLayout.setVisibility(View.GONE);
        controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
        showSystemUi();
    }

    private void prepareMediaPlayer() {
        // Builds the MediaPlayer and its listeners, sets the source, then adds a surface-type GL
        // view; preparation waits for onSurfaceReady to deliver the surface.
        decoderButton.setImageResource(R.drawable.ic_decoder_change_hw);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        // Source errors are only logged here; a player left without a source fails later in
        // onSurfaceReady, which falls back.
        try {
            if(isUsbContent == false) {
                mediaPlayer.setDataSource(videoPath);
            } else {
                mediaPlayer.setDataSource(this, videoUri);
            }
        }catch(IllegalArgumentException ie) {
            MediaUtils.logError("[PlayerActivity][prepareMediaPlayer] IllegalArgumentException = " + ie);
        }catch(SecurityException se) {
            MediaUtils.logError("[PlayerActivity][prepareMediaPlayer] SecurityException = " + se);
        }catch(IllegalStateException is) {
            MediaUtils.logError("[PlayerActivity][prepareMediaPlayer] IllegalStateException = " + is);
        }catch(IOException io) {
            MediaUtils.logError("[PlayerActivity][prepareMediaPlayer] IOException = " + io);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The GL view gets this activity as its SurfaceListener, which is how onSurfaceReady
        // receives the surface.
        glView = new GLVideoView(this, this, GLVideoView.RENDER_TYPE_SURFACE);
        surfaceLayout.addView(glView, params);

        // The stored speed is applied before preparation; if rejected, flagged audio only hides
        // the speed controls and other files switch to FFmpeg after 1 second.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PlaybackParams playbackParams = new PlaybackParams();
                playbackParams.setSpeed(playbackSpeed);
                mediaPlayer.setPlaybackParams(playbackParams);
            } catch(Exception e) {
                MediaUtils.logError("[PlayerActivity][prepareMediaPlayer] Exception = " + e);
                if((hasNonFreeAudio && useCustomCodec == false) || hasUnknownAudio) {
                    speedLayout.setVisibility(View.GONE);
                } else {
                    finishPlayer(-1, false);
                    actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_CHANGE_PLAYER, DELAY_TIME_ACTION);
                }
            }
        }

        // Pollers are created only when absent; finishPlayer nulls them, so each new player gets
        // fresh ones.
        if (positionTimer == null) {
            positionTimer = new PositionPollThread(progressHandler, 1000, MESSAGE_POSITION_INTERVAL_VALUE);
            positionTimer.start();
        }

        if(subtitleEnabled && subtitleLoader != null && subtitleTimer == null) {
            subtitleTimer = new PositionPollThread(progressHandler, 500, MESSAGE_SUBTITLE_INTERVAL_VALUE);
            subtitleTimer.start();
        }
    }

    private void applyVideoOrientation() {
        // Reads the rotate tag, requests landscape for wide frames and portrait otherwise, sets
        // the GL rotation, and rebuilds the layout.
        float rotate = 0.0f;
        if(mediaPlayer != null) {
            if(currentMedia != null){
                try{
                    rotate = Float.parseFloat(currentMedia.getRotate());
                }catch(Exception e){}
            } else if(contentInfo != null) {
                try{
                    rotate = Float.parseFloat(contentInfo.getRotate());
                }catch(Exception e){}
            }
        } else if(ffmpegPlayer != null){
            try{
                rotate = Float.parseFloat(ffmpegPlayer.getRotate());
            }catch(Exception e){}
        }

        // Wide frames use the tag as it is; a non-zero tag on a tall frame is shifted by 180, so
        // 90 becomes -90 and 270 becomes 90.
        if(videoWidth > videoHeight) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            setRequestedOrientation(orientation);
            this.rotation = rotate;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            setRequestedOrientation(orientation);
            if(rotate == 0) {
                this.rotation = rotate;
            } else {
                this.rotation = rotate - 180;
            }
        }

        // USB content never offers the decoder switch.
        if(isUsbContent) {
            decoderButton.setVisibility(View.GONE);
        }
        updateVideoLayout();
    }

    private void showAudioTrackDialog() {
        // Lists audio tracks with their language, or a numbered label when languages are missing,
        // and pre-selects the current stream; a dialog already on screen is left alone.
        ListChoiceDialog prev = (ListChoiceDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_AUDIOTRACK");
        if(prev == null) {
            int checkedPosition = 0;
            ArrayList<String> audioTracks = new ArrayList<String>();
            if(currentMedia != null) {
                int lengthAudio = currentMedia.getAudioIndices().length;
                for(int i = 0; i < lengthAudio; i++) {
                    if(currentMedia.getAudioLanguages() == null)
                        audioTracks.add(String.format(getResources().getString(R.string.dialog_format_audio_track), currentMedia.getAudioIndices()[i]));
                    else {
                        if(currentMedia.getAudioLanguages().length > i)
                            audioTracks.add(currentMedia.getAudioLanguages()[i]);
                        else
                            audioTracks.add(String.format(getResources().getString(R.string.dialog_format_audio_track), currentMedia.getAudioIndices()[i]));
                    }

                    // The checked row is the one whose stream index equals audioIndex, and row 0
                    // when none matches.
                    if (audioIndex == currentMedia.getAudioIndices()[i])
                        checkedPosition = i;
                }
            } else if(contentInfo != null) {
                int lengthAudio = contentInfo.getAudioIndex().length;
                for(int i = 0; i < lengthAudio; i++) {
                    if(contentInfo.getAudioLang() == null)
                        audioTracks.add(String.format(getResources().getString(R.string.dialog_format_audio_track), contentInfo.getAudioIndex()[i]));
                    else
                        audioTracks.add(contentInfo.getAudioLang()[i]);

                    if (audioIndex == contentInfo.getAudioIndex()[i])
                        checkedPosition = i;
                }
            }

            ListChoiceDialog dialog = ListChoiceDialog.newInstance(R.string.dialog_title_audiotrack, audioTracks.toArray(new String[audioTracks.size()]), checkedPosition);
            dialog.setClickListener(new AudioTrackClickHandler(PlayerActivity.this));
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_AUDIOTRACK");
        }
    }

    private void showDecoderDialog() {
        // Asks whether to switch to the other decoder; the text names the current one, SW for
        // FFmpeg and HW for MediaPlayer.
        MessageDialog dialog = (MessageDialog)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DECODER");
        if(dialog == null) {
            dialog = MessageDialog.newInstanceWithMessage(R.string.dialog_title_info,
                    useFFMpegPlayer ? String.format(getResources().getString(R.string.dialog_format_change_decoder), "SW") :
                            String.format(getResources().getString(R.string.dialog_format_change_decoder), "HW"),
                    R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DECODER");
        }
        // Listeners are set even when the dialog already existed, so a dialog restored by the
        // fragment manager reports to this activity.
        dialog.setClickListener(new DecoderDialogClickHandler(PlayerActivity.this));
        dialog.setCancelListener(new DialogCancelHandler(PlayerActivity.this));
    }

    private void showOverlayPermissionDialog() {
        // Explains why the overlay permission is needed before sending the user to the settings
        // screen.
        MessageDialog dialog = (MessageDialog)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_FLOATING");
        if(dialog == null) {
            dialog = MessageDialog.newInstance(R.string.dialog_title_rights, R.string.snackbar_permission_require_draw_overlays,
                    R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_FLOATING");
        }
        dialog.setClickListener(new OverlayPermissionClickHandler(PlayerActivity.this));
    }

    private void showStoragePermissionDialog() {
        // Shows a single-button dialog; both its button and a cancel lead to the storage
        // permission request.
        MessageDialog dialog = (MessageDialog)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_PERMISSION");
        if(dialog == null) {
            dialog = MessageDialog.newInstance(R.string.dialog_title_rights, R.string.dialog_desc_access_rights, R.string.dialog_btn_ok, 0, false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_PERMISSION");
        }
        dialog.setClickListener(new StoragePermissionClickHandler(PlayerActivity.this));
        dialog.setCancelListener(new StoragePermissionCancelHandler(PlayerActivity.this));
    }

    private void hideSystemUi() {
        // Despite its name this makes the system bars visible: it clears fullscreen and sets only
        // layout flags, so content still lays out as if the bars were hidden.
        if(this.isFinishing()) return;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Before API 20 no inset listener is installed, so the same rotation-based paddings are
        // applied here directly.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screen_width = metrics.widthPixels;
            int screen_height = metrics.heightPixels;

            if( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && screen_height > screen_width) ||
                    ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && screen_width > screen_height)) {
                if (rotation == Surface.ROTATION_90) {
                    if(controlsLayout != null)
                        controlsLayout.setPadding(0, statusBarHeight, navigationBarWidth, 0);
                } else if (rotation == Surface.ROTATION_270) {
                    if(controlsLayout != null)
                        controlsLayout.setPadding(navigationBarWidth, statusBarHeight, 0, 0);
                } else {
                    if(controlsLayout != null)
                        controlsLayout.setPadding(0, statusBarHeight, 0, navigationBarHeight);
                }
            } else {
                if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    if(controlsLayout != null)
                        controlsLayout.setPadding(0, statusBarHeight, 0, navigationBarHeight);
                } else if(rotation == Surface.ROTATION_180) {
                    if(controlsLayout != null)
                        controlsLayout.setPadding(navigationBarWidth, statusBarHeight, 0, 0);
                } else {
                    if(controlsLayout != null)
                        controlsLayout.setPadding(0, statusBarHeight, navigationBarWidth, 0);
                }
            }
        }
    }

    private void applyAspectRatio(int index) {
        // Reapplies only the size math of updateVideoLayout for the given mode, without touching
        // the controls or the other GL settings.
        if(displayWidth == 0
                || displayHeight == 0
                || videoWidth == 0
                || videoHeight == 0) return;

        float displayR = displayWidth / (float) displayHeight;
        float videoR = videoWidth / (float) videoHeight;

        scaleFactor = 1.0f;
        if (index == 0) {
            if (videoR > displayR) {
                glWidth = displayWidth;
                glHeight = (int) (glWidth / videoR);
            } else {
                glHeight = displayHeight;
                glWidth =  (int) (glHeight * videoR);
            }
            ratioButton.setImageResource(R.drawable.ic_ratio_full);
        } else if (index == 1) {
            glWidth = displayWidth;
            glHeight = displayHeight;
            ratioButton.setImageResource(R.drawable.ic_ratio_crop);
        } else if (index == 2) {
            if (videoR > displayR) {
                glHeight = displayHeight;
                glWidth = (int) (glHeight * videoR);
            } else {
                glWidth = displayWidth;
                glHeight = (int) (glWidth / videoR);
            }
            ratioButton.setImageResource(R.drawable.ic_ratio_matrix);
        } else if (index == 3) {
            glWidth = videoWidth;
            glHeight = videoHeight;
            ratioButton.setImageResource(R.drawable.ic_ratio_fit);
        }
        if(glView != null) {
            glView.setScaleFactor(scaleFactor);
            glView.setVideoSize(glWidth, glHeight);
        }
    }

    private View createOptionPopup(int type) {
        // Rebuilds the popup for the player menu or the subtitle menu, dismissing any open one
        // first; the returned layout also serves as the anchor for showAtLocation.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow();

        View layout = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_option_menu, null);
        ListView listView = layout.findViewById(R.id.popup_lv_menu);
        ArrayAdapter<OptionMenuData> adapter = new OptionMenuAdapter(PlayerActivity.this, R.layout.listview_popupitem_menu, type);
        // Player menu rows: 0 opens the subtitle menu through optionHandler, 1 toggles mirror, 2
        // starts the floating player after the overlay permission check.
        if(type == POPUP_MENU_TYPE_PLAYER) {
            ArrayList<OptionMenuData> menuList = new ArrayList<OptionMenuData>();
            menuList.add(new OptionMenuData(getString(R.string.player_option_subtitle), 1));
            menuList.add(new OptionMenuData(getString(R.string.player_option_mirror), 1));
            menuList.add(new OptionMenuData(getString(R.string.player_option_standout), 1));
            adapter.addAll(menuList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    if(position == 0) {
                        optionHandler.sendEmptyMessage(MESSAGE_OPTION_MENU_SUBTITLE);
                    } else if(position == 1) {
                        optionHandler.sendEmptyMessage(MESSAGE_OPTION_MENU_MIRROR);
                        popupWindow.dismiss();
                    } else if(position == 2) {
                        optionHandler.sendEmptyMessage(MESSAGE_CHANGE_OVERLAY_PERMISSION);
                    }
                }
            });
        } else if(type == POPUP_MENU_TYPE_SUBTITLE) {
            ArrayList<OptionMenuData> optionList = new ArrayList<OptionMenuData>();
            optionList.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_enable), 1));
            // The language selection row is enabled only while the subtitle views are visible.
            optionList.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_select), subtitleLayout != null && subtitleLayout.getVisibility() == View.VISIBLE ? 1 : 0));
            optionList.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_open), 1));
            optionList.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_sync), 1));
            optionList.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_text), 1));
            optionList.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_encoding), 1));
            adapter.addAll(optionList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Taps on disabled rows are ignored.
                    if (optionList != null && optionList.size() > position) {
                        OptionMenuData data = optionList.get(position);
                        if (data != null && data.getEnabled() == 0) return;
                    }
                    if(position == 0) {
                        // Toggles the subtitle preference, starting a subtitle poller when
                        // subtitles are turned on and a loader exists, and stopping it when they
                        // are turned off.
                        boolean subtitle_enable = Preferences.isSubtitleEnable(PlayerActivity.this);
                        Preferences.setSubtitleEnable(PlayerActivity.this, !subtitle_enable);
                        if(subtitle_enable == false) {
                            if (subtitleLoader != null && subtitleTimer == null) {
                                subtitleTimer = new PositionPollThread(progressHandler, 500, MESSAGE_SUBTITLE_INTERVAL_VALUE);
                                subtitleTimer.start();
                            }
                            if(subtitleLayout != null) subtitleLayout.setVisibility(View.VISIBLE);
                        } else {
                            if (subtitleTimer != null) {
                                subtitleTimer.requestStop();
                                subtitleTimer = null;
                            }
                            if(subtitleLayout != null) subtitleLayout.setVisibility(View.GONE);
                        }
                    } else if(position == 1) {
                        // Lists the languages with toggles; tapping one flips its entry, and the
                        // next subtitle tick shows or hides that view.
                        if(languageList != null && languageList.size() > 0) {
                            View subtitleSelectLayout = getLayoutInflater().inflate(R.layout.popup_option_menu_subtitle_select, null);
                            PopupWindow window = new PopupWindow(subtitleSelectLayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
                            TextView subtitleName = subtitleSelectLayout.findViewById(R.id.popupsubtitleselect_tv_name);
                            if(subtitlePath != null && subtitlePath.length() > 0) {
                                subtitleName.setText(PathUtils.getBaseName(subtitlePath));
                            } else {
                                subtitleName.setText(R.string.player_option_subtitle_embedded);
                            }
                            final LanguageAdapter languageAdapter = new LanguageAdapter(PlayerActivity.this, R.layout.listview_popupitem_subtitle_select);
                            languageAdapter.addAll(languageList);
                            ListView languageListView = subtitleSelectLayout.findViewById(R.id.popupsubtitleselect_lv_language);
                            languageListView.setAdapter(languageAdapter);
                            languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
                                    languageList.get(position).setEnabled(languageList.get(position).getEnabled() == 1 ? 0 : 1);
                                    languageAdapter.notifyDataSetChanged();
                                }
                            });
                            window.setOutsideTouchable(true);
                            window.setBackgroundDrawable(new BitmapDrawable());
                            window.showAtLocation(subtitleSelectLayout, Gravity.CENTER, 0, 0);
                        }
                    } else if(position == 2) {
                        // Opens the file chooser in the video's folder; the chosen path comes back
                        // in onActivityResult with request code 400.
                        Intent intent = new Intent(PlayerActivity.this, FileChooserActivity.class);
                        intent.putExtra("KEY_INTENT_DIR_START", PathUtils.getParentPath(videoPath));
                        intent.putExtra("KEY_INTENT_CURRENT_ACTION", 101);
                        startActivityForResult(intent, REQUEST_CODE_FINISH_RESULT);
                    } else if(position == 3) {
                        View subtitleSettingLayout = getLayoutInflater().inflate(R.layout.popup_option_menu_subtitle_sync, null);
                        final PopupWindow window = new PopupWindow(subtitleSettingLayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
                        // Each wheel callback moves the sync by 0.1 seconds in the direction of
                        // the turn.
                        wheelAngle = 0;
                        HorizontalWheelView wheelView = subtitleSettingLayout.findViewById(R.id.popupsubtitlesync_hwv);
                        final TextView syncTextView = subtitleSettingLayout.findViewById(R.id.popupsubtitlesync_tv_sec);
                        syncTextView.setText(String.format(getResources().getString(R.string.format_sync), subtitleSyncSeconds));
                        wheelView.setListener(new HorizontalWheelView.Listener(){
                            @Override
                            public void onRotationChanged(double degree) {
                                // Reset the reference angle when the wheel wraps around
                                if(wheelAngle > 6.183185307179587 && degree < 0.1) {
                                    wheelAngle = 0;
                                } else if(wheelAngle < -0.5283185307179586 && degree > -0.1) {
                                    wheelAngle = 0;
                                }

                                // A larger angle than last time adds 0.1 s, anything else
                                // subtracts 0.1 s.
                                if(wheelAngle < degree) {
                                    subtitleSyncSeconds += 0.1f;
                                } else {
                                    subtitleSyncSeconds -= 0.1f;
                                }

                                wheelAngle = degree;
                                syncTextView.setText(String.format(getResources().getString(R.string.format_sync), subtitleSyncSeconds));
                            }
                        });
                        window.setOutsideTouchable(true);
                        window.setBackgroundDrawable(new BitmapDrawable());
                        window.showAtLocation(subtitleSettingLayout, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 3, 0);
                    } else if(position == 4) {
                        View subtitleSettingLayout = getLayoutInflater().inflate(R.layout.popup_option_menu_subtitle_text, null);
                        final PopupWindow window = new PopupWindow(subtitleSettingLayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
                        SeekBar textSizeSeekBar = subtitleSettingLayout.findViewById(R.id.popupsubtitletext_sb_size);
                        final TextView textSizeView = subtitleSettingLayout.findViewById(R.id.popupsubtitletext_tv_size);
                        final ImageView fontColorView = subtitleSettingLayout.findViewById(R.id.popupsubtitletext_iv_fontcolor);
                        int textSize = Preferences.getSubtitleTextSize(PlayerActivity.this);
                        // The seek bar stores size minus 16; a stored 24 sp shows as progress 8,
                        // and progress 8 saves 24 sp again.
                        textSizeSeekBar.setProgress(textSize - 16);
                        textSizeView.setText(String.format("%2d", textSize));
                        fontColorView.setBackgroundColor(Preferences.getSubtitleTextColor(PlayerActivity.this));
                        textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                Preferences.setSubtitleTextSize(PlayerActivity.this, progress + 16);
                                textSizeView.setText(String.format("%2d", progress + 16));
                                optionHandler.sendEmptyMessage(MESSAGE_CHANGE_SUBTITLE_STYLE);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });
                        fontColorView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                new ColorPickerDialog(PlayerActivity.this, Preferences.getSubtitleTextColor(PlayerActivity.this), new ColorPickerDialog.ColorSelectListener() {
                                    @Override
                                    public void onColorSelected(int color) {
                                        Preferences.setSubtitleTextColor(PlayerActivity.this, color);
                                        fontColorView.setBackgroundColor(color);
                                        optionHandler.sendEmptyMessage(MESSAGE_CHANGE_SUBTITLE_STYLE);
                                    }
                                }).show();
                            }
                        });

                        SeekBar strokeSize = subtitleSettingLayout.findViewById(R.id.popupsubtitletext_sb_border);
                        final TextView strokeTextView = subtitleSettingLayout.findViewById(R.id.popupsubtitletext_tv_border);
                        final ImageView strokeColorView = subtitleSettingLayout.findViewById(R.id.popupsubtitletext_iv_bordercolor);
                        // Border width is kept as a float and edited in tenths; a stored 1.5
                        // becomes progress 15.
                        int strokeWidth = (int) (Preferences.getSubtitleBorderWidth(PlayerActivity.this) * 10.0f);
                        strokeSize.setProgress(strokeWidth);
                        strokeTextView.setText(String.format("%d", strokeWidth));
                        strokeColorView.setBackgroundColor(Preferences.getSubtitleBorderColor(PlayerActivity.this));
                        strokeSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                Preferences.setSubtitleBorderWidth(PlayerActivity.this, progress * 0.1f);
                                strokeTextView.setText(String.format("%d", progress));
                                optionHandler.sendEmptyMessage(MESSAGE_CHANGE_SUBTITLE_STYLE);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });
                        strokeColorView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                new ColorPickerDialog(PlayerActivity.this, Preferences.getSubtitleBorderColor(PlayerActivity.this), new ColorPickerDialog.ColorSelectListener() {
                                    @Override
                                    public void onColorSelected(int color) {
                                        Preferences.setSubtitleBorderColor(PlayerActivity.this, color);
                                        strokeColorView.setBackgroundColor(color);
                                        optionHandler.sendEmptyMessage(MESSAGE_CHANGE_SUBTITLE_STYLE);
                                    }
                                }).show();
                            }
                        });

                        window.setOutsideTouchable(true);
                        window.setBackgroundDrawable(new BitmapDrawable());
                        window.showAtLocation(subtitleSettingLayout, Gravity.CENTER, 0, 0);
                    } else if(position == 5) {
                        View subtitleSettingLayout = getLayoutInflater().inflate(R.layout.popup_option_menu_subtitle_encoding, null);
                        final PopupWindow window = new PopupWindow(subtitleSettingLayout, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
                        ArrayAdapter<String> adapter = new DialogMenuAdapter(PlayerActivity.this, R.layout.items_mdlg_menu);
                        adapter.addAll(getResources().getStringArray(R.array.encoding_charset_display));
                        ListView listView = subtitleSettingLayout.findViewById(R.id.popupsubtitleencoding_lv_character);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                // Saves the chosen encoding position and re-reads the current
                                // subtitle file with a new loader so the encoding takes effect.
                                Preferences.setSubtitleEncoding(PlayerActivity.this, position);
                                subtitleLoader = null;
                                subtitleLoader = new SubtitleLoader(PlayerActivity.this, subtitleLoaderListener);
                                subtitleLoader.loadFile(subtitlePath);
                                window.dismiss();
                            }
                        });
                        window.setOutsideTouchable(true);
                        window.setBackgroundDrawable(new BitmapDrawable());
                        window.showAtLocation(subtitleSettingLayout, Gravity.CENTER, 0, 0);
                    }
                    // Any row tap closes the subtitle menu; its own sub-windows stay open.
                    popupWindow.dismiss();
                }
            });
        }
        popupWindow.setContentView(layout);
        popupWindow.setWindowLayoutMode(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // Closing a popup restarts the hide timers, which skip their work while a popup is
        // showing.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
                controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
                controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_SYSTEMUI);
                controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_SYSTEMUI, DELAY_TIME_CONTROLS);
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        return layout;
    }

    private void resumePlayer(int state) {
        MediaUtils.log("[PlayerActivity][resumePlayer]");
        // Restarts playback only when the duration is known and pausePlayer found it playing; the
        // pollers resume in every case.
        if(mediaPlayer != null) {
            if(duration > 0 && resumeOnFocus) {
                if(mediaPlayer.isPlaying() == false) mediaPlayer.start();
                playButton.setImageResource(R.drawable.btn_pause_selector);
            }
        } else if(ffmpegPlayer != null){
            if(duration > 0 && resumeOnFocus) {
                // State 0 starts FFmpeg right away; state 1 waits for it to report ready,
                // re-posting MESSAGE_ACTION_RESUME_PLAY every 100 ms until it does.
                if(state == 0) {
                    ffmpegPlayer.start();
                    playButton.setImageResource(R.drawable.btn_pause_selector);
                } else if(state == 1) {
                    if(ffmpegPlayer.isReady()) {
                        ffmpegPlayer.start();
                        playButton.setImageResource(R.drawable.btn_pause_selector);
                    } else {
                        actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_RESUME_PLAY, DELAY_TIME_SHORT);
                    }
                }
            }
        }

        if (positionTimer != null) positionTimer.resumePosting();
        if (subtitleTimer != null) subtitleTimer.resumePosting();
    }

    private void showSystemUi() {
        // Despite its name this hides the system bars: fullscreen and hide navigation, plus
        // immersive from API 19.
        if(this.isFinishing()) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN :
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private boolean updateDisplayMetrics() {
        // Updates displayMetrics and the display size; returns true only when width or height
        // changed.
        boolean updated = false;
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = 0, height = 0;
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Multi-window uses the window's metrics; full-screen windows use the real display
            // size including the bar areas.
            if(isInMultiWindowMode()) {
                width = displayMetrics.widthPixels;
                height = displayMetrics.heightPixels;
            } else {
                display.getRealSize(size);
                width = size.x;
                height = size.y;
            }
        } else {
            // Before API 24 the real size is tried first, with getSize used when getRealSize is
            // not available.
            try {
                display.getRealSize(size);
                width = size.x;
                height = size.y;
            } catch(NoSuchMethodError e){
                display.getSize(size);
                width = size.x;
                height = size.y;
            }
        }

        // The shorter side is refreshed even when the size is unchanged.
        screenMinSize = Math.min(width, height);
        if(width != displayWidth || height != displayHeight) {
            displayWidth = width;
            displayHeight = height;
            updated = true;
        }
        return updated;
    }

    private void prepareFFMpegPlayer(int audioStreamIndex) {
        MediaUtils.log("[prepareFFMpegPlayer] AUDIO INDEX = " + audioStreamIndex);

        // Result stays -1 when the native library is not loaded or the source cannot be opened,
        // which ends playback with a toast.
        int result = -1;
        if(FFMpegPlayer.isLibraryLoaded()) {
            decoderButton.setImageResource(R.drawable.ic_decoder_change_sw);
            ffmpegPlayer = FFMpegPlayer.getInstance();
            ffmpegPlayer.setListener(ffmpegListener);
            ffmpegPlayer.init(GLVideoView.RENDER_TYPE_YUV, -1L);
            if (isUsbContent) {
                AssetFileDescriptor afd = null;
                try {
                    afd = getContentResolver().openAssetFileDescriptor(videoUri, "r");
                    if (afd != null) {
                        // USB media is passed as a descriptor with its offset and length; the
                        // descriptor is closed in the finally block after the player received it.
                        if (afd.getDeclaredLength() < 0) {
                            result = ffmpegPlayer.setDataSource(afd.getFileDescriptor(), 0L, MAX_FILE_LENGTH);
                        } else {
                            result = ffmpegPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                        }
                    }
                } catch (SecurityException e) {

                } catch (IOException e) {

                } finally {
                    if(afd != null) {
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
            MediaUtils.log("[prepareFFMpegPlayer][ERROR HANDLE] setDataSource result = " + result);
            Toast.makeText(this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
            finishPlayer(-1, true);
            return;
        }

        // Prepares with the chosen audio stream; a failure ends playback with the same toast.
        result = ffmpegPlayer.prepare(audioStreamIndex);
        if(result < 0) {
            MediaUtils.log("[prepareFFMpegPlayer][ERROR HANDLE] prepare result = " + result);
            Toast.makeText(this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
            finishPlayer(-1, true);
            return;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The YUV-type GL view is created only after a successful prepare and then handed to the
        // player for output.
        glView = new GLVideoView(this, this, GLVideoView.RENDER_TYPE_YUV);
        surfaceLayout.addView(glView, params);
        ffmpegPlayer.setVideoView(glView);
        // The speed is applied only from API 23, matching when the speed controls are shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ffmpegPlayer.setPlaybackSpeed(playbackSpeed);

        if (positionTimer == null) {
            positionTimer = new PositionPollThread(progressHandler, 1000, MESSAGE_POSITION_INTERVAL_VALUE);
            positionTimer.start();
        }

        if(subtitleEnabled && subtitleLoader != null && subtitleTimer == null) {
            subtitleTimer = new PositionPollThread(progressHandler, 500, MESSAGE_SUBTITLE_INTERVAL_VALUE);
            subtitleTimer.start();
        }
    }

    @Override
    public void onSurfaceReady(Surface surface){
        try {
            // Called by the GL view once its surface exists; only the MediaPlayer path uses it.
            if(mediaPlayer == null) {
                MediaUtils.logError("[onCreateSurface] MEDIAPLAYER NULL");
                return;
            }

            mediaPlayer.setSurface(surface);
            surface.release();
            mediaPlayer.prepareAsync();
        } catch(Exception e) {
            MediaUtils.logError("[onCreateSurface][Exception] e = " + e);
            // Failures are handled on the UI thread with the same fallback as the error listener.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    decoderButton.setVisibility(View.GONE);
                    if((hasNonFreeAudio && useCustomCodec == false) || hasUnknownAudio) {
                        Toast.makeText(PlayerActivity.this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
                        finishPlayer(-1, true);
                    } else {
                        finishPlayer(-1, false);
                        actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_CHANGE_PLAYER, DELAY_TIME_ACTION);
                    }
                }
            });
        }
        // The hide timer for the controls starts whether or not preparation began.
        controlsHandler.sendEmptyMessageDelayed(MESSAGE_CONTROLS_HIDE_CONTROLS, DELAY_TIME_CONTROLS);
    }

    private void parseIntent(Intent launchIntent) {
        // Sets videoPath, videoUri and the launch options from the intent, then loads the sorted
        // folder list when the path is an existing file.
        videoUri = launchIntent.getData();
        if(videoUri != null) {
            MediaUtils.log("[getVideoPath] " + videoUri);
            // From API 24 read access to the URI is also granted to the package of the calling
            // uid.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int callingUid = Binder.getCallingUid();
                grantUriPermission(getPackageManager().getNameForUid(callingUid), videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // A content URI is resolved to a file path where possible; otherwise its path is used
            // from "/storage" on, so /document/x/storage/emulated/0/v.mp4 becomes
            // /storage/emulated/0/v.mp4.
            if ("content".equals(videoUri.getScheme())) {
                videoPath = MediaUtils.getPathFromUri(this, videoUri);
                if (videoPath == null || videoPath.length() == 0) {
                    videoPath = videoUri.getPath();
                    if (videoPath != null && videoPath.length() > 0) {
                        int pos = videoPath.indexOf("/storage");
                        if (pos > 0) {
                            videoPath = videoPath.substring(pos);
                        }
                    }
                }
            } else if ("file".equals(videoUri.getScheme())) {
                videoPath = videoUri.getPath();
            } else {
                // Any other scheme keeps the whole URI string as the path.
                videoPath = videoUri.toString();
            }
        } else {
            // Without a data URI every option comes from extras; the keys match the bundle built
            // for the floating player.
            isUsbContent = launchIntent.getBooleanExtra("KEYS_INTENT_IS_USB_CONTENTS", false);
            if(isUsbContent)
                videoUri = launchIntent.getParcelableExtra("KEYS_INTENT_URI_CONTENTS");

            videoPath = launchIntent.getStringExtra("KEYS_INTENT_VIDEO_PATH");
            forceFFMpeg = launchIntent.getBooleanExtra("KEYS_INTENT_FFMPEG_PLAYER", false);
            playedPosition = launchIntent.getIntExtra("KEYS_INTENT_PLAYED_POSITION", -1);
            audioIndex = launchIntent.getIntExtra("KEYS_INTENT_AUDIO_STREAM_INDEX", -1);
            playbackSpeed = launchIntent.getFloatExtra("KEYS_INTENT_PLAYBACK_SPEED", 1.0f);
            mirrorMode = launchIntent.getBooleanExtra("KEYS_INTENT_MIRROR_MODE", false);
            subtitleSyncSeconds = launchIntent.getFloatExtra("KEYS_INTENT_SUBTITLE_SYNC", 0.0f);
            languageList = launchIntent.getParcelableArrayListExtra("KEYS_INTENT_PARCELABLE");
            // A KEYS_INTENT_FROM value of 701 forces the position restore and keeps a passed
            // non-empty language list.
            if(launchIntent.getIntExtra("KEYS_INTENT_FROM", 700) == 701) {
                restorePosition = true;
                if(languageList != null && languageList.size() > 0 ) languageListReady = true;
            }
            // A missing extra counts as an external launch.
            isFromExternal = launchIntent.getBooleanExtra("KEYS_INTENT_FROM_EXTERNAL", true);
        }
        try {
            MediaUtils.log("[getVideoPath] VIDEOPATH = " + this.videoPath);
            MediaUtils.log("[getVideoPath] PLAYED_POSITION = " + this.playedPosition);

            // A null path makes the File constructor throw NullPointerException, which shows a
            // toast and closes the activity.
            File f = new File(this.videoPath);
            if (f.exists()) {
                MediaDatabase db = MediaDatabase.getInstance();
                // Single quotes in the folder path are doubled so it forms a valid SQL string
                // literal.
                mediaList = db.getMediaFilesBySelection("DB_RECORD_FOLDERPATH = '" + PathUtils.getParentPath(videoPath).replace("'", "''") + "'");
                if(mediaList != null) Collections.sort(mediaList, new MediaUtils.NameComparator());
                db.addRecentPlayed(videoPath);
            } else {
                // A content URI whose path does not exist as a file is read through its descriptor
                // from then on.
                if (videoUri != null) {
                    if ("content".equals(videoUri.getScheme())) {
                        isUsbContent = true;
                    }
                }
            }
        }catch(NullPointerException e){
            MediaUtils.logError("[getVideoPath][NullPointerException]");
            Toast.makeText(this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void handleProgressMessage(Message message) {
        // Handles both poller messages: position ticks move the seek bar and, for FFmpeg, detect
        // the end of playback; subtitle ticks show the cues for the current position.
        int currentPosition = -1;
        if(mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
        } else if(ffmpegPlayer != null) {
            currentPosition = ffmpegPlayer.getCurrentPosition();
            tickCount++;
            if(tickCount > 60) {
                tickCount = 0;
                ffmpegPosition = 0;
            }
            // Once it is non-zero, ffmpegPosition keeps its own running estimate instead of
            // following getCurrentPosition. It re-reads the real position only after being zeroed,
            // which happens on the tick reset, in onSeekComplete, in onPrepared and in onStop.
            ffmpegPosition = ffmpegPosition > 0 ? ffmpegPosition : currentPosition;
        }
        if (message.what == MESSAGE_POSITION_INTERVAL_VALUE) {
            // Positions at or beyond the duration leave the seek bar and text unchanged.
            if (currentPosition < duration) {
                positionSeekBar.setProgress(currentPosition);
                currentTimeView.setText(MediaUtils.formatDuration(currentPosition));
                totalTimeView.setText(MediaUtils.formatDuration(duration));
            }

            if(ffmpegPlayer != null) {
                // Each position tick advances the estimate by the speed times 1000 ms; at 1.5x it
                // grows by 1500 per tick.
                if (ffmpegPosition > 0) {
                    // Estimate the playback end for the FFmpeg player from the elapsed ticks
                    ffmpegPosition = ffmpegPosition + (int) (playbackSpeed * 1000.0f);
                    // The file counts as finished once the estimate passes the duration by one
                    // second, and the same after-playback rules as the MediaPlayer completion
                    // apply.
                    if (ffmpegPosition > duration + 1000) {
                        int afterPlayback = Preferences.getAfterPlayback(PlayerActivity.this);
                        if (afterPlayback == AFTER_PLAYBACK_STOP || mediaList == null || isFromExternal) {
                            finishPlayer(0, true);
                        } else {
                            if (afterPlayback == AFTER_PLAYBACK_CONTINUOUS) {
                                int listSize = mediaList.size();
                                mediaIndex++;
                                if (mediaIndex < 0 || listSize <= mediaIndex)
                                    finishPlayer(0, true);
                                else {
                                    videoPath = mediaList.get(mediaIndex).getFolderPath() + "/" + mediaList.get(mediaIndex).getDisplayName();
                                    finishPlayer(0, false);
                                    playedPosition = 0;
                                    audioIndex = -1;
                                    if(popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
                                    if(subtitleLoader != null) {
                                        if(subtitleLayout != null) {
                                            subtitleLayout.setVisibility(View.GONE);
                                            subtitleLayout.removeAllViews();
                                        }
                                        subtitleLoader = null;
                                    }
                                    if(innerSubtitle != null) {
                                        innerSubtitle.stop();
                                        innerSubtitle.release();
                                        innerSubtitle = null;
                                    }
                                    if(loadMediaInfo() < 0) return;
                                    loadSubtitle();
                                    actionHandler.removeMessages(MESSAGE_ACTION_RESET_RATIO);
                                    actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_RESET_RATIO, DELAY_TIME_DEFAULT);
                                }
                            } else if(afterPlayback == AFTER_PLAYBACK_REPEAT) {
                                ffmpegPlayer.seekTo(0, true);
                            }
                        }
                    }
                }
            }
        } else if(message.what == MESSAGE_SUBTITLE_INTERVAL_VALUE) {
            // Cues are not updated during a seek gesture or seek bar drag.
            if(isTrackingSeekBar || isSeeking) return;
            if(subtitleLoader != null) {
                // The sync offset shifts the lookup time; at 2.0 s sync and 60000 ms the cue for
                // 62000 ms is shown.
                ArrayList<SubtitleItemData> subtitles = subtitleLoader.getSubtitlesAtTime(currentPosition + (int)(subtitleSyncSeconds * 1000));
                if(subtitles != null && subtitles.size() > 0) {
                    // The i-th returned item is shown in the i-th view when language i is enabled;
                    // disabled languages hide their view.
                    int languageSize = languageList.size();
                    for(int i = 0; i < languageSize; i ++) {
                        if(languageList.get(i).getEnabled() == 1) {
                            SubtitleTextView view = (SubtitleTextView)subtitleLayout.getChildAt(i);
                            view.setVisibility(View.VISIBLE);
                            String text = subtitles.get(i).getText();
                            // Cues containing &nbsp; are shown as blank.
                            if (text != null && text.contains("&nbsp;")) text = "";
                            view.setText(Html.fromHtml(text));
                        } else {
                            SubtitleTextView view = (SubtitleTextView)subtitleLayout.getChildAt(i);
                            view.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // With no cue at this time the text of each track's view is cleared while the
                    // views stay visible.
                    int trackCount = subtitleLoader.getLanguageCount();
                    for(int i = 0; i < trackCount; i++) {
                        SubtitleTextView view = (SubtitleTextView)subtitleLayout.getChildAt(i);
                        view.setText("");
                    }
                }
            }
        }
    }

    private void pausePlayer(int state) {
        // Pauses whichever player is active, records in resumeOnFocus whether it was playing,
        // stops the pollers posting, and saves the position.
        int position = 0;
        if(mediaPlayer != null) {
            MediaUtils.log("[pausePlayer] HW ISPLAYING = " + mediaPlayer.isPlaying());
            if(mediaPlayer.isPlaying()) {
                // resumeOnFocus is set only when playback was running, so a later resume does not
                // start a video the user had paused.
                resumeOnFocus = true;
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.btn_play_selector);
            } else {
                resumeOnFocus = false;
            }
            position = mediaPlayer.getCurrentPosition();
        } else if(ffmpegPlayer != null){
            if(ffmpegPlayer.isPlaying()) {
                resumeOnFocus = true;
                ffmpegPlayer.pause(state);
                playButton.setImageResource(R.drawable.btn_play_selector);
            } else {
                resumeOnFocus = false;
            }
            position = ffmpegPlayer.getCurrentPosition();
        }

        if(positionTimer != null) positionTimer.pausePosting();
        if(subtitleTimer != null) subtitleTimer.pausePosting();

        // A position of 0 is not saved.
        if(position > 0 && currentMedia != null) {
            MediaUtils.log("[PlayerActivity][pausePlayer] ADDMEDIAFILE played_position = " + position);
            currentMedia.setPlayedPosition(position);
            MediaDatabase.getInstance().addMediaFile(currentMedia);
        }
    }

    private void touchControlVolume(float deltaY) {
        // Maps vertical travel to music volume steps from the volume at touch-down, clamped to 0
        // and the maximum.
        try{
            isVolumeGesture = true;
            // Pixels per step are the shorter side divided by the maximum volume: 1080 / 15 = 72,
            // so dragging up 150 px adds 150 / 72 = 2 steps; a shorter side below the maximum
            // makes the divisor 0, which the ArithmeticException handler catches.
            int deltaVolume = (int)(deltaY * -1 ) / (screenMinSize / maxVolume);
            int volume = Math.min(Math.max(startVolume + deltaVolume, 0), maxVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            showVolumeInfo(String.valueOf(volume));
        }catch(ArithmeticException e){
            MediaUtils.logError("[touchControlVolume] ArithmeticException " + e);
        }catch(SecurityException e){
            MediaUtils.logError("[touchControlVolume] SecurityException " + e);
        }
    }

    private void touchSeek(float deltaX) {
        // Converts horizontal travel to a target at 100 ms per pixel from the start position,
        // clamped to 0 and the duration, seeks there, and shows the position and the distance.
        isSeeking = true;
        seekTarget = seekStartPosition + (int)(deltaX * 100);
        // Dragging 300 px right from 60000 ms gives 90000 ms; a result past the duration becomes
        // the duration.
        seekTarget = seekTarget >= duration ? duration : seekTarget <= 0 ? 0 : seekTarget;

        if(mediaPlayer != null) {
            mediaPlayer.seekTo(seekTarget);
        } else if(ffmpegPlayer != null) {
            ffmpegPlayer.seekTo(seekTarget, false);
        }

        positionSeekBar.setProgress(seekTarget);
        currentTimeView.setText(MediaUtils.formatDuration(seekTarget));

        String currentPosition = MediaUtils.formatDuration(seekTarget);

        // The shown distance uses a tenth of a second per pixel, matching the seek: 300 px shows 0
        // minutes 30 seconds.
        int minutes = Math.abs((int)(deltaX * 0.1)) / 60;
        int seconds = Math.abs((int)(deltaX * 0.1)) % 60;

        if(seekStartPosition > seekTarget) {
            // At either clamp the previous text is kept, so the distance stops growing once the
            // target hits 0 or the end.
            if(seekTarget != 0)
                seekText = String.format(getResources().getString(R.string.format_seek_backward), minutes, seconds);
            if(seekText == null || seekText.length() == 0)
                seekText = String.format(getResources().getString(R.string.format_seek_backward), 0, 0);
        } else {
            if(seekTarget != duration)
                seekText = String.format(getResources().getString(R.string.format_seek_forward), minutes, seconds);
            if(seekText == null || seekText.length() == 0)
                seekText = String.format(getResources().getString(R.string.format_seek_forward), 0, 0);
        }

        showSeekInfo(currentPosition, seekText);
    }

    private void showVolumeInfo(String volume) {
        // Shows only the volume panel; with the hide-text preference the icon is transparent and
        // the text empty.
        seekInfoLayout.setVisibility(View.INVISIBLE);
        volumeInfoLayout.setVisibility(View.VISIBLE);
        brightnessInfoLayout.setVisibility(View.INVISIBLE);

        if(Preferences.isHideText(this)) {
            volumeIcon.setImageResource(R.drawable.ic_transparent);
            volumeText.setText("");
        } else {
            if (volume.equals("0")) {
                volumeIcon.setImageResource(R.drawable.ic_volume_mute);
            } else {
                volumeIcon.setImageResource(R.drawable.ic_volume);
            }
            volumeText.setText(volume);
        }
    }

    private void handleControlsMessage(Message message) {
        // Runs the delayed hides; each one skips its work while a popup is open, a gesture is
        // running, or its target is already hidden.
        if(message.what == MESSAGE_CONTROLS_HIDE_CONTROLS) {
            // Controls stay up while a popup is open; the popup's dismiss listener schedules the
            // hide again.
            if(popupWindow != null && popupWindow.isShowing()) return;
            if(isSeeking || isTrackingSeekBar) return;
            if(topButtonsLayout.getVisibility() == View.VISIBLE) {
                topButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                topButtonsLayout.setVisibility(View.GONE);
            }
            if(topBelowButtonsLayout.getVisibility() == View.VISIBLE) {
                topBelowButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                topBelowButtonsLayout.setVisibility(View.GONE);
            }
            if(middleButtonsLayout.getVisibility() == View.VISIBLE) {
                middleButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                middleButtonsLayout.setVisibility(View.GONE);
            }
            if(bottomButtonsLayout.getVisibility() == View.VISIBLE) {
                bottomButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                bottomButtonsLayout.setVisibility(View.GONE);
                if(adManager != null) adManager.hide();
            }
            if(durationLayout.getVisibility() == View.VISIBLE) {
                durationLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                durationLayout.setVisibility(View.GONE);
            }
        } else if(message.what == MESSAGE_CONTROLS_HIDE_LOCKVIEW) {
            // The unlock overlay fades only while the screen is still locked.
            if(screenLocked) {
                if(screenLockLayout.getVisibility() == View.VISIBLE) {
                    screenLockLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                    screenLockLayout.setVisibility(View.INVISIBLE);
                }
            }
        } else if(message.what == MESSAGE_CONTROLS_HIDE_SEEKDURATION) {
            if(isSeeking || isTrackingSeekBar) return;
            // Seek info and the time row fade together only when both are visible.
            if (seekInfoLayout.getVisibility() == View.VISIBLE &&
                    durationLayout.getVisibility() == View.VISIBLE) {
                seekInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                durationLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                seekInfoLayout.setVisibility(View.INVISIBLE);
                durationLayout.setVisibility(View.INVISIBLE);
            }
        } else if(message.what == MESSAGE_CONTROLS_HIDE_SEEK) {
            if(isSeeking || isTrackingSeekBar) return;
            if(seekInfoLayout.getVisibility() == View.VISIBLE) {
                seekInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                seekInfoLayout.setVisibility(View.INVISIBLE);
            }
        } else if(message.what == MESSAGE_CONTROLS_HIDE_VOLUME) {
            // The panel stays while the finger is still changing the value.
            if(isVolumeGesture) return;
            if(volumeInfoLayout.getVisibility() == View.VISIBLE) {
                volumeInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                volumeInfoLayout.setVisibility(View.INVISIBLE);
            }
        } else if(message.what == MESSAGE_CONTROLS_HIDE_BRIGHTNESS) {
            if(isBrightnessGesture) return;
            if(brightnessInfoLayout.getVisibility() == View.VISIBLE) {
                brightnessInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                brightnessInfoLayout.setVisibility(View.INVISIBLE);
            }
        } else if(message.what == MESSAGE_CONTROLS_HIDE_SYSTEMUI) {
            // Reapplies immersive fullscreen unless a popup is open or a seek is running.
            if(popupWindow != null && popupWindow.isShowing()) return;
            if(isSeeking || isTrackingSeekBar) return;
            showSystemUi();
        }
    }

    private void finishPlayer(int finishMode, boolean finishActivity) {
        // Saves the position unless finishMode is negative, stops and releases the pollers and the
        // player, removes the GL view, and optionally closes the activity 100 ms later. Every
        // player switch and file change goes through it first.
        isPrepared = false;
        // A negative mode marks a failed playback, so no position is written.
        if(finishMode >= 0) {
            MediaDatabase db = MediaDatabase.getInstance();
            if(currentMedia != null && currentMedia.getVideoCodecLong() != null && currentMedia.getVideoCodecLong().length() > 0) {
                int played_position = 0;
                if (mediaPlayer != null)
                    played_position = mediaPlayer.getCurrentPosition();
                else if (ffmpegPlayer != null)
                    played_position = ffmpegPlayer.getCurrentPosition();
                if (played_position > 0) {
                    // Near the end the saved position is reset so the next play starts over
                    int compareValue = 3000;
                    // Near the end the saved position is reset to 0 so the next play starts over:
                    // within 60 s for files over an hour, 30 s over half an hour, 10 s over ten
                    // minutes, else 3 s. A two hour file stopped 40 s before its end saves 0.
                    if (duration > 3600000) {
                        compareValue = 60000;
                    } else if (duration > 1800000) {
                        compareValue = 30000;
                    } else if (duration > 600000) {
                        compareValue = 10000;
                    }
                    if (duration > compareValue && (duration - played_position) < compareValue)
                        played_position = 1;
                    MediaUtils.log("[finishPlayer] ADDMEDIAFILE played_position = " + played_position);
                    // The value 1 marks the near-end case and is saved as 0.
                    currentMedia.setPlayedPosition(played_position == 1 ? 0 : played_position);
                    db.addMediaFile(currentMedia);
                }
            }
        }

        // Queued ticks are removed before the poller is stopped so none run against a released
        // player.
        if(positionTimer != null){
            if(progressHandler != null) progressHandler.removeMessages(MESSAGE_POSITION_INTERVAL_VALUE);
            positionTimer.requestStop();
            positionTimer = null;
        }

        if(subtitleTimer != null){
            if(progressHandler != null) progressHandler.removeMessages(MESSAGE_SUBTITLE_INTERVAL_VALUE);
            subtitleTimer.requestStop();
            subtitleTimer = null;
        }

        // playedPosition is captured before release so a later prepare, player switch or floating
        // start can resume from it.
        if(mediaPlayer != null) {
            playedPosition = mediaPlayer.getCurrentPosition();
            if(mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } else if(ffmpegPlayer != null) {
            playedPosition = ffmpegPlayer.getCurrentPosition();
            ffmpegPlayer.release();
            ffmpegPlayer = null;
        }

        // Removing the GL view detaches the old surface before a new view is added by the next
        // prepare.
        if(surfaceLayout != null) surfaceLayout.removeAllViews();

        // finish runs 100 ms later through a new Handler rather than immediately.
        if(finishActivity) {
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        }
    }

    private void showBrightnessInfo(String brightness) {
        // Shows only the brightness panel; with the hide-text preference the icon is transparent
        // and the text empty.
        seekInfoLayout.setVisibility(View.INVISIBLE);
        volumeInfoLayout.setVisibility(View.INVISIBLE);
        brightnessInfoLayout.setVisibility(View.VISIBLE);

        if(Preferences.isHideText(this)) {
            brightnessIcon.setImageResource(R.drawable.ic_transparent);
            brightnessText.setText("");
        } else {
            brightnessIcon.setImageResource(R.drawable.ic_brightness);
            brightnessText.setText(brightness);
        }
    }

    private void handleOptionMessage(Message message) {
        // Applies menu choices and subtitle style changes posted to optionHandler.
        if(message.what == MESSAGE_OPTION_MENU_MIRROR) {
            mirrorMode = !mirrorMode;
            glView.setMirror(mirrorMode);
            if(currentMedia != null) {
                MediaDatabase db = MediaDatabase.getInstance();
                currentMedia.setMirrorMode(mirrorMode ? 1 : 0);
                db.addMediaFile(currentMedia);
            }
            if(subtitleLoader != null) {
                int trackCount = subtitleLoader.getLanguageCount();
                // Mirror applies to the GL view and to every subtitle view; with no reported
                // languages only the single file view is mirrored.
                if(trackCount == 0) {
                    SubtitleTextView view = (SubtitleTextView)subtitleLayout.getChildAt(0);
                    view.setMirror(mirrorMode);
                } else {
                    for(int i = 0; i < trackCount; i++) {
                        SubtitleTextView view = (SubtitleTextView)subtitleLayout.getChildAt(i);
                        view.setMirror(mirrorMode);
                    }
                }
            }
        } else if(message.what == MESSAGE_OPTION_MENU_SUBTITLE) {
            View parent = createOptionPopup(POPUP_MENU_TYPE_SUBTITLE);
            popupWindow.showAtLocation(parent, Gravity.TOP | Gravity.RIGHT, -16, 64);
        } else if(message.what == MESSAGE_CHANGE_SUBTITLE_STYLE) {
            // Re-reads text size, colour, border width and border colour from Preferences and
            // applies them with the mirror state to each language's view.
            if(subtitleLoader != null && languageList != null) {
                int size = languageList.size();
                for(int i = 0; i < size; i++) {
                    SubtitleTextView view = (SubtitleTextView)subtitleLayout.getChildAt(i);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.getSubtitleTextSize(PlayerActivity.this));
                    view.setTextColor(Preferences.getSubtitleTextColor(PlayerActivity.this));
                    view.setBorderWidth(Preferences.getSubtitleBorderWidth(PlayerActivity.this));
                    view.setBorderColor(Preferences.getSubtitleBorderColor(PlayerActivity.this));
                    view.setMirror(mirrorMode);
                }
            }
        } else if(message.what == MESSAGE_CHANGE_OVERLAY_PERMISSION) {
            // From API 23 the floating player needs the overlay permission; without it the menu
            // closes, the controls hide at once, and the permission dialog opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this) == false) {
                if(popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    controlsHandler.removeMessages(MESSAGE_CONTROLS_HIDE_CONTROLS);
                    controlsHandler.sendEmptyMessage(MESSAGE_CONTROLS_HIDE_CONTROLS);
                }
                showOverlayPermissionDialog();
            } else {
                // With permission the player and embedded subtitles are released first, so
                // playedPosition holds the current position when the floating bundle is built 300
                // ms later.
                finishPlayer(0, false);
                if(innerSubtitle != null) {
                    innerSubtitle.stop();
                    innerSubtitle.release();
                    innerSubtitle = null;
                }
                actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_START_FLOATING, DELAY_TIME_DEFAULT);
            }
        } else if(message.what == MESSAGE_PLAYBACK_EXCEPTION) {
            // Shown when loadMediaInfo finds the file unplayable; playback ends without saving a
            // position.
            Toast.makeText(this, R.string.toast_play_exception, Toast.LENGTH_SHORT).show();
            finishPlayer(-1, true);
        }
    }

    private void showSeekInfo(String currentPosition, String seekStatus) {
        // Shows the seek panel and the time row and hides the volume and brightness panels.
        seekInfoLayout.setVisibility(View.VISIBLE);
        durationLayout.setVisibility(View.VISIBLE);
        volumeInfoLayout.setVisibility(View.INVISIBLE);
        brightnessInfoLayout.setVisibility(View.INVISIBLE);

        if(Preferences.isHideText(this)) {
            seekPositionView.setText("");
            seekRangeView.setText("");
        } else {
            seekPositionView.setText(currentPosition);
            seekRangeView.setText(seekStatus);
        }
    }

    private void onStoragePermissionResult(final DialogInterface dialog, final int which) {
        // Only the positive button requests the storage permissions; the dialog closes either way.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            ActivityCompat.requestPermissions(PlayerActivity.this, StoragePaths.storagePermissions, REQUEST_CODE_PERMISSION_STORAGE);
        }
        dialog.dismiss();
    }

    private void touchControlBrightness(float deltaY) {
        try{
            isBrightnessGesture = true;
            // Brightness per pixel uses the shorter side divided by 100 in integer math: 1080
            // gives 10, so dragging up 200 px adds 200 / 10 / 100 = 0.2; the result is clamped to
            // 0.01–1.0.
            float deltaBrightness = (deltaY * -1) / (screenMinSize / 100) / 100.0f;
            WindowManager.LayoutParams Attributes = getWindow().getAttributes();
            Attributes.screenBrightness = Math.min(Math.max(startBrightness + deltaBrightness, 0.01f), 1.0f);
            getWindow().setAttributes(Attributes);
            // The shown value is the brightness scaled to 0–15; 0.5 shows as 8.
            showBrightnessInfo(String.valueOf(Math.round(Attributes.screenBrightness * 15.0f)));
        }catch(ArithmeticException e){
            MediaUtils.logError("[touchControlBrightness] ArithmeticException = " + e);
        }
    }

    private void onStoragePermissionCancel(final DialogInterface dialog) {
        // Cancelling the dialog still requests the permission, so the user always gets the system
        // prompt.
        ActivityCompat.requestPermissions(PlayerActivity.this, StoragePaths.storagePermissions, REQUEST_CODE_PERMISSION_STORAGE);
    }

    private void onOverlayPermissionResult(final DialogInterface dialog, final int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // Opens the system settings screen for this package's overlay permission;
            // onActivityResult checks the outcome.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + PlayerActivity.this.getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_PERMISSION_DRAWOVERLAYS);
        }
        dialog.dismiss();
    }

    private void handleActionMessage(Message message) {
        // Runs the delayed player actions; each is posted after finishPlayer or from a gesture or
        // ad check.
        if(message.what == MESSAGE_ACTION_CHANGE_PLAYER) {
            if (useFFMpegPlayer) {
                useFFMpegPlayer = false;
                prepareMediaPlayer();
            } else {
                useFFMpegPlayer = true;
                prepareFFMpegPlayer(audioIndex);
            }
        } else if(message.what == MESSAGE_ACTION_RESET_RATIO) {
            // Starting another file resets to the plane mode and prepares the player loadMediaInfo
            // chose.
            playMode = HOLOGRAM_MODE_PLANE;
            sphereButton.setImageResource(R.drawable.ic_360);
            if (useFFMpegPlayer) {
                prepareFFMpegPlayer(audioIndex);
            } else {
                prepareMediaPlayer();
            }
        } else if(message.what == MESSAGE_ACTION_RELEASE_GESTURE) {
            gestureEnabled = true;
        } else if(message.what == MESSAGE_ACTION_RESUME_PLAY) {
            resumePlayer(1);
        } else if(message.what == MESSAGE_ACTION_FINISH_PLAYER) {
            finish();
        } else if(message.what == MESSAGE_ACTION_START_FLOATING) {
            // Packs the playback state for the floating player under the same keys parseIntent
            // reads.
            Bundle bundle = new Bundle();
            bundle.putString("KEYS_INTENT_VIDEO_PATH", videoPath);
            bundle.putBoolean("KEYS_INTENT_FFMPEG_PLAYER", useFFMpegPlayer);
            bundle.putBoolean("KEYS_INTENT_IS_USB_CONTENTS", isUsbContent);
            bundle.putParcelable("KEYS_INTENT_URI_CONTENTS", videoUri);
            bundle.putInt("KEYS_INTENT_GL_WIDTH", glWidth);
            bundle.putInt("KEYS_INTENT_GL_HEIGHT", glHeight);
            bundle.putInt("KEYS_INTENT_PLAYED_POSITION", playedPosition);
            bundle.putInt("KEYS_INTENT_AUDIO_STREAM_INDEX", audioIndex);
            bundle.putBoolean("KEYS_INTENT_MIRROR_MODE", mirrorMode);
            bundle.putFloat("KEYS_INTENT_PLAYBACK_SPEED", playbackSpeed);
            bundle.putFloat("KEYS_INTENT_ROTATE", rotation);
            bundle.putString("KEYS_INTENT_SUBTITLE_PATH", subtitlePath);
            bundle.putFloat("KEYS_INTENT_SUBTITLE_SYNC", subtitleSyncSeconds);
            bundle.putParcelableArrayList("KEYS_INTENT_PARCELABLE", languageList);
            bundle.putIntegerArrayList("KEYS_INTENT_INNERSUBTITLE_INDEX", subtitleTrackIndexes);
            bundle.putStringArray("KEYS_INTENT_INNERSUBTITLE_LANG", subtitleTrackLanguages);
            // All activities of this task close before the floating service starts with the
            // bundle.
            finishAffinity();
            FloatingService.startFloating(AppContextHolder.getAppContext(), bundle);
        } else if(message.what == MESSAGE_ACTION_INITIALIZE_AD) {
            // Any existing banner is destroyed before a new one is sized for the current width.
            if(adManager != null) {
                adManager.destroy();
                adManager = null;
            }
            adManager = new AdBanner(this,
                    findViewById(R.id.adview_rl_banner),
                    createAdSize());
        }
    }

    private void changeAudioTrack(int which) {
        // Maps the dialog row to a stream index; picking the current stream does nothing.
        int audioIndexTemp = -1;
        if(currentMedia != null) {
            audioIndexTemp = currentMedia.getAudioIndices()[which];
        } else if(contentInfo != null) {
            audioIndexTemp = contentInfo.getAudioIndex()[which];
        }
        if (audioIndex != audioIndexTemp) {
            audioIndex = audioIndexTemp;
            // FFmpeg switches the audio stream in place at the current position.
            if (useFFMpegPlayer) {
                ffmpegPlayer.changeAudioStream(audioIndex, ffmpegPlayer.getCurrentPosition());
            } else {
                // MediaPlayer is torn down instead, and the flip in MESSAGE_ACTION_CHANGE_PLAYER
                // prepares FFmpeg with the new stream; restorePosition makes it seek back to the
                // position finishPlayer saved.
                finishPlayer(0, false);
                restorePosition = true;
                actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_CHANGE_PLAYER, DELAY_TIME_ACTION);
            }
        }
    }

    private void onDecoderDialogResult(final DialogInterface dialog, final int which) {
        // Confirming tears down the current player and switches to the other after 1 second,
        // restoring the saved position; declining resumes the paused playback.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            finishPlayer(0, false);
            restorePosition = true;
            actionHandler.sendEmptyMessageDelayed(MESSAGE_ACTION_CHANGE_PLAYER, DELAY_TIME_ACTION);
        } else if(which == DialogInterface.BUTTON_NEGATIVE) {
            resumePlayer(0);
        }
        dialog.dismiss();
    }

    private void onDecoderDialogCancel(final DialogInterface dialog) {
        // Cancelling the dialog resumes as declining does.
        resumePlayer(0);
    }

    private AdSize createAdSize() {
        // Ad width in dp is the display width divided by density: 1080 px at 2.625 gives 411 dp.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Each Handler holds the activity through a WeakReference so queued delayed messages do not
     * keep a destroyed activity in memory; a message arriving after it is collected is dropped.
     */
    public static class ActionHandler extends Handler {
        private final WeakReference<PlayerActivity> activityReference;

        public ActionHandler(PlayerActivity activity) {
            activityReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            PlayerActivity activity = activityReference.get();
            if(activity != null) {
                activity.handleActionMessage(message);
            }
        }
    }

    /**
     * Receives poller ticks and forwards them to handleProgressMessage.
     */
    public static class ProgressHandler extends Handler {
        private final WeakReference<PlayerActivity> activityReference;

        public ProgressHandler(PlayerActivity activity) {
            activityReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            PlayerActivity activity = activityReference.get();
            if(activity != null) {
                activity.handleProgressMessage(message);
            }
        }
    }

    /**
     * Runs the delayed hides of controls, overlays and system bars.
     */
    public static class ControlsHandler extends Handler {
        private final WeakReference<PlayerActivity> activityReference;

        public ControlsHandler(PlayerActivity activity) {
            activityReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            PlayerActivity activity = activityReference.get();
            if(activity != null) {
                activity.handleControlsMessage(message);
            }
        }
    }

    /**
     * Runs menu choices and subtitle style updates.
     */
    public static class OptionHandler extends Handler {
        private final WeakReference<PlayerActivity> activityReference;

        public OptionHandler(PlayerActivity activity) {
            activityReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            PlayerActivity activity = activityReference.get();
            if(activity != null) {
                activity.handleOptionMessage(message);
            }
        }
    }

    /**
     * The dialog handlers also hold the activity weakly and forward only while it still exists.
     */
    private static class StoragePermissionClickHandler implements DialogInterface.OnClickListener {
        WeakReference<PlayerActivity> activityReference;

        StoragePermissionClickHandler(PlayerActivity activity) {
            activityReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PlayerActivity activity = activityReference.get();
            if(activity != null) {
                activity.onStoragePermissionResult(dialog, which);
            }
        }
    }

    /**
     * Forwards a cancel of the storage dialog to onStoragePermissionCancel.
     */
    private class StoragePermissionCancelHandler implements DialogInterface.OnCancelListener {
        WeakReference<PlayerActivity> activityReference;

        StoragePermissionCancelHandler(PlayerActivity activity) {
            activityReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            PlayerActivity activity = activityReference.get();
            if(activity != null) {
                activity.onStoragePermissionCancel(dialog);
            }
        }
    }

    /**
     * Forwards the overlay permission dialog's buttons to onOverlayPermissionResult.
     */
    private static class OverlayPermissionClickHandler implements DialogInterface.OnClickListener {
        WeakReference<PlayerActivity> activityReference;

        OverlayPermissionClickHandler(PlayerActivity activity) {
            activityReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PlayerActivity activity = activityReference.get();
            if(activity != null) {
                activity.onOverlayPermissionResult(dialog, which);
            }
        }
    }

    /**
     * Forwards the picked audio row to changeAudioTrack.
     */
    private static class AudioTrackClickHandler implements DialogInterface.OnClickListener {
        WeakReference<PlayerActivity> activityReference;

        AudioTrackClickHandler(PlayerActivity activity) {
            activityReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog closes before the activity is looked up, even if it no longer exists.
            dialog.dismiss();
            PlayerActivity activity = activityReference.get();
            if(activity != null) {
                activity.changeAudioTrack(which);
            }
        }
    }

    /**
     * Forwards the decoder dialog's buttons to onDecoderDialogResult.
     */
    private static class DecoderDialogClickHandler implements DialogInterface.OnClickListener {
        WeakReference<PlayerActivity> activityReference;

        DecoderDialogClickHandler(PlayerActivity activity) {
            activityReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PlayerActivity activity = activityReference.get();
            if(activity != null) {
                activity.onDecoderDialogResult(dialog, which);
            }
        }
    }

    /**
     * Forwards a cancel of the decoder dialog to onDecoderDialogCancel.
     */
    private class DialogCancelHandler implements DialogInterface.OnCancelListener {
        WeakReference<PlayerActivity> activityReference;

        DialogCancelHandler(PlayerActivity activity) {
            activityReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            PlayerActivity activity = activityReference.get();
            if(activity != null) {
                activity.onDecoderDialogCancel(dialog);
            }
        }
    }
}
