/*
 * Lists the media files in the app's media database that match a file path or a search query, and
 * lets the user play, inspect or delete them. onCreate and message 301 of ResultHandler run the
 * same lookup. Each builds a selection string, drops files whose folder name starts with a dot
 * unless hidden files are shown, sorts by name and fills the list handed to MediaFileListAdapter.
 * Thumbnail and media-info tasks go to a one-thread executor, while list redraws and reloads are
 * posted to the handler as messages 300 and 301. A long press enters selection mode and shows the
 * delete and info buttons, which act on the adapter's checked positions; dialogs report back
 * through weakly held listeners.
 */
package com.module.videoplayer.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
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
import app.config.Preferences;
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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.co.erin.videoplayer.R;

/**
 * Also acts as the click listener for the two buttons in the bottom bar; onClick tells them apart
 * by view id.
 */
public class SearchResultActivity extends AdBannerActivity implements View.OnClickListener {

	// ActionBar
	private ActionBar actionBar = null;
	// MediaFileListView
	private ArrayList<MediaFileData> mediaFiles = new ArrayList<MediaFileData>();
	/**
	 * Holds the selection mode and the checked positions that the delete and info buttons read. It
	 * is built on the same mediaFiles list that reloads refill in place.
	 */
	private MediaFileListAdapter resultAdapter;
	private RecyclerView.LayoutManager layoutManager;
	private TextView noVideoText;
	private RecyclerView recyclerView;
	// Executor
	private ThreadPoolExecutor executor = null;
	// Handler
	private ResultHandler handler = null;
	// Information
	private String filePath = "";
	/**
	 * Used only when filePath is null or empty, because a non-empty path takes precedence both in
	 * the lookup and in the title.
	 */
	private String query = "";
	/**
	 * Bottom bar with the delete and info buttons, shown only while the adapter is in selection
	 * mode.
	 */
	private LinearLayout buttonLayout;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MediaUtils.log("[SearchResultActivity][onConfigurationChanged]");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Content View
		setContentView(R.layout.activity_searchresult);

		// Parse Intent
		handleIntent(getIntent());
		// Create Executor
		createExecutor();
		// Handler
		handler = new ResultHandler(this);
		// Layout
		buttonLayout = findViewById(R.id.searchresult_ll_buttons);
		
		// Both buttons route to this activity's onClick.
		findViewById(R.id.searchresult_btn_option_delete).setOnClickListener(this);
		findViewById(R.id.searchresult_btn_option_info).setOnClickListener(this);
		// Get MediaFileDatas
		String select = "";
		MediaDatabase db = MediaDatabase.getInstance();
		// A path matches exactly and a query matches as a substring. Single quotes are doubled for
		// the SQL string literal, so the query it's becomes LIKE '%it''s%'. With neither set, the
		// selection stays empty and is passed as is.
		if (filePath != null && filePath.length() > 0) {
			select = "DB_RECORD_FILEPATH" + " = " + "'" + filePath.replace("'", "''") + "'";
		} else if (query != null && query.length() > 0) {
			select = "DB_RECORD_DISPLAYNAME" + " LIKE " + "'%" + query.replace("'", "''") + "%'";
		}
		ArrayList<MediaFileData> files = db.getMediaFilesBySelection(select);
		if (files != null) {
			// Hidden entries are dropped by their folder: an item is skipped when the name
			// PathUtils.getFileName returns for its folder path starts with a dot.
			if (!Preferences.isShowHiddenFile(SearchResultActivity.this)) {
				int size = files.size();
				for (int i = 0; i < size; i++) {
					if (!PathUtils.getFileName(files.get(i).getFolderPath()).startsWith(".")) {
						mediaFiles.add(files.get(i));
					}
				}
			} else {
				mediaFiles.addAll(files);
			}
		}
		// Sorting happens after filtering, so adapter positions follow this name order.
		Collections.sort(mediaFiles, new MediaUtils.NameComparator());

		// MediaFiles View
		recyclerView = findViewById(R.id.searchresult_rv_contents);
		// Tells RecyclerView that item changes do not alter its own size, letting it skip a layout
		// pass.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(SearchResultActivity.this);
		recyclerView.setLayoutManager(layoutManager);

		// Set MediaFiles Adapter
		resultAdapter = new MediaFileListAdapter(this, mediaFiles);
		recyclerView.setAdapter(resultAdapter);
		
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// In selection mode a tap only flips that position's check mark; the redraw comes
				// 100 ms later through message 300.
				if (resultAdapter.isSelectionMode()) {
					resultAdapter.setChecked(position, !resultAdapter.isChecked(position));
					handler.sendEmptyMessageDelayed(300, 100);
				} else {
					// Outside selection mode the tapped file opens in PlayerActivity with an
					// absolute path built from folder and display name. Request code 400 makes
					// onActivityResult reload the list when the player returns.
					MediaFileData target = mediaFiles.get(position);
					Intent details = new Intent(SearchResultActivity.this, PlayerActivity.class);
					details.putExtra("KEYS_INTENT_VIDEO_PATH", new File(target.getFolderPath(), target.getDisplayName()).getAbsolutePath());
					details.putExtra("KEYS_INTENT_FROM_EXTERNAL", false);
					startActivityForResult(details, 400);
					// Message 301 also re-reads the list 100 ms after the player is launched.
					handler.sendEmptyMessageDelayed(301, 100);
				}				
			}

			@Override
			public void onItemLongClick(View view, int position) {
				// A long press switches selection mode on or off and checks the pressed position.
				toggleSelectionMode(position);				
			}

		}));

		noVideoText = findViewById(R.id.searchresult_tv_novideo);
		// With no results, the empty-text view is shown in place of the list.
		if (mediaFiles == null || mediaFiles.size() == 0) {
			noVideoText.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}

		// Create Thumbnail
		int size = mediaFiles.size();
		// Queues background work for each result on the one-thread executor, so the tasks run one
		// after another in list order.
		for (int i = 0; i < size; i++) {
			MediaFileData target = mediaFiles.get(i);
			// The thumbnail name is the display name without its extension and double quotes, plus
			// .png, so clip.mp4 maps to clip.png in StoragePaths.thumbDir. onDeleteConfirmed
			// builds the same name to remove it.
			String thumbnail = PathUtils.removeExtension(target.getDisplayName()).replace("\"", "") + ".png";
			File thumbnailFile = new File(StoragePaths.thumbDir, thumbnail);
			File file = new File(target.getFolderPath(), target.getDisplayName());
			if (!thumbnailFile.exists()) {
				// A writer is queued only when no thumbnail file exists yet; it receives the
				// handler along with the path and the stored duration.
				ThumbnailWriter writer = new ThumbnailWriter(file.getAbsolutePath(), target.getDuration(), handler);
				executor.execute(writer);
			}
			// Media info is loaded when the long video codec name is missing or empty, or when no
			// audio index array is recorded.
			if (target.getVideoCodecLong() == null || target.getVideoCodecLong().length() == 0 || target.getAudioIndices() == null) {
				MediaInfoLoader infoLoader = new MediaInfoLoader(file.getAbsolutePath());
				executor.execute(infoLoader);
			}
		}

		actionBar = getSupportActionBar();
		// The title shows the base name of the path, else the query, else the plain search label.
		if (actionBar != null) {
			String title = "";
			if (filePath != null && filePath.length() > 0) {
				title = String.format(getString(R.string.format_search_for), PathUtils.getBaseName(filePath));
			} else if (query != null && query.length() > 0) {
				title = String.format(getString(R.string.format_search_for), query);
			} else {
				title = getString(R.string.action_label_search);
			}
			actionBar.setTitle(title);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		}
		
		// Bar visibility follows the adapter's selection state at creation.
		if (resultAdapter.isSelectionMode()) {
			buttonLayout.setVisibility(View.VISIBLE);
		} else {
			buttonLayout.setVisibility(View.GONE);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so this activity contributes no menu entries.
		return true;
	}
	

	@Override
	public void onDestroy() {
		// Terminate Executor
		if (executor != null) {
			// shutdown refuses new tasks but lets those already queued finish on the worker
			// thread.
			executor.shutdown();
			executor = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new query or path is stored and the list re-read for it.
		handleIntent(intent);
		// The reload runs through the handler as message 301, the same path used after playback
		// and deletion.
		handler.sendEmptyMessage(301);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home-as-up arrow closes this screen.
			case android.R.id.home:
				finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Passing 0 for both animations turns off the transition when leaving.
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	public void onResume() {
		// Passing 0 for both animations turns off the transition when returning.
		overridePendingTransition(0, 0);
		super.onResume();
	}
	
	/**
	 * Show Message Dialog
	 */
	private void showDeleteDialog(String pathname) {
		// Reuses a delete dialog the fragment manager already holds under this tag, such as one
		// restored after recreation, instead of showing a second one. The listener is set in both
		// cases so the dialog reports to this activity.
		MessageDialog dialog = (MessageDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE_FILES");
		if (dialog == null) {
			String message = String.format(getString(R.string.dialog_delete_file));
			// The selected names are appended below the prompt after a blank line.
			message += "\n\n" + pathname;
			dialog = MessageDialog.newInstanceWithMessage(R.string.dialog_title_delete, message,
					R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
			dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE_FILES");
		}
		dialog.setClickListener(new DeleteConfirmListener(this));
	}
	
	/**
	 * dismiss dialog
	 * 
	 * @param dialog
	 * @param which
	 */
	private void dismissDialog(DialogInterface dialog, int which) {
		// Called from DismissClickListener; the properties dialog closes whichever button was
		// pressed.
		dialog.dismiss();
	}
	
	/**
	 * handleIntent
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		final String action = intent.getAction();
		// A search intent takes its text from SearchManager.QUERY. Any other intent is read as a
		// path request and leaves query as it was.
		if (Intent.ACTION_SEARCH.equals(action)) {
			// A search replaces an earlier path, which would otherwise take precedence.
			filePath = null;
			query = intent.getStringExtra(SearchManager.QUERY);
			MediaUtils.log("[handleIntent] query = " + query);
		} else {
			filePath = intent.getStringExtra("KEYS_INTENT_VIDEO_PATH");
			MediaUtils.log("[handleIntent] FILEPATH = " + filePath);
		}
	}
	
	/**
	 * show exception dialog when a file could not be deleted
	 */
	private void showDeleteExceptionDialog() {
		MessageDialog dialog = (MessageDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE_EXCEPTION");
		if (dialog == null) {
			String message = String.format(getString(R.string.dialog_delete_result_error));
			// The error text is followed by a second message string after a blank line.
			message += "\n\n" + String.format(getString(R.string.dialog_android_kitkat_sdcard));
			dialog = MessageDialog.newInstanceWithMessage(R.string.dialog_title_info, message,
					R.string.dialog_btn_ok, 0, false);
			dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE_EXCEPTION");
		}
		// Reattached on each call, as in showDeleteDialog.
		dialog.setClickListener(new ExceptionDialogListener(this));
	}
	
	/**
	 * Handle Message for result Handler
	 * 
	 * @param msg
	 */
	private void handleResultMessage(Message msg) {
		MediaUtils.log("[searchResultHandleMessage] what = " + msg.what);
		// 300 only redraws the current list. 301 re-runs the onCreate lookup with the current
		// filePath and query, then redraws.
		switch (msg.what) {
	
		// Update list view
		case 300:
			resultAdapter.notifyDataSetChanged();
			break;
	
		// Reload from database
		case 301:
			// Clearing first means the list shared with the adapter holds only the fresh results.
			mediaFiles.clear();
	
			// Get MediaFileDatas
			String select = "";
			MediaDatabase db = MediaDatabase.getInstance();
			if (filePath != null && filePath.length() > 0) {
				select = "DB_RECORD_FILEPATH" + " = " + "'" + filePath.replace("'", "''") + "'";
			} else if (query != null && query.length() > 0) {
				select = "DB_RECORD_DISPLAYNAME" + " LIKE " + "'%" + query.replace("'", "''") + "%'";
			}
			ArrayList<MediaFileData> files = db.getMediaFilesBySelection(select);
			if (files != null) {
				// Same hidden-folder rule as in onCreate.
				if (!Preferences.isShowHiddenFile(SearchResultActivity.this)) {
					int size = files.size();
					for (int i = 0; i < size; i++) {
						if (!PathUtils.getFileName(files.get(i).getFolderPath()).startsWith(".")) {
							mediaFiles.add(files.get(i));
						}
					}
				} else {
					mediaFiles.addAll(files);
				}
			}
			Collections.sort(mediaFiles, new MediaUtils.NameComparator());
			resultAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	/**
	 * Dismiss exception dialog
	 * 
	 * @param dialog
	 * @param which
	 */
	private void dismissExceptionDialog(DialogInterface dialog, int which) {
		// Called from ExceptionDialogListener; any button closes the dialog.
		dialog.dismiss();
	}
	
	/**
	 * Change Selection Mode on/off
	 * 
	 * @param position
	 */
	private void toggleSelectionMode(int position) {
		// Does nothing while the action bar or the adapter is missing. A position of -1, used by
		// the close icon and after deletion, checks no item.
		if (actionBar != null && resultAdapter != null) {
			resultAdapter.toggleSelectionMode();
			if (position >= 0) {
				resultAdapter.setChecked(position, true);
			}
			// The redraw is posted 100 ms later as message 300.
			handler.sendEmptyMessageDelayed(300, 100);
			if (resultAdapter.isSelectionMode()) {
				// Entering selection mode slides the button bar up and replaces the title with a
				// custom view that holds a select-all box and a close icon.
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
				buttonLayout.startAnimation(animation);
				buttonLayout.setVisibility(View.VISIBLE);
				View customView = LayoutInflater.from(this).inflate(R.layout.view_actionbar_choose, null);
				AppCompatCheckBox selectAll = customView.findViewById(R.id.actionbar_cb_choose);
				selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Passes the box state to the adapter's setAllChecked, then schedules a
						// redraw.
						resultAdapter.setAllChecked(isChecked);
						handler.sendEmptyMessageDelayed(300, 100);
					}
				});
				View close = customView.findViewById(R.id.actionbar_iv_close);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The close icon leaves selection mode through the same toggle.
						toggleSelectionMode(-1);
					}
				});
				actionBar.setCustomView(customView);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			} else {
				// Leaving selection mode slides the bar down and restores the home arrow and the
				// title.
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
				buttonLayout.startAnimation(animation);
				buttonLayout.setVisibility(View.GONE);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			}
		}
	}
			
	/**
	 * Create the single-thread executor used for thumbnail and media info tasks.
	 */
	private void createExecutor() {					
		
		// Created once; a later call keeps the existing executor.
		if (executor == null) {
			LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
			int core = Runtime.getRuntime().availableProcessors();
			MediaUtils.log("[ContentInfo] core_processors = " + core);
			// Pool size is fixed at one whatever the processor count, which is only logged. With
			// core and maximum sizes equal, the 5 second keep-alive does not retire that thread,
			// and the unbounded queue holds further tasks until it is free.
			int poolSize = 1;
			executor = new ThreadPoolExecutor(poolSize, poolSize, 5, TimeUnit.SECONDS, workQueue);
		}
	}
	
	/**
	 * On Delete Confirm.
	 * 
	 * @param which
	 * @param dialog
	 */
	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		// Only the positive button deletes; any other button just closes the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			SparseBooleanArray checkedItems = resultAdapter.getCheckedItems();
			MediaDatabase mediaDB = MediaDatabase.getInstance();
			boolean result = true;
			ArrayList<String> paths = new ArrayList<String>();
			// Walks the adapter's checked map from the last entry down and skips positions stored
			// as false.
			for (int i = checkedItems.size() - 1; i >= 0; i--) {
				if (checkedItems.get(checkedItems.keyAt(i))) {
					MediaFileData target = resultAdapter.getItem(checkedItems.keyAt(i));
					File deleteFile = new File(target.getFolderPath(), target.getDisplayName());
					MediaUtils.log("[FILE DELETE] PATH = " + deleteFile.getAbsolutePath());
					try {
						// A failed delete marks the batch as failed, so the error dialog appears
						// once at the end; that file's database record and thumbnail stay.
						if (!deleteFile.delete()) {
							result = false;
						} else {
							// After a successful delete, the database record is removed, the path
							// is kept for the MediaStore update and the thumbnail, named as in
							// onCreate, is removed.
							String path = deleteFile.getAbsolutePath();
							mediaDB.removeMediaFile(path);
							paths.add(path);
							String thumbnail = PathUtils.removeExtension(target.getDisplayName()).replace("\"", "") + ".png";
							File thumbnailFile = new File(StoragePaths.thumbDir, thumbnail);
							if (thumbnailFile.exists()) {
								thumbnailFile.delete();
							}
						}
					} catch (SecurityException e) {
						// Exceptions are only logged; they do not mark the batch as failed and
						// show no error dialog.
						MediaUtils.logError("[FILE DELETE] SecurityException = " + e);
					} catch (Exception e) {
						MediaUtils.logError("[FILE DELETE] Exception = " + e);
					}
				}
			}
			if (!result) {
				showDeleteExceptionDialog();				
			}
			// MediaStore is updated in one call for all removed paths, and only when at least one
			// file was deleted.
			if (paths.size() > 0) {
				MediaStoreUtils.deleteByPaths(this, paths.toArray(new String[paths.size()]));
			}
			// Checks are cleared and selection mode is left before the reload, which runs 100 ms
			// later as message 301.
			resultAdapter.clearChecked();
			toggleSelectionMode(-1);
			handler.sendEmptyMessageDelayed(301, 100);
		}
		// The dialog closes for any button.
		dialog.dismiss();
	}
	
	/**
	 * show Properties Dialog..
	 * 
	 * @param titleId
	 * @param messageId
	 * @param messageView
	 */
	private void showPropertiesDialog(int titleId, int messageId, View messageView) {
		// Same tag-based reuse and listener reattachment as the delete dialog. onClick passes
		// either a view with zero ids, or a null view with error title and message ids.
		MessageDialog dialog = (MessageDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_PROPERTIES");
		if (dialog == null) {
			dialog = MessageDialog.newInstanceWithView(titleId, messageId, messageView,
					R.string.dialog_btn_ok, 0, false);
			dialog.show(getSupportFragmentManager(), "TAG_DIALOG_PROPERTIES");
		}
		dialog.setClickListener(new DismissClickListener(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 400 marks a return from PlayerActivity, and the list is re-read.
		if (requestCode == 400) {			
			handler.sendEmptyMessage(301);							
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.searchresult_btn_option_delete:
			// Joins the checked display names with a comma and a space, from the highest position
			// down. Checking positions 0 and 2 therefore lists the name at 2 first.
			StringBuilder names = new StringBuilder();
			SparseBooleanArray checkedItems = resultAdapter.getCheckedItems();
			for (int i = checkedItems.size() - 1; i >= 0; i--) {
				if (checkedItems.get(checkedItems.keyAt(i))) {
					MediaFileData target = resultAdapter.getItem(checkedItems.keyAt(i));
					if (names.toString().length() > 0) {
						names.append(", ");
					}
					names.append(target.getDisplayName());
				}
			}
			// With nothing checked, a toast asks for a choice instead of a dialog.
			if (names.toString().length() > 0) {
				showDeleteDialog(names.toString());
			} else {
				Toast.makeText(SearchResultActivity.this, R.string.toast_choose_file_or_folder, Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.searchresult_btn_option_info:
			SparseBooleanArray checkedItems2 = resultAdapter.getCheckedItems();
			// realSize counts entries stored as true, and totalSize sums the sizes of the non-null
			// ones. After the loop, mediaFileData is the last one visited, which is the lowest
			// checked position.
			int size = checkedItems2.size();
			int realSize = 0;
			View messageView = null;
			MediaFileData mediaFileData = null;
			long totalSize = 0;
			for (int i = size - 1; i >= 0; i--) {
				try {
					if (checkedItems2.get(checkedItems2.keyAt(i))) {
						realSize++;
						mediaFileData = resultAdapter.getItem(checkedItems2.keyAt(i));
						if (mediaFileData != null) {
							MediaUtils.log("[onClick] " + mediaFileData.toString());
							totalSize += mediaFileData.getFileSize();
						}
					}
				} catch (java.lang.ArrayIndexOutOfBoundsException e) {
					// Ignored
				}
			}
			int titleId = 0;
			int messageId = 0;
			if (realSize > 0) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				try {
					if (realSize == 1) {
						// A single file without a long video codec name is probed natively. If the
						// native library is not loaded or returns null, an Exception is thrown and
						// the catch below shows the error dialog instead.
						if (mediaFileData.getVideoCodecLong() == null || mediaFileData.getVideoCodecLong().length() == 0) {
							if (ContentInfo.isLoaded()) {
								MediaUtils.log("native_get_content_info");					
								ContentInfo info = ContentInfo.native_get_content_info(mediaFileData.getFilePath());
								if (info == null) {
									MediaUtils.logError("[MediaFileActivity][native_get_content_info] ContentInfo is NULL");
									throw new Exception();
								}
								
								// The loaded values are copied into the item, which is then
								// written to the database through addMediaFile.
								mediaFileData.setRotate(info.getRotate());
								mediaFileData.setVideoCodec(info.getVideoCodec());
								mediaFileData.setVideoCodecLong(info.getVideoCodecLong());
								mediaFileData.setAudioCodecs(info.getAudioCodec());
								mediaFileData.setAudioCodecsLong(info.getAudioCodecLong());
								mediaFileData.setAudioLanguages(info.getAudioLang());
								mediaFileData.setAudioIndices(info.getAudioIndex());
								mediaFileData.setAudioSampleRates(info.getAudioSamplerate());
								mediaFileData.setAudioChannels(info.getAudioChannels());
								mediaFileData.setAudioBitrates(info.getAudioBitrate());
								mediaFileData.setSubtitleIndices(info.getSubtitleIndex());
								mediaFileData.setSubtitleLanguages(info.getSubtitleLang());
								mediaFileData.setSubtitleNames(info.getSubtitleName());
								mediaFileData.setDuration((long) info.getDuration());
								mediaFileData.setVideoBitrate(info.getVideoBitrate());
								mediaFileData.setFrameWidth(info.getFrameWidth());
								mediaFileData.setFrameHeight(info.getFrameHeight());
								mediaFileData.setFrameRate(info.getFrameRate());					
								MediaDatabase.getInstance().addMediaFile(mediaFileData);
							} else {
								throw new Exception();
							}
						}
						messageView = inflater.inflate(R.layout.view_choose_1_file_infomation, null);
						TextView mTitle = messageView.findViewById(R.id.infofile_tv_title);
						TextView mNameD = messageView.findViewById(R.id.infofile_tv_name_desc);
						TextView mLocationD = messageView.findViewById(R.id.infofile_tv_location_desc);
						TextView mSizeD = messageView.findViewById(R.id.infofile_tv_size_desc);
						TextView mModifiedDateD = messageView.findViewById(R.id.infofile_tv_modifieddate_desc);
						TextView mLengthD = messageView.findViewById(R.id.infofile_tv_length_desc);
						mTitle.setText(PathUtils.removeExtension(mediaFileData.getDisplayName()));
						mNameD.setText(mediaFileData.getDisplayName());
						mLocationD.setText(mediaFileData.getFolderPath());
						mSizeD.setText(MediaUtils.formatSize(mediaFileData.getFileSize()));
						File file = new File(mediaFileData.getFolderPath(), mediaFileData.getDisplayName());
						// The modified date comes from the file on disk, not from the database.
						mModifiedDateD.setText(new Date(file.lastModified()).toString());
						mLengthD.setText(MediaUtils.formatDuration(mediaFileData.getDuration()));
						
						// Video frame info...
						TextView mVideocodecD = messageView.findViewById(R.id.infofile_tv_videocodec_desc);
						TextView mResolutionD = messageView.findViewById(R.id.infofile_tv_resolution_desc);
						TextView mFramerateD = messageView.findViewById(R.id.infofile_tv_framerate_desc);
						mVideocodecD.setText(mediaFileData.getVideoCodecLong().toUpperCase());
						// Width and height are shown as, for example, 1920 x 1080.
						mResolutionD.setText(String.format("%d x %d", mediaFileData.getFrameWidth(), mediaFileData.getFrameHeight()));
						// %f prints six decimals, so a frame rate of 29.97 shows as 29.970000.
						mFramerateD.setText(String.format("%f", mediaFileData.getFrameRate()));									
						
						// Audio info...
						int audioCount = 0;
						// audioCount starts as the number of audio indices and counts down as each
						// of the four fixed rows is filled. Two tracks show rows 1 and 2 and hide
						// rows 3 and 4; tracks beyond four are not shown.
						if (mediaFileData.getAudioIndices() != null) {
							audioCount = mediaFileData.getAudioIndices().length;
						}
						((TextView) messageView.findViewById(R.id.infofile_tv_audio)).setText(String.format(getString(R.string.dialog_format_audio_count), audioCount));
						
						TableLayout audio_1 = messageView.findViewById(R.id.infofile_tl_audio_1);
						TableLayout audio_2 = messageView.findViewById(R.id.infofile_tl_audio_2);
						TableLayout audio_3 = messageView.findViewById(R.id.infofile_tl_audio_3);
						TableLayout audio_4 = messageView.findViewById(R.id.infofile_tl_audio_4);
						if (audioCount > 0) {
							audio_1.setVisibility(View.VISIBLE);
							TextView mAudiocodecD_1 = messageView.findViewById(R.id.infofile_tv_audiocodec_desc_1);
							TextView mSamplerateD_1 = messageView.findViewById(R.id.infofile_tv_samplerate_desc_1);
							TextView mBitrateD_1 = messageView.findViewById(R.id.infofile_tv_bitrate_desc_1);
							mAudiocodecD_1.setText(mediaFileData.getAudioCodecs()[0].toUpperCase());
							mSamplerateD_1.setText(String.format("%dHz", mediaFileData.getAudioSampleRates()[0]));
							// The bitrate is divided by 1000, so 128000 shows as 128.0 kbits/sec.
							// The codec, sample rate and bitrate arrays are read at the row's
							// index.
							mBitrateD_1.setText(String.format("%.1f kbits/sec", mediaFileData.getAudioBitrates()[0] / 1000.0F));
							audioCount--;
						} else {
							audio_1.setVisibility(View.GONE);
						}
						if (audioCount > 0) {
							audio_2.setVisibility(View.VISIBLE);
							TextView mAudiocodecD_2 = messageView.findViewById(R.id.infofile_tv_audiocodec_desc_2);
							TextView mSamplerateD_2 = messageView.findViewById(R.id.infofile_tv_samplerate_desc_2);
							TextView mBitrateD_2 = messageView.findViewById(R.id.infofile_tv_bitrate_desc_2);
							mAudiocodecD_2.setText(mediaFileData.getAudioCodecs()[1].toUpperCase());
							mSamplerateD_2.setText(String.format("%dHz", mediaFileData.getAudioSampleRates()[1]));
							mBitrateD_2.setText(String.format("%.1f kbits/sec", mediaFileData.getAudioBitrates()[1] / 1000.0F));
							audioCount--;
						} else {
							audio_2.setVisibility(View.GONE);
						}
						
						if (audioCount > 0) {
							audio_3.setVisibility(View.VISIBLE);
							TextView mAudiocodecD_3 = messageView.findViewById(R.id.infofile_tv_audiocodec_desc_3);
							TextView mSamplerateD_3 = messageView.findViewById(R.id.infofile_tv_samplerate_desc_3);
							TextView mBitrateD_3 = messageView.findViewById(R.id.infofile_tv_bitrate_desc_3);
							mAudiocodecD_3.setText(mediaFileData.getAudioCodecs()[2].toUpperCase());
							mSamplerateD_3.setText(String.format("%dHz", mediaFileData.getAudioSampleRates()[2]));
							mBitrateD_3.setText(String.format("%.1f kbits/sec", mediaFileData.getAudioBitrates()[2] / 1000.0F));
							audioCount--;
						} else {
							audio_3.setVisibility(View.GONE);
						}
						
						if (audioCount > 0) {
							audio_4.setVisibility(View.VISIBLE);
							TextView mAudiocodecD_4 = messageView.findViewById(R.id.infofile_tv_audiocodec_desc_4);
							TextView mSamplerateD_4 = messageView.findViewById(R.id.infofile_tv_samplerate_desc_4);
							TextView mBitrateD_4 = messageView.findViewById(R.id.infofile_tv_bitrate_desc_4);
							mAudiocodecD_4.setText(mediaFileData.getAudioCodecs()[3].toUpperCase());
							mSamplerateD_4.setText(String.format("%dHz", mediaFileData.getAudioSampleRates()[3]));
							mBitrateD_4.setText(String.format("%.1f kbits/sec", mediaFileData.getAudioBitrates()[3] / 1000.0F));
						} else {
							audio_4.setVisibility(View.GONE);
						}
					} else {
						// Several files show only the count and the summed size.
						messageView = inflater.inflate(R.layout.view_choose_several_infomation, null);
						TextView mTitle = messageView.findViewById(R.id.infoseveral_tv_title);
						TextView mContainsD = messageView.findViewById(R.id.infoseveral_tv_contains_desc);
						TextView mTotalsizeD = messageView.findViewById(R.id.infoseveral_tv_totalsize_desc);
						mTitle.setText(getString(R.string.dialog_title_property));
						mContainsD.setText(String.format(getResources().getString(R.string.format_videos), realSize));
						mTotalsizeD.setText(MediaUtils.formatSize(totalSize));
					}
				} catch (Exception e) {
					// Any failure while probing or building the view drops the view and shows the
					// error title and message instead.
					messageView = null;
					titleId = R.string.dialog_title_info;
					messageId = R.string.dialog_error_get_infomation;
				}
				
				showPropertiesDialog(titleId, messageId, messageView);
			} else {
				Toast.makeText(SearchResultActivity.this, R.string.toast_choose_file_or_folder, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}	

	/**
	 * Dismiss Dialog
	 */
	private static class DismissClickListener implements DialogInterface.OnClickListener {
		
		/**
		 * Held weakly so a dialog that outlives the activity does not keep it in memory; clicks
		 * after the activity is gone are ignored.
		 */
		WeakReference<SearchResultActivity> activityRef;
		
		DismissClickListener(SearchResultActivity activity) {
			activityRef = new WeakReference<SearchResultActivity>(activity);
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			SearchResultActivity activity = activityRef.get();
			if (activity != null) {
				activity.dismissDialog(dialog, which);
			}
		}
	}
	
	/**
	 * Delete error dialog listener
	 */
	private static class ExceptionDialogListener implements DialogInterface.OnClickListener {
		
		/**
		 * Weak reference, as in DismissClickListener.
		 */
		WeakReference<SearchResultActivity> activityRef;
		
		ExceptionDialogListener(SearchResultActivity activity) {
			activityRef = new WeakReference<SearchResultActivity>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SearchResultActivity activity = activityRef.get();
			if (activity != null) {
				activity.dismissExceptionDialog(dialog, which);
			}
		}
	}
	
	/**
	 * On Delete Confirm.
	 */
	private static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		
		/**
		 * Weak reference, as in DismissClickListener, so a confirm click after the activity is
		 * gone deletes nothing.
		 */
		WeakReference<SearchResultActivity> activityRef;
		
		DeleteConfirmListener(SearchResultActivity activity) {
			activityRef = new WeakReference<SearchResultActivity>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SearchResultActivity activity = activityRef.get();
			if (activity != null) {
				activity.onDeleteConfirmed(dialog, which);
			}
		}
	}
	
	/**
	 * SearchResult Handler
	 */
	public static class ResultHandler extends Handler {
		
		/**
		 * Weak, so messages still queued after the activity is gone are dropped instead of
		 * touching its views.
		 */
		private final WeakReference<SearchResultActivity> activityRef;
		
		public ResultHandler(SearchResultActivity activity) {
			activityRef = new WeakReference<SearchResultActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SearchResultActivity activity = activityRef.get();
			if (activity != null) {
				activity.handleResultMessage(msg);
			}
		}
	}
}
