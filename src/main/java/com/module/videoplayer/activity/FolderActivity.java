/*
 * Shows the folders that hold videos and lets the user open one, search videos by name, or select
 * folders to delete or to total up their videos. Loading runs in two stages joined through
 * FolderHandler on the main thread. A StorageScanner pass posts code 400, which queues a
 * FolderListLoader on the single-thread mLoader. That loader's result posts 401, which replaces
 * mFolders and refreshes the adapter. Loading begins only once storage permission is granted,
 * either at startup or after the permission dialog's request, while returns from MediaFileActivity
 * regroup the folders without a scan.
 */
package com.module.videoplayer.activity;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.module.videoplayer.data.FolderData;
import com.module.videoplayer.data.MediaFileData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapter.FolderListAdapter;
import app.adapter.SearchResultAdapter;
import app.callback.RecyclerTouchListener;
import app.config.Preferences;
import app.config.StoragePaths;
import app.dialog.MessageDialog;
import app.gl.MediaDatabase;
import app.media.MediaStoreUtils;
import app.media.MediaUtils;
import app.media.PathUtils;
import app.media.StorageScanner;
import app.task.FolderListLoader;
import kr.co.erin.videoplayer.R;

/**
 * The launcher: the folders that hold videos, each with its video count. The videos come from
 * MediaStore, or from a file scan of the storage roots on a rescan; the scanners store them in
 * MediaDatabase and FolderListLoader groups them by folder.
 */
public class FolderActivity extends AdBannerActivity implements View.OnClickListener {

    /**
     * The permission code is matched in onRequestPermissionsResult, and REQUEST_CODE_MEDIAFILE in
     * onActivityResult to regroup the folders after a folder screen closes.
     */
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 6000;
    private static final int REQUEST_CODE_MEDIAFILE = 500;

    /**
     * The adapter is built over this same list; handleFolderMessage replaces its contents in
     * place, and the field is final, so the list object is never swapped.
     */
    private final ArrayList<FolderData> mFolders = new ArrayList<>();
    private FolderListAdapter mAdapter;
    private LinearLayout mOptionLayout;
    private ActionBar mActionBar;
    /**
     * Set to null in onDestroy; sendMessage checks it, so scanner or loader callbacks that arrive
     * after destruction are dropped.
     */
    private FolderHandler mFolderHandler;
    private final StorageScanner mScanner = new StorageScanner();
    /**
     * One worker thread, so FolderListLoader runs queue one after another instead of overlapping.
     * It is shut down in onDestroy.
     */
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor();
    /**
     * Built in onCreateOptionsMenu and anchored to the search field; it lists live name matches as
     * the user types.
     */
    private ListPopupWindow mSuggestions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);

        mFolderHandler = new FolderHandler(this);
        mOptionLayout = findViewById(R.id.folder_ll_buttons);
        findViewById(R.id.folder_btn_option_delete).setOnClickListener(this);
        findViewById(R.id.folder_btn_option_info).setOnClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.folder_rv_contents);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FolderListAdapter(this, mFolders);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In selection mode a tap toggles the row's check instead of opening the folder.
                if (mAdapter.isSelectionMode()) {
                    mAdapter.setChecked(position, !mAdapter.isChecked(position));
                    mAdapter.notifyDataSetChanged();
                } else {
                    FolderData folder = mAdapter.getItem(position);
                    if (folder != null) {
                        // Passes on this activity's own KEYS_INTENT_FROM unchanged (700 when
                        // absent), with no playback bundle.
                        openFolder(folder.getFolderPath(), getIntent().getIntExtra("KEYS_INTENT_FROM", 700), null);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press toggles selection mode through setActionMode, so a long press while
                // already selecting leaves selection mode.
                setActionMode(position);
            }
        }));

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.action_label_folder);
        }

        // The floating player comes back through here: 701 and 702 open the video's folder,
        // and 701 also hands on the playback state that MediaFileActivity turns into a player start.
        int from = getIntent().getIntExtra("KEYS_INTENT_FROM", 700);
        // This runs before the permission check, so the folder screen opens even while the folder
        // list itself waits for permission.
        if (from == 701 || from == 702) {
            openFolder(getIntent().getStringExtra("KEYS_INTENT_FOLDER_PATH"), from,
                    getIntent().getBundleExtra("KEYS_INTENT_BUNDLE"));
        }

        // Without permission nothing loads here. The dialog's OK button requests the permission,
        // and onRequestPermissionsResult then starts the load.
        if (hasStoragePermission()) {
            loadVideos(false);
        } else {
            showStoragePermissionDialog();
        }
    }

    @Override
    public void onDestroy() {
        if (mFolderHandler != null) {
            // Drops queued 400 and 401 messages so that none reaches the activity after it is
            // gone.
            mFolderHandler.removeCallbacksAndMessages(null);
            mFolderHandler = null;
        }
        // Interrupts a FolderListLoader that is still running. Any result it still sends is
        // dropped by sendMessage, because mFolderHandler is now null.
        mLoader.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; the activity closes only when it is not selecting.
        if (mAdapter.isSelectionMode()) {
            setActionMode(-1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Files may have been deleted or played in the folder: the counts and badges are read again.
        if (requestCode == REQUEST_CODE_MEDIAFILE && hasStoragePermission()) {
            // Only regroups the stored videos; no storage scan runs.
            loadFolders();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_STORAGE) {
            // Checks the permissions again instead of reading grantResults, so every entry in
            // StoragePaths.storagePermissions must be granted before loading starts.
            if (hasStoragePermission()) {
                loadVideos(false);
            } else {
                Toast.makeText(this, R.string.toast_must_accept_required, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_folder, menu);
        // The popup, its adapter and the query listener are rebuilt whenever the menu is created,
        // and each rebuild replaces the previous mSuggestions.
        final SearchView searchView = (SearchView) menu.findItem(R.id.folder_menu_search).getActionView();
        final SearchResultAdapter suggestionAdapter = new SearchResultAdapter(this, R.layout.listview_popupitem_search, index -> {
            // The callback receives a row index, and the file is read back from the popup's own
            // adapter before the popup closes.
            MediaFileData file = (MediaFileData) mSuggestions.getListView().getAdapter().getItem(index);
            mSuggestions.dismiss();
            Intent intent = new Intent(this, SearchResultActivity.class);
            // Picking a suggestion opens SearchResultActivity for that one file's path, while
            // submitting the query opens it for the typed text.
            intent.putExtra("KEYS_INTENT_VIDEO_PATH", file.getFilePath());
            startActivity(intent);
        });
        mSuggestions = new ListPopupWindow(this);
        mSuggestions.setAnchorView(searchView);
        mSuggestions.setAdapter(suggestionAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSuggestions.dismiss();
                Intent intent = new Intent(FolderActivity.this, SearchResultActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Each change rebuilds the list from scratch. An empty query adds nothing, and the
                // popup closes whenever no name matches.
                suggestionAdapter.clear();
                if (text.length() > 0) {
                    suggestionAdapter.addAll(findVideos(text));
                }
                if (suggestionAdapter.isEmpty()) {
                    mSuggestions.dismiss();
                } else {
                    mSuggestions.show();
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.folder_menu_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        } else if (item.getItemId() == R.id.folder_menu_rescan) {
            // Without storage permission the rescan does nothing, yet the item still counts as
            // handled.
            if (hasStoragePermission()) {
                loadVideos(true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Both buttons act on the stored videos of the checked folders. A checked folder with no
        // stored videos therefore counts as nothing chosen, and only the toast appears.
        ArrayList<MediaFileData> files = checkedFolderFiles();
        if (files.isEmpty()) {
            Toast.makeText(this, R.string.toast_choose_file_or_folder, Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.folder_btn_option_delete) {
            showDeleteConfirmDialog();
        } else if (view.getId() == R.id.folder_btn_option_info) {
            // Sums the byte sizes of every video in the checked folders: files of 1,000 and 2,500
            // bytes give 3,500, which MediaUtils.formatSize then formats.
            long totalSize = 0;
            for (MediaFileData file : files) {
                totalSize += file.getFileSize();
            }
            View infoView = LayoutInflater.from(this).inflate(R.layout.view_choose_several_infomation, null);
            ((TextView) infoView.findViewById(R.id.infoseveral_tv_title)).setText(R.string.dialog_title_property);
            ((TextView) infoView.findViewById(R.id.infoseveral_tv_contains_desc))
                    .setText(String.format(getString(R.string.format_videos), files.size()));
            ((TextView) infoView.findViewById(R.id.infoseveral_tv_totalsize_desc)).setText(MediaUtils.formatSize(totalSize));
            // Shows only an OK button; its click goes to onDialogClick, which acts only when it
            // finds a permission or delete dialog by tag.
            MessageDialog dialog = MessageDialog.newInstanceWithView(R.string.dialog_title_info, 0, infoView, R.string.dialog_btn_ok, 0, false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_PROPERTIES");
            dialog.setClickListener(new DialogListener(this));
        }
    }

    private boolean hasStoragePermission() {
        // Any missing permission fails the whole check, and an empty permission set counts as
        // granted.
        for (String permission : StoragePaths.storagePermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void showStoragePermissionDialog() {
        // Reuses a permission dialog that the fragment manager already holds, for example after
        // the activity is recreated, instead of stacking a second one. In both cases it sets a
        // listener bound to this activity instance.
        MessageDialog dialog = (MessageDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_PERMISSION");
        if (dialog == null) {
            dialog = MessageDialog.newInstance(R.string.dialog_title_rights, R.string.dialog_desc_access_rights, R.string.dialog_btn_ok, 0, false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_PERMISSION");
        }
        dialog.setClickListener(new DialogListener(this));
    }

    /** MediaStore's videos, or with rescan a file scan of every storage root. */
    private void loadVideos(boolean rescan) {
        if (rescan) {
            // Both paths report the same way: the scanner's file list is ignored, and code 400
            // triggers regrouping from what the scanner stored.
            mScanner.startScan(this, fileList -> sendMessage(400, null), null, 0);
        } else {
            mScanner.startDataLoad(this, fileList -> sendMessage(400, null), 0);
        }
    }

    private void loadFolders() {
        // The loader runs on mLoader, and its folders come back as code 401, so mFolders is only
        // changed on the main thread.
        mLoader.execute(new FolderListLoader(this, null, folders -> sendMessage(401, folders)));
    }

    private void sendMessage(int what, Object obj) {
        // Reads the field once into a local, so onDestroy setting it to null between the check and
        // the send cannot cause a null dereference.
        Handler handler = mFolderHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }

    @SuppressWarnings("unchecked")
    private void handleFolderMessage(Message msg) {
        if (msg.what == 400) {
            loadFolders();
        } else if (msg.what == 401) {
            mFolders.clear();
            // The obj is the folder list that FolderListLoader passed back; this cast relies on
            // code 401 being sent only from loadFolders.
            mFolders.addAll((ArrayList<FolderData>) msg.obj);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void openFolder(String folderPath, int from, Bundle bundle) {
        Intent intent = new Intent(this, MediaFileActivity.class);
        intent.putExtra("KEYS_INTENT_FOLDER_PATH", folderPath);
        intent.putExtra("KEYS_INTENT_FROM", from);
        if (bundle != null) {
            intent.putExtra("KEYS_INTENT_BUNDLE", bundle);
        }
        // Started for a result so that returning from the folder screen reaches onActivityResult
        // and refreshes the counts.
        startActivityForResult(intent, REQUEST_CODE_MEDIAFILE);
    }

    /** The stored videos whose names hold the text, hidden folders left out unless shown. */
    private ArrayList<MediaFileData> findVideos(String text) {
        ArrayList<MediaFileData> found = new ArrayList<>();
        ArrayList<MediaFileData> files = MediaDatabase.getInstance().getMediaFiles();
        if (files != null) {
            String lowerText = text.toLowerCase();
            boolean showHidden = Preferences.isShowHiddenFile(this);
            for (MediaFileData file : files) {
                // A case-insensitive substring match on the display name only, not the path: "Cat"
                // matches "my_cat.mp4". A null list from MediaDatabase gives an empty result.
                if (file.getDisplayName().toLowerCase().contains(lowerText)
                        && (showHidden || !MediaUtils.isHiddenPath(new File(file.getFilePath())))) {
                    found.add(file);
                }
            }
        }
        // Sorted with MediaUtils.NameComparator before being shown as suggestions.
        Collections.sort(found, new MediaUtils.NameComparator());
        return found;
    }

    /** The stored videos of the checked folders. */
    private ArrayList<MediaFileData> checkedFolderFiles() {
        // Collects the checked folders' paths first, then keeps every stored video whose folder
        // path is in that set; the Set keeps each folder only once.
        Set<String> folders = new HashSet<>();
        SparseBooleanArray checkedItems = mAdapter.getCheckedItems();
        for (int i = 0; i < checkedItems.size(); i++) {
            FolderData folder = mAdapter.getItem(checkedItems.keyAt(i));
            // Only entries whose value is true count, because the sparse array can also hold
            // positions mapped to false.
            if (checkedItems.valueAt(i) && folder != null) {
                folders.add(folder.getFolderPath());
            }
        }
        ArrayList<MediaFileData> checked = new ArrayList<>();
        ArrayList<MediaFileData> files = MediaDatabase.getInstance().getMediaFiles();
        if (files != null) {
            for (MediaFileData file : files) {
                if (folders.contains(file.getFolderPath())) {
                    checked.add(file);
                }
            }
        }
        return checked;
    }

    private void showDeleteConfirmDialog() {
        MessageDialog dialog = MessageDialog.newInstance(R.string.dialog_title_delete, R.string.dialog_delete_file,
                R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
        dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE_FILES");
        dialog.setClickListener(new DialogListener(this));
    }

    /** Deletes the videos of the checked folders, as MediaFileActivity deletes its checked files. */
    private void deleteCheckedFolders() {
        boolean success = true;
        ArrayList<String> sweep = new ArrayList<>();
        for (MediaFileData file : checkedFolderFiles()) {
            // The file is rebuilt from its folder path plus its display name, not taken from
            // getFilePath.
            File victim = new File(file.getFolderPath(), file.getDisplayName());
            // Only files that were actually deleted are removed from MediaDatabase and queued for
            // MediaStore. A failure does not stop the loop; it only sets success to false.
            if (victim.delete()) {
                MediaDatabase.getInstance().removeMediaFile(victim.getAbsolutePath());
                sweep.add(victim.getAbsolutePath());
                // The thumbnail in StoragePaths.thumbDir is named from the display name passed
                // through PathUtils.removeExtension, with double quotes removed and ".png"
                // appended.
                File thumb = new File(StoragePaths.thumbDir, PathUtils.removeExtension(file.getDisplayName()).replace("\"", "") + ".png");
                if (thumb.exists()) {
                    thumb.delete();
                }
            } else {
                success = false;
            }
        }
        if (sweep.size() > 0) {
            // MediaStore entries for all deleted paths are removed in one call, which is skipped
            // when nothing was deleted.
            MediaStoreUtils.deleteByPaths(this, sweep.toArray(new String[0]));
        }
        if (!success) {
            // A single error dialog covers any number of failed files.
            String message = getString(R.string.dialog_delete_result_error) + "\n\n" + getString(R.string.dialog_android_kitkat_sdcard);
            MessageDialog dialog = MessageDialog.newInstanceWithMessage(R.string.dialog_title_info, message, R.string.dialog_btn_ok, 0, false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE_EXCEPTION");
            dialog.setClickListener(new DialogListener(this));
        }
        // Checks are cleared before setActionMode(-1) toggles selection mode off. The folder list
        // is then regrouped from the updated database.
        mAdapter.clearChecked();
        setActionMode(-1);
        loadFolders();
    }

    private void onDialogClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The dialog that was answered is identified by its fragment tag, and the permission
            // dialog is checked first.
            if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_PERMISSION") != null) {
                ActivityCompat.requestPermissions(this, StoragePaths.storagePermissions, REQUEST_CODE_PERMISSION_STORAGE);
            } else if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE_FILES") != null) {
                deleteCheckedFolders();
            }
        }
        // Every button, positive or not, ends by dismissing the dialog.
        dialog.dismiss();
    }

    /** A long press enters selection mode with that row checked; -1 leaves it. */
    private void setActionMode(int position) {
        // Without an action bar the selection mode never changes, so long presses do nothing.
        if (mActionBar == null) return;
        // Toggles the mode first and marks the row afterwards.
        mAdapter.toggleSelectionMode();
        if (position >= 0) {
            mAdapter.setChecked(position, true);
        }
        mAdapter.notifyDataSetChanged();

        if (mAdapter.isSelectionMode()) {
            mOptionLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_up));
            mOptionLayout.setVisibility(View.VISIBLE);
            View actionBarLayout = LayoutInflater.from(this).inflate(R.layout.view_actionbar_choose, null);
            AppCompatCheckBox allChooseCb = actionBarLayout.findViewById(R.id.actionbar_cb_choose);
            // The select-all box checks or unchecks every row at once.
            allChooseCb.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                mAdapter.setAllChecked(isChecked);
                mAdapter.notifyDataSetChanged();
            });
            // The close icon runs the same toggle as Back.
            actionBarLayout.findViewById(R.id.actionbar_iv_close).setOnClickListener(v -> setActionMode(-1));
            mActionBar.setCustomView(actionBarLayout);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        } else {
            mOptionLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_down));
            mOptionLayout.setVisibility(View.GONE);
            // Restores the plain title in place of the custom checkbox bar.
            mActionBar.setTitle(R.string.action_label_folder);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    /** Holds the activity weakly. Codes: 400 the scan stored its videos, 401 the folders are grouped. */
    public static class FolderHandler extends Handler {
        /**
         * A weak reference, so pending messages do not keep a destroyed activity in memory; once
         * the activity is collected, messages do nothing.
         */
        private final WeakReference<FolderActivity> ref;

        public FolderHandler(FolderActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FolderActivity activity = ref.get();
            if (activity != null) {
                activity.handleFolderMessage(msg);
            }
        }
    }

    /**
     * Routes every dialog button to onDialogClick through a weak reference, in the same way as
     * FolderHandler.
     */
    private static class DialogListener implements DialogInterface.OnClickListener {
        private final WeakReference<FolderActivity> ref;

        DialogListener(FolderActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            FolderActivity activity = ref.get();
            if (activity != null) {
                activity.onDialogClick(dialog, which);
            }
        }
    }
}
