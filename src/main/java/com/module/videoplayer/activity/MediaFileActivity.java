/*
 * Lists the videos the media database records for one folder, and lets the user play one or select
 * several to delete them or view their properties. onCreate loads the folder's rows into mFiles,
 * which the adapter shares. It also queues thumbnail and media-info jobs on a single-worker pool
 * for files that lack a thumbnail image or a positive duration. A MediaHandler runs the list
 * updates on the main thread: message 300 redraws the list, 301 reloads mFiles from the database,
 * and 302 polls the pool until the queued jobs finish and then posts 301. A long click starts
 * selection mode, which shows the delete/info button bar and a select-all action bar; back or the
 * close icon leaves it.
 */
package com.module.videoplayer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MediaFileListAdapter;
import app.callback.RecyclerTouchListener;
import app.config.StoragePaths;
import app.dialog.MessageDialog;
import app.gl.MediaDatabase;
import app.media.MediaStoreUtils;
import app.media.MediaUtils;
import app.media.PathUtils;
import app.task.MediaInfoLoader;
import app.task.ThumbnailWriter;

import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.ffmpeg.ContentInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.co.erin.videoplayer.R;

public class MediaFileActivity extends AdBannerActivity implements View.OnClickListener {

    /**
     * Stays null when the activity has no support action bar, and setActionMode then does nothing
     * at all, not even toggle selection mode.
     */
    private ActionBar mActionBar = null;
    /**
     * The same list instance is handed to the adapter, so reloads must clear and refill it in
     * place rather than assign a new list; otherwise the adapter would keep showing the old data.
     */
    private ArrayList<MediaFileData> mFiles = new ArrayList<>();
    private MediaFileListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private LinearLayout mOptionLayout;
    /**
     * Single-worker executor created in createThreadPool and shut down and nulled in onDestroy.
     */
    private ThreadPoolExecutor mPool = null;
    private MediaHandler mMediaHandler = null;
    private String mFolderPath = "";
    /**
     * Number of jobs submitted to mPool in onCreate; the 302 poll compares it with the pool's
     * completed-task count to decide when every job is done.
     */
    private int mBackgroundRun = 0;

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit transition, so it must run after super.finish().
        overridePendingTransition(R.anim.step_in, R.anim.slide_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 400 is used for every PlayerActivity launch here; on return the list is
        // reloaded from the database (message 301), whatever the result code.
        if (requestCode == 400 && mMediaHandler != null) {
            mMediaHandler.sendEmptyMessage(301);
        }
    }

    @Override
    public void onBackPressed() {

        // Back first leaves selection mode, and only a second press closes the activity.
        if (mAdapter != null && mAdapter.isSelectionMode()) {
            setActionMode(-1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Builds a comma-separated list of the checked files' names for the confirmation text, and
        // asks for confirmation only if at least one name was found.
        if (id == R.id.mediafile_btn_option_delete) {
            StringBuilder msg = new StringBuilder();
            SparseBooleanArray checkedItems = mAdapter.getCheckedItems();

            // Walks the checked keys from last to first, so names appear from the highest position
            // down; for example, checked positions 1 and 4 give "name4, name1". Entries stored
            // with false are skipped.
            for (int i = checkedItems.size() - 1; i >= 0; i--) {
                if (checkedItems.get(checkedItems.keyAt(i))) {

                    try {
                        // A key past the end of the adapter throws ArrayIndexOutOfBoundsException
                        // here, and that entry is skipped rather than aborting the whole list.
                        MediaFileData mediaFileData = mAdapter.getItem(checkedItems.keyAt(i));
                        if (mediaFileData != null) {
                            if (msg.toString().length() > 0) {
                                msg.append(", ");
                            }
                            msg.append(mediaFileData.getDisplayName());
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // ignore
                    }
                }
            }

            if (msg.toString().length() > 0) {
                showDeleteConfirmDialog(msg.toString());
            } else {
                Toast.makeText(this, R.string.toast_choose_file_or_folder,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.mediafile_btn_option_info) {
            // Counts checked entries and sums their sizes. A single checked file gets a detailed
            // view, and several get a count and a total-size summary.
            SparseBooleanArray checkedItems = mAdapter.getCheckedItems();
            int count = 0;
            long totalSize = 0;
            MediaFileData mediaFileData = null;

            for (int i = checkedItems.size() - 1; i >= 0; i--) {

                try {
                    if (checkedItems.get(checkedItems.keyAt(i))) {
                        // The count includes entries whose item lookup returns null; their size is
                        // simply not added.
                        count++;
                        // After the loop this holds the last item visited, which for count == 1 is
                        // the one checked file.
                        mediaFileData = mAdapter.getItem(checkedItems.keyAt(i));

                        if (mediaFileData != null) {
                            MediaUtils.log("[onClick] " + mediaFileData.toString());
                            totalSize += mediaFileData.getFileSize();
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // ignore
                }
            }

            if (count > 0) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int title = 0, message = 0;
                View infoView;

                try {

                    // For a single file, an empty or null long video codec name means the stream
                    // details were never read. They are fetched from the native library, copied
                    // onto the item and saved with addMediaFile, so the next view reads them from
                    // the database.
                    if (count == 1) {

                        // codec not known yet: read the content info natively and store it
                        if (mediaFileData.getVideoCodecLong() == null || mediaFileData.getVideoCodecLong().length() == 0) {

                            if (ContentInfo.isLoaded()) {
                                MediaUtils.log("native_get_content_info");
                                ContentInfo contentInfo = ContentInfo
                                        .native_get_content_info(mediaFileData.getFilePath());

                                if (contentInfo != null) {
                                    mediaFileData.setRotate(contentInfo.getRotate());
                                    mediaFileData.setVideoCodec(contentInfo.getVideoCodec());
                                    mediaFileData.setVideoCodecLong(contentInfo.getVideoCodecLong());
                                    mediaFileData.setAudioCodecs(contentInfo.getAudioCodec());
                                    mediaFileData.setAudioCodecsLong(contentInfo.getAudioCodecLong());
                                    mediaFileData.setAudioLanguages(contentInfo.getAudioLang());
                                    mediaFileData.setAudioIndices(contentInfo.getAudioIndex());
                                    mediaFileData.setAudioSampleRates(contentInfo.getAudioSamplerate());
                                    mediaFileData.setAudioChannels(contentInfo.getAudioChannels());
                                    mediaFileData.setAudioBitrates(contentInfo.getAudioBitrate());
                                    mediaFileData.setSubtitleIndices(contentInfo.getSubtitleIndex());
                                    mediaFileData.setSubtitleLanguages(contentInfo.getSubtitleLang());
                                    mediaFileData.setSubtitleNames(contentInfo.getSubtitleName());
                                    mediaFileData.setDuration((long) contentInfo.getDuration());
                                    mediaFileData.setVideoBitrate(contentInfo.getVideoBitrate());
                                    mediaFileData.setFrameWidth(contentInfo.getFrameWidth());
                                    mediaFileData.setFrameHeight(contentInfo.getFrameHeight());
                                    mediaFileData.setFrameRate(contentInfo.getFrameRate());

                                    MediaDatabase mediaDB = MediaDatabase.getInstance();
                                    mediaDB.addMediaFile(mediaFileData);
                                } else {
                                    MediaUtils.logError("[MediaFileActivity][native_get_content_info] ContentInfo is NULL");
                                    // Any failure, including a null item reaching this block,
                                    // jumps to the catch below, which swaps the detail view for an
                                    // error message.
                                    throw new Exception();
                                }

                            } else {
                                throw new Exception();
                            }
                        }
                    }

                    if (count == 1) {
                        infoView = inflater.inflate(R.layout.view_choose_1_file_infomation, null);
                        TextView title_TextView = infoView.findViewById(R.id.infofile_tv_title);
                        TextView name_TextView = infoView.findViewById(R.id.infofile_tv_name_desc);
                        TextView location_TextView = infoView.findViewById(R.id.infofile_tv_location_desc);
                        TextView size_TextView = infoView.findViewById(R.id.infofile_tv_size_desc);
                        TextView modified_TextView = infoView.findViewById(R.id.infofile_tv_modifieddate_desc);
                        TextView length_TextView = infoView.findViewById(R.id.infofile_tv_length_desc);
                        title_TextView.setText(PathUtils.removeExtension(mediaFileData.getDisplayName()));
                        name_TextView.setText(mediaFileData.getDisplayName());
                        location_TextView.setText(mediaFileData.getFolderPath());
                        size_TextView.setText(MediaUtils.formatSize(mediaFileData.getFileSize()));
                        // The modified date comes from the file on disk rather than the database
                        // row; File.lastModified returns 0 when the file is missing, which prints
                        // the epoch date.
                        File video = new File(mediaFileData.getFolderPath(), mediaFileData.getDisplayName());
                        modified_TextView.setText(new Date(video.lastModified()).toString());
                        length_TextView.setText(MediaUtils.formatDuration(mediaFileData.getDuration()));
                        TextView videocodec_TextView = infoView.findViewById(R.id.infofile_tv_videocodec_desc);
                        TextView resolution_TextView = infoView.findViewById(R.id.infofile_tv_resolution_desc);
                        TextView framerate_TextView = infoView.findViewById(R.id.infofile_tv_framerate_desc);
                        videocodec_TextView.setText(mediaFileData.getVideoCodecLong().toUpperCase());
                        // A 1920 by 1080 frame prints as "1920 x 1080"; the frame rate uses plain
                        // %f, so 29.97 prints as 29.970000.
                        resolution_TextView.setText(String.format("%d x %d", mediaFileData.getFrameWidth(), mediaFileData.getFrameHeight()));
                        framerate_TextView.setText(String.format("%f", mediaFileData.getFrameRate()));

                        // audio
                        int audioCount = 0;

                        // The number of audio tracks is taken from the sample-rate array length;
                        // the codec and bitrate arrays are indexed with the same positions below.
                        if (mediaFileData.getAudioSampleRates() != null) {
                            audioCount = mediaFileData.getAudioSampleRates().length;
                        }

                        TextView audio_TextView = infoView.findViewById(R.id.infofile_tv_audio);
                        audio_TextView.setText(String.format(getString(R.string.dialog_format_audio_count), audioCount));

                        TableLayout audio_1_layout = infoView.findViewById(R.id.infofile_tl_audio_1);
                        TableLayout audio_2_layout = infoView.findViewById(R.id.infofile_tl_audio_2);
                        TableLayout audio_3_layout = infoView.findViewById(R.id.infofile_tl_audio_3);
                        TableLayout audio_4_layout = infoView.findViewById(R.id.infofile_tl_audio_4);

                        // The layout has four audio tables. Each block fills the next table and
                        // decrements audioCount, so two tracks show tables 1 and 2 and hide 3 and
                        // 4. Any track past the fourth is not shown.
                        if (audioCount > 0) {
                            audio_1_layout.setVisibility(View.VISIBLE);
                            TextView audiocodec_TextView_1 = infoView.findViewById(R.id.infofile_tv_audiocodec_desc_1);
                            TextView samplerate_TextView_1 = infoView.findViewById(R.id.infofile_tv_samplerate_desc_1);
                            TextView bitrate_TextView_1 = infoView.findViewById(R.id.infofile_tv_bitrate_desc_1);
                            audiocodec_TextView_1.setText(mediaFileData.getAudioCodecsLong()[0].toUpperCase());
                            samplerate_TextView_1.setText(String.format("%dHz", mediaFileData.getAudioSampleRates()[0]));
                            // Bitrates are stored in bits per second; 128000 displays as "128.0
                            // kbits/sec".
                            bitrate_TextView_1.setText(String.format("%.1f kbits/sec", mediaFileData.getAudioBitrates()[0] / 1000f));

                            audioCount--;
                        } else {
                            audio_1_layout.setVisibility(View.GONE);
                        }

                        if (audioCount > 0) {
                            audio_2_layout.setVisibility(View.VISIBLE);
                            TextView audiocodec_TextView_2 = infoView.findViewById(R.id.infofile_tv_audiocodec_desc_2);
                            TextView samplerate_TextView_2 = infoView.findViewById(R.id.infofile_tv_samplerate_desc_2);
                            TextView bitrate_TextView_2 = infoView.findViewById(R.id.infofile_tv_bitrate_desc_2);
                            audiocodec_TextView_2.setText(mediaFileData.getAudioCodecsLong()[1].toUpperCase());
                            samplerate_TextView_2.setText(String.format("%dHz", mediaFileData.getAudioSampleRates()[1]));
                            bitrate_TextView_2.setText(String.format("%.1f kbits/sec", mediaFileData.getAudioBitrates()[1] / 1000f));

                            audioCount--;
                        } else {
                            audio_2_layout.setVisibility(View.GONE);
                        }

                        if (audioCount > 0) {
                            audio_3_layout.setVisibility(View.VISIBLE);
                            TextView audiocodec_TextView_3 = infoView.findViewById(R.id.infofile_tv_audiocodec_desc_3);
                            TextView samplerate_TextView_3 = infoView.findViewById(R.id.infofile_tv_samplerate_desc_3);
                            TextView bitrate_TextView_3 = infoView.findViewById(R.id.infofile_tv_bitrate_desc_3);
                            audiocodec_TextView_3.setText(mediaFileData.getAudioCodecsLong()[2].toUpperCase());
                            samplerate_TextView_3.setText(String.format("%dHz", mediaFileData.getAudioSampleRates()[2]));
                            bitrate_TextView_3.setText(String.format("%.1f kbits/sec", mediaFileData.getAudioBitrates()[2] / 1000f));

                            audioCount--;
                        } else {
                            audio_3_layout.setVisibility(View.GONE);
                        }

                        if (audioCount > 0) {
                            audio_4_layout.setVisibility(View.VISIBLE);
                            TextView audiocodec_TextView_4 = infoView.findViewById(R.id.infofile_tv_audiocodec_desc_4);
                            TextView samplerate_TextView_4 = infoView.findViewById(R.id.infofile_tv_samplerate_desc_4);
                            TextView bitrate_TextView_4 = infoView.findViewById(R.id.infofile_tv_bitrate_desc_4);
                            audiocodec_TextView_4.setText(mediaFileData.getAudioCodecsLong()[3].toUpperCase());
                            samplerate_TextView_4.setText(String.format("%dHz", mediaFileData.getAudioSampleRates()[3]));
                            bitrate_TextView_4.setText(String.format("%.1f kbits/sec", mediaFileData.getAudioBitrates()[3] / 1000f));
                        } else {
                            audio_4_layout.setVisibility(View.GONE);
                        }

                    } else {
                        infoView = inflater.inflate(R.layout.view_choose_several_infomation, null);
                        TextView title_TextView = infoView.findViewById(R.id.infoseveral_tv_title);
                        TextView contains_TextView = infoView.findViewById(R.id.infoseveral_tv_contains_desc);
                        TextView size_TextView = infoView.findViewById(R.id.infoseveral_tv_totalsize_desc);
                        title_TextView.setText(R.string.dialog_title_property);
                        contains_TextView.setText(String.format(getResources().getString(R.string.format_videos), count));
                        size_TextView.setText(MediaUtils.formatSize(totalSize));
                    }

                } catch (Exception e) {
                    // title and message stay 0 on success. They are set only here, where infoView is
                    // null and the dialog shows the error text.
                    infoView = null;
                    title = R.string.dialog_title_info;
                    message = R.string.dialog_error_get_infomation;
                }

                // On success title and message are 0 and the inflated view carries the content; on
                // failure the view is null and the two string resources are shown instead.
                showPropertiesDialog(title, message, infoView);

            } else {
                Toast.makeText(this, R.string.toast_choose_file_or_folder,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MediaUtils.log("[MediaFileActivity][onConfigurationChanged]");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediafile);

        // The launch mode defaults to 700 when the extra is absent; only 701 triggers the
        // immediate player launch below.
        int from = getIntent().getIntExtra("KEYS_INTENT_FROM", 700);
        MediaUtils.log("[MediaFileActivity][onCreate] from = " + from);

        // In mode 701 the player is reopened at once with the playback state carried in the nested
        // bundle, using request code 400, so returning from it reloads this list. The list itself
        // is still built below.
        if (from == 701) {

            Bundle bundle = getIntent().getBundleExtra("KEYS_INTENT_BUNDLE");

            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("KEYS_INTENT_FROM", from);
            intent.putExtra("KEYS_INTENT_VIDEO_PATH", bundle.getString("KEYS_INTENT_VIDEO_PATH"));
            intent.putExtra("KEYS_INTENT_PLAYED_POSITION", bundle.getInt("KEYS_INTENT_PLAYED_POSITION"));
            intent.putExtra("KEYS_INTENT_AUDIO_STREAM_INDEX", bundle.getInt("KEYS_INTENT_AUDIO_STREAM_INDEX"));
            intent.putExtra("KEYS_INTENT_PLAYBACK_SPEED", bundle.getFloat("KEYS_INTENT_PLAYBACK_SPEED"));
            intent.putExtra("KEYS_INTENT_SUBTITLE_PATH", bundle.getString("KEYS_INTENT_SUBTITLE_PATH"));
            intent.putExtra("KEYS_INTENT_SUBTITLE_SYNC", bundle.getFloat("KEYS_INTENT_SUBTITLE_SYNC"));
            intent.putExtra("KEYS_INTENT_PARCELABLE", bundle.getParcelableArrayList("KEYS_INTENT_PARCELABLE"));
            intent.putExtra("KEYS_INTENT_MIRROR_MODE", bundle.getBoolean("KEYS_INTENT_MIRROR_MODE"));
            intent.putExtra("KEYS_INTENT_FFMPEG_PLAYER", bundle.getBoolean("KEYS_INTENT_FFMPEG_PLAYER"));
            intent.putExtra("KEYS_INTENT_FROM_EXTERNAL", false);
            startActivityForResult(intent, 400);
        }

        // The pool and the handler must exist before the job loop further down, because it submits
        // to mPool and passes mMediaHandler to each thumbnail job.
        createThreadPool();

        // Check Thumb Directory
        File thumbDir = new File(StoragePaths.thumbDir);
        // Makes sure the thumbnail folder exists before thumbnail jobs are queued and before the
        // existence checks in the loop below.
        if (!thumbDir.exists()) {
            thumbDir.mkdirs();
        }

        // Create Handler
        mMediaHandler = new MediaHandler(this);

        mFolderPath = getIntent().getStringExtra("KEYS_INTENT_FOLDER_PATH");
        mOptionLayout = findViewById(R.id.mediafile_ll_buttons);
        View deleteButton = findViewById(R.id.mediafile_btn_option_delete);
        View infoButton = findViewById(R.id.mediafile_btn_option_info);
        deleteButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        MediaDatabase mediaDB = MediaDatabase.getInstance();
        // Single quotes in the folder path are doubled so the value stays inside the SQL string
        // literal; for example, it's clips becomes 'it''s clips'. String.valueOf turns a null path
        // into the text "null".
        String selection = "DB_RECORD_FOLDERPATH = '" + String.valueOf(mFolderPath).replace("'", "''") + "'";

        ArrayList<MediaFileData> storedFiles = mediaDB.getMediaFilesBySelection(selection);

        if (storedFiles != null) {
            mFiles.addAll(storedFiles);
        }

        // Sorted with the same comparator as the 301 reload, so adapter positions stay consistent
        // across reloads.
        Collections.sort(mFiles, new MediaUtils.NameComparator());

        // DO init RecyclerView
        mRecyclerView = findViewById(R.id.mediafile_rv_contents);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // create Adapter
        mAdapter = new MediaFileListAdapter(this, mFiles);
        mRecyclerView.setAdapter(mAdapter);

        // Touch Event
        RecyclerTouchListener touchListener = new RecyclerTouchListener(this, mRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // In selection mode a tap toggles that row's check mark, and the list is redrawn
                // 100 ms later through message 300; otherwise a tap plays the file.
                if (mAdapter.isSelectionMode()) {
                    mAdapter.setChecked(position, !mAdapter.isChecked(position));
                    if (mMediaHandler != null) {
                        mMediaHandler.sendEmptyMessageDelayed(300, 100);
                    }
                } else {

                    MediaFileData mediaFileData = mAdapter.getItem(position);

                    if (mediaFileData == null) {
                        return;
                    }

                    Intent intent = new Intent(MediaFileActivity.this, PlayerActivity.class);
                    // The player gets the absolute path built from the folder path and display
                    // name, the same way deletion and the job loop build it.
                    intent.putExtra("KEYS_INTENT_VIDEO_PATH",
                            new File(mediaFileData.getFolderPath(), mediaFileData.getDisplayName()).getAbsolutePath());
                    intent.putExtra("KEYS_INTENT_FROM_EXTERNAL", false);
                    startActivityForResult(intent, 400);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                setActionMode(position);
            }
        });

        mRecyclerView.addOnItemTouchListener(touchListener);

        // Queues background work for each listed file. A job is added when no thumbnail image
        // exists, and another when the stored duration is zero or negative. Every submission
        // increments mBackgroundRun; for example, three files with two missing thumbnails and one
        // unknown duration give 3.
        mBackgroundRun = 0;
        boolean infoQueued = false;
        int count = mAdapter.getItemCount();

        for (int i = 0; i < count; i++) {
            MediaFileData mediaFileData = mAdapter.getItem(i);
            if (mediaFileData == null) continue;
            String fileName = PathUtils.removeExtension(mediaFileData.getDisplayName());
            // The thumbnail name is the display name passed through PathUtils.removeExtension,
            // with double quotes stripped and ".png" appended; deleteSelectedFiles rebuilds the
            // same name to remove it.
            fileName = fileName.replace("\"", "") + ".png";
            File thumb = new File(StoragePaths.thumbDir, fileName);
            File video = new File(mediaFileData.getFolderPath(), mediaFileData.getDisplayName());

            if (!thumb.exists()) {
                MediaUtils.log("[GET RunnableThumbnail]" + mediaFileData.toString());
                mBackgroundRun++;
                Runnable runnable = new ThumbnailWriter(video.getAbsolutePath(), mediaFileData.getDuration(), mMediaHandler);
                mPool.execute(runnable);
            }

            // do contentInfo
            if (mediaFileData.getDuration() <= 0) {
                MediaUtils.log("[GET RunnableContentInfo]" + mediaFileData.toString());
                mBackgroundRun++;
                Runnable runnable = new MediaInfoLoader(video.getAbsolutePath());
                mPool.execute(runnable);
                // Only media-info jobs start the 302 poll; if just thumbnail jobs were queued, the
                // list is not reloaded when they finish.
                infoQueued = true;
            }
        }

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(PathUtils.getFileName(mFolderPath));
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        // A freshly created adapter decides whether the button bar starts visible; it is hidden
        // unless the adapter reports selection mode.
        if (mAdapter.isSelectionMode()) {
            mOptionLayout.setVisibility(View.VISIBLE);
        } else {
            mOptionLayout.setVisibility(View.GONE);
        }

        if (infoQueued && mMediaHandler != null) {
            mMediaHandler.sendEmptyMessage(302);
        }
    }

    @Override
    public void onDestroy() {

        if (mMediaHandler != null) {
            // Dropping pending 302 messages before the pool is nulled keeps a queued poll from
            // reading mPool after it is gone. Once mMediaHandler is null, 301 returns early and
            // 302 stops rescheduling.
            mMediaHandler.removeMessages(302);
            mMediaHandler = null;
        }

        if (mPool != null) {
            MediaUtils.log("[onDestroy] CALL shutdownNow");
            // shutdownNow interrupts the running job and discards the jobs still queued, so
            // leaving the screen abandons unfinished thumbnail and info work.
            mPool.shutdownNow();
            mPool = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow closes the activity through finish, so it gets the same exit animation as
        // back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Holds the activity only weakly, so messages still queued after the activity is gone do not
     * keep it in memory; they are dropped once the reference is cleared.
     */
    public static class MediaHandler extends Handler {

        private final WeakReference<MediaFileActivity> ref;

        public MediaHandler(MediaFileActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaFileActivity activity = ref.get();

            if (activity != null) {
                activity.handleMediaMessage(msg);
            }
        }
    }

    private void handleMediaMessage(Message msg) {
        MediaUtils.log("[mediafileHandleMessage] what = " + msg.what);

        // 300 only redraws the current data. Callers post it with a 100 ms delay after changing
        // check marks or selection mode.
        if (msg.what == 300) {
            mAdapter.notifyDataSetChanged();

        } else if (msg.what == 301) {

            if (mMediaHandler == null) return;

            // A pending redraw is cancelled, since the reload below ends with its own
            // notifyDataSetChanged.
            mMediaHandler.removeMessages(300);

            mFiles.clear();

            ArrayList<MediaFileData> storedFiles;
            MediaDatabase mediaDB = MediaDatabase.getInstance();

            String selection = "DB_RECORD_FOLDERPATH = '" + String.valueOf(mFolderPath).replace("'", "''") + "'";
            storedFiles = mediaDB.getMediaFilesBySelection(selection);

            if (storedFiles != null) {
                mFiles.addAll(storedFiles);
            }

            Collections.sort(mFiles, new MediaUtils.NameComparator());

            mAdapter.notifyDataSetChanged();

        } else if (msg.what == 302) {

            // keep polling while submitted background tasks have not all completed, then reload
            // the list; a task not yet picked up by the worker counts as not completed
            if (mBackgroundRun > mPool.getCompletedTaskCount() && !mPool.isShutdown()) {

                if (mMediaHandler != null) {
                    mMediaHandler.sendEmptyMessageDelayed(302, 300);
                }
            } else {
                if (mMediaHandler != null) {
                    mMediaHandler.sendEmptyMessage(301);
                }
            }
        }
    }

    private void showDeleteErrorDialog() {
        MessageDialog dialog = (MessageDialog) getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_DELETE_EXCEPTION");

        // An already shown dialog with this tag, for example one restored after recreation, is
        // reused instead of stacking a second one.
        if (dialog == null) {
            String msg = String.format(getString(R.string.dialog_delete_result_error));
            msg += "\n\n";
            msg += String.format(getString(R.string.dialog_android_kitkat_sdcard));

            dialog = MessageDialog.newInstanceWithMessage(
                    R.string.dialog_title_info,
                    msg,
                    R.string.dialog_btn_ok, 0, false);

            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE_EXCEPTION");
        }

        // The listener is set on both new and reused dialogs, so a restored dialog calls back into
        // the current activity rather than a destroyed one.
        dialog.setClickListener(new ExceptionDialogListener(this));
    }

    private static class ExceptionDialogListener implements DialogInterface.OnClickListener {
        WeakReference<MediaFileActivity> ref;

        ExceptionDialogListener(MediaFileActivity activity) {
            this.ref = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MediaFileActivity activity = ref.get();

            if (activity != null) {
                activity.dismissExceptionDialog(dialog, which);
            }
        }
    }

    private void dismissExceptionDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void setActionMode(int position) {

        if (mActionBar != null && mAdapter != null) {

            // The same method both enters and leaves selection mode by toggling it. position >= 0
            // (a long click) also checks that row, while -1 (back, close icon, after delete) only
            // toggles.
            mAdapter.toggleSelectionMode();

            if (position >= 0) {
                mAdapter.setChecked(position, true);
            }

            if (mMediaHandler != null) {
                mMediaHandler.sendEmptyMessageDelayed(300, 100);
            }

            // Entering shows the button bar with an upward animation and replaces the title with a
            // custom view holding select-all and close controls. Leaving hides the bar and
            // restores the folder-name title and home arrow.
            if (mAdapter.isSelectionMode()) {

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
                mOptionLayout.startAnimation(animation);
                mOptionLayout.setVisibility(View.VISIBLE);

                // actionbar custom view
                View actionBarLayout = LayoutInflater.from(this)
                        .inflate(R.layout.view_actionbar_choose, null);

                AppCompatCheckBox allChooseCb = actionBarLayout.findViewById(R.id.actionbar_cb_choose);
                allChooseCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking or unchecking the box applies to every row, and the list is
                        // redrawn 100 ms later.
                        mAdapter.setAllChecked(isChecked);
                        if (mMediaHandler != null) {
                            mMediaHandler.sendEmptyMessageDelayed(300, 100);
                        }
                    }
                });

                View closeIv = actionBarLayout.findViewById(R.id.actionbar_iv_close);
                closeIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setActionMode(-1);
                    }
                });

                mActionBar.setCustomView(actionBarLayout);
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            } else {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
                mOptionLayout.startAnimation(animation);
                mOptionLayout.setVisibility(View.GONE);

                mActionBar.setTitle(PathUtils.getFileName(mFolderPath));
                mActionBar.setDisplayOptions(
                        ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            }
        }
    }

    private void createThreadPool() {
        if (mPool == null) {
            // One core and one maximum thread with an unbounded queue, so jobs run one at a time
            // in submission order. The 5-second keep-alive applies only to threads above the core
            // size, and there are none here.
            BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
            int core_count = Runtime.getRuntime().availableProcessors();
            MediaUtils.log("[ContentInfo] core_processors = " + core_count);
            mPool = new ThreadPoolExecutor(1, 1, 5,
                    TimeUnit.SECONDS, queue);
        }
    }

    private void showDeleteConfirmDialog(String fileName) {
        MessageDialog dialog = (MessageDialog) getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_DELETE_FILES");

        if (dialog == null) {

            // The confirmation text is the resource string, a blank line, then the comma-separated
            // names built in onClick.
            String format = String.format(getString(R.string.dialog_delete_file));

            dialog = MessageDialog.newInstanceWithMessage(
                    R.string.dialog_title_delete,
                    format + "\n\n" + fileName,
                    R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE_FILES");
        }

        // As with the other dialogs, the listener is reattached whether the dialog is new or
        // reused, so the callback reaches this activity.
        dialog.setClickListener(new DeleteConfirmListener(this));
    }

    private static class DeleteConfirmListener implements DialogInterface.OnClickListener {
        WeakReference<MediaFileActivity> ref;

        DeleteConfirmListener(MediaFileActivity activity) {
            this.ref = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MediaFileActivity activity = ref.get();
            if (activity != null) {
                activity.deleteSelectedFiles(dialog, which);
            }
        }
    }

    private void deleteSelectedFiles(DialogInterface dialog, int which) {
        // Only the positive button deletes; any other button just dismisses the dialog at the end.
        if (which == DialogInterface.BUTTON_POSITIVE) {

            SparseBooleanArray checkedItems = mAdapter.getCheckedItems();
            boolean success = true;
            ArrayList<String> deletedPaths = new ArrayList<>();

            // Each checked file is deleted from disk. Only after a successful delete are its
            // database row and thumbnail removed and its path collected for the MediaStore update.
            for (int i = checkedItems.size() - 1; i >= 0; i--) {

                try {
                    if (checkedItems.get(checkedItems.keyAt(i))) {

                        MediaFileData mediaFileData = mAdapter.getItem(checkedItems.keyAt(i));

                        if (mediaFileData == null) continue;

                        File victim = new File(mediaFileData.getFolderPath(),
                                mediaFileData.getDisplayName());

                        MediaUtils.log("[FILE DELETE] PATH = " + victim.getAbsolutePath());

                        try {
                            if (victim.delete()) {
                                String path = victim.getAbsolutePath();
                                MediaDatabase mediaDB = MediaDatabase.getInstance();
                                mediaDB.removeMediaFile(path);
                                deletedPaths.add(path);

                                // remove thumb
                                String fileName = PathUtils.removeExtension(mediaFileData.getDisplayName());
                                fileName = fileName.replace("\"", "") + ".png";
                                File thumb = new File(StoragePaths.thumbDir, fileName);

                                if (thumb.exists()) {
                                    thumb.delete();
                                }

                            } else {
                                // A false return from File.delete marks the batch as failed, and
                                // the error dialog appears once after the loop. An exception is
                                // only logged.
                                success = false;
                            }
                        } catch (SecurityException e) {
                            MediaUtils.logError("[FILE DELETE] SecurityException = " + e);
                        } catch (Exception e) {
                            MediaUtils.logError("[FILE DELETE] Exception = " + e);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // ignore
                }
            }

            if (!success) {
                showDeleteErrorDialog();
            }

            if (deletedPaths.size() > 0) {
                // The MediaStore update happens once for all successfully deleted paths, and is
                // skipped when none were deleted.
                MediaStoreUtils.deleteByPaths(this, deletedPaths.toArray(new String[deletedPaths.size()]));
            }

            // Check marks are cleared before selection mode is toggled off. The list is then
            // reloaded from the database 100 ms later, so deleted rows disappear.
            mAdapter.clearChecked();
            setActionMode(-1);
            if (mMediaHandler != null) {
                mMediaHandler.sendEmptyMessageDelayed(301, 100);
            }
        }
        dialog.dismiss();
    }

    private void dismissPropertiesDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showPropertiesDialog(int title, int message, View view) {
        MessageDialog dialog = (MessageDialog) getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_PROPERTIES");

        if (dialog == null) {
            // The view may be null, in which case the title and message resources carry an error
            // text instead; the reuse-by-tag pattern matches the other dialogs.
            dialog = MessageDialog.newInstanceWithView(
                    title, message, view, R.string.dialog_btn_ok, 0, false);

            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_PROPERTIES");
        }

        dialog.setClickListener(new DismissClickListener(this));
    }

    private static class DismissClickListener implements DialogInterface.OnClickListener {
        WeakReference<MediaFileActivity> ref;

        DismissClickListener(MediaFileActivity activity) {
            this.ref = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MediaFileActivity activity = ref.get();
            if (activity != null) {
                activity.dismissPropertiesDialog(dialog, which);
            }
        }
    }
}
