/*
 * Shows the app settings screen: on/off switches write straight through to Preferences, while
 * playback mode, theme, subtitle encoding, thumbnail deletion and custom codec choice go through
 * dialogs. Each dialog is first looked up by its fragment tag, so one the fragment manager already
 * holds is reused instead of shown twice. Dialog listeners are static nested classes that reach
 * the activity through a WeakReference and call private methods which update Preferences and the
 * matching label. Codec choice runs FileChooserActivity for a result, may start FfmpegInstallTask,
 * and learns its outcome through SettingsHandler.
 */
package com.module.videoplayer.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.config.Preferences;

import app.config.StoragePaths;

import app.dialog.ListChoiceDialog;

import app.dialog.MessageDialog;

import app.ffmpeg.FfmpegInstallTask;

import app.media.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import kr.co.erin.videoplayer.R;

public class SettingActivity extends AdBannerActivity implements View.OnClickListener
{
	private androidx.appcompat.widget.SwitchCompat showHiddenSwitch;
	private androidx.appcompat.widget.SwitchCompat playResumeSwitch;
	private androidx.appcompat.widget.SwitchCompat seekingSwitch;
	private androidx.appcompat.widget.SwitchCompat volumeSwitch;
	private androidx.appcompat.widget.SwitchCompat brightnessSwitch;
	private androidx.appcompat.widget.SwitchCompat hideTextSwitch;
	private androidx.appcompat.widget.SwitchCompat enableSubtitleSwitch;
	private androidx.appcompat.widget.SwitchCompat innerSubtitleSwitch;

	private TextView playbackDescView;
	private TextView codecDescView;
	private TextView versionView;
	private TextView themeView;

	private ActionBar actionBar = null;

	/**
	 * Created in onCreate and handed to FfmpegInstallTask; messages it receives end up in
	 * handleSettingsMessage.
	 */
	private SettingsHandler handler = null;

	private void showThemeDialog()
	{
		ListChoiceDialog dialog = (ListChoiceDialog)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_THEME");
		
		if(dialog == null)
		{
			String[] items;

			// The system default option is offered only above Android P; it sits at index 2, the
			// value applyTheme and onCreate map to the system default label.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
			{
				items = new String[] { getString(R.string.settings_theme_light), getString(R.string.settings_theme_night), getString(R.string.settings_theme_system_default) };
			}
			else
			{
				items = new String[] { getString(R.string.settings_theme_light), getString(R.string.settings_theme_night) };
			}

			dialog = ListChoiceDialog.newInstance(R.string.settings_theme, items, Preferences.getTheme(SettingActivity.this));
			dialog.setClickListener(new ThemeListener(SettingActivity.this));
			dialog.show(getSupportFragmentManager(), "TAG_DIALOG_THEME");
		}
	}

	private void showThumbDialog()
	{
		MessageDialog deleteThumbDialog = (MessageDialog)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_THUMB");
		if(deleteThumbDialog == null)
		{
			deleteThumbDialog = MessageDialog.newInstance(R.string.dialog_title_delete, R.string.dialog_delete_thumbnail, R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
			deleteThumbDialog.show(getSupportFragmentManager(), "TAG_DIALOG_THUMB");
		}
		// The listener is attached whether the dialog was found or created, so a dialog restored
		// by the fragment manager calls back into this activity.
		deleteThumbDialog.setClickListener(new ThumbnailDeleteListener(SettingActivity.this));
	}
	
	@Override
	public void finish()
	{
		super.finish();
		// Applies the step_in and slide_out animations to the close; the up arrow in
		// onOptionsItemSelected also closes through here.
		overridePendingTransition(R.anim.step_in, R.anim.slide_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 400 is the one openFileChooser uses. The returned path is empty when the
		// chooser's reset or OK button was pressed, and an absolute file path when a file was
		// tapped.
		if(requestCode == 400 && resultCode == RESULT_OK)
		{
			String path = data.getStringExtra("KEY_INTENT_FILE_VALUE");

			MediaUtils.log("[onActivityResult] CODEC = " + path);

			// The returned path, empty included, is saved as the custom codec only when it differs
			// from the stored value.
			if(!Preferences.getCustomCodec(SettingActivity.this).equals(path))
			{
				Preferences.setCustomCodec(SettingActivity.this, path);
			}

			if(path != null)
			{
				if(path.length() > 0)
				{
					// From Android N on, the file goes to FfmpegInstallTask, whose result returns
					// through handler; on older versions only a toast is shown and no task runs.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						FfmpegInstallTask ffmpegInstallTask = new FfmpegInstallTask(handler);
						ffmpegInstallTask.execute(path);
					}
					else
					{
						Toast.makeText(SettingActivity.this, R.string.toast_available_custom_codec, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					// An empty path has already been saved above and is reported with the
					// use-default-codec toast.
					Toast.makeText(SettingActivity.this, R.string.toast_use_default_codec, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void onClick(View view)
	{
		// Each settings row ID leads to one dialog or screen; the rows are registered as click
		// targets in onCreate.
		if(view.getId() == R.id.setting_ll_customcodec)
		{
			showCodecInfoDialog();
		}
		else if(view.getId() == R.id.setting_ll_after_playback)
		{
			showPlaybackDialog();
		}
		else if(view.getId() == R.id.setting_ll_theme)
		{
			showThemeDialog();
		}
		else if(view.getId() == R.id.setting_ll_thumb)
		{
			showThumbDialog();
		}
		else if(view.getId() == R.id.setting_ll_subtitle_encoding)
		{
			showEncodingDialog();
		}
		else if(view.getId() == R.id.setting_ll_opensource)
		{
			Intent intent = new Intent(SettingActivity.this, NoticeActivity.class);
			startActivity(intent);
		}
		else if(view.getId() == R.id.setting_ll_privacy_policy)
		{
			// ActivityNotFoundException is thrown when no app can open the link; its message is
			// shown only when it is present.
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoplayer.example/privacy_policy.html")));
			}

			catch(ActivityNotFoundException e)
			{
				if(e.getMessage() != null)
				{
					Toast.makeText(SettingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);

		// The handler must exist before any codec result arrives, since onActivityResult passes it
		// to FfmpegInstallTask.
		handler = new SettingsHandler(this);
		
		findViewById(R.id.setting_ll_after_playback).setOnClickListener(this);
		findViewById(R.id.setting_ll_theme).setOnClickListener(this);
		findViewById(R.id.setting_ll_thumb).setOnClickListener(this);
		findViewById(R.id.setting_ll_customcodec).setOnClickListener(this);
		findViewById(R.id.setting_ll_subtitle_encoding).setOnClickListener(this);

		findViewById(R.id.setting_ll_opensource).setOnClickListener(this);
		findViewById(R.id.setting_ll_privacy_policy).setOnClickListener(this);
		
		// Each switch starts from its stored value and writes every change straight back to
		// Preferences; only the hidden-files switch also shows a toast, and only when turned on.
		showHiddenSwitch = findViewById(R.id.setting_sc_show_hidden_files);
		showHiddenSwitch.setChecked(Preferences.isShowHiddenFile(this));
		showHiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Preferences.setShowHiddenFile(SettingActivity.this, isChecked);

				if(isChecked)
				{
					Toast.makeText(SettingActivity.this, R.string.toast_hidden_file_show_change, Toast.LENGTH_LONG).show();
				}
			}
		});

		playResumeSwitch = findViewById(R.id.setting_sc_play_resume);
		playResumeSwitch.setChecked(Preferences.isPlayResume(this));
		playResumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Preferences.setPlayResume(SettingActivity.this, isChecked);
			}
		});
		
		seekingSwitch = findViewById(R.id.setting_sc_seeking);
		seekingSwitch.setChecked(Preferences.isSeekingControl(this));
		seekingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Preferences.setSeekingControl(SettingActivity.this, isChecked);
			}
		});
		
		volumeSwitch = findViewById(R.id.setting_sc_volume);
		volumeSwitch.setChecked(Preferences.isVolumeControl(this));
		volumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Preferences.setVolumeControl(SettingActivity.this, isChecked);
			}
		});
		
		brightnessSwitch = findViewById(R.id.setting_sc_brightness);
		brightnessSwitch.setChecked(Preferences.isBrightnessControl(this));
		brightnessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Preferences.setBrightnessControl(SettingActivity.this, isChecked);
			}
		});

		hideTextSwitch = findViewById(R.id.setting_sc_hide_text);
		hideTextSwitch.setChecked(Preferences.isHideText(this));
		hideTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Preferences.setHideText(SettingActivity.this, isChecked);
			}
		});
		
		enableSubtitleSwitch = findViewById(R.id.setting_sc_enable_subtitle);
		enableSubtitleSwitch.setChecked(Preferences.isSubtitleEnable(this));
		enableSubtitleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Preferences.setSubtitleEnable(SettingActivity.this, isChecked);
			}
		});

		innerSubtitleSwitch = findViewById(R.id.setting_sc_enable_innersubtitle);
		innerSubtitleSwitch.setChecked(Preferences.isSubtitleInnerEnable(this));
		innerSubtitleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Preferences.setSubtitleInnerEnable(SettingActivity.this, isChecked);
			}
		});

		playbackDescView = findViewById(R.id.setting_tv_desc_after_playback);
		codecDescView = findViewById(R.id.setting_tv_desc_custom_codec);
		versionView = findViewById(R.id.setting_tv_buildversion);
		themeView = findViewById(R.id.settings_tv_theme);

		// Values 0, 1 and 2 map to back-to-list, next and repeat, as in setPlaybackMode; any other
		// value keeps the layout's text.
		int playbackmode = Preferences.getAfterPlayback(this);

		if(playbackmode == 0)
		{
			playbackDescView.setText(R.string.settings_item_back_list);
		}
		else if(playbackmode == 1)
		{
			playbackDescView.setText(R.string.settings_item_next_play);
		}
		else if(playbackmode == 2)
		{
			playbackDescView.setText(R.string.settings_item_repeat);
		}

		// The codec description is filled with the device CPU architecture reported by MediaUtils.
		codecDescView.setText(String.format(getString(R.string.settings_general_format_desc_custom_codec), MediaUtils.getCpuArch()));
		versionView.setText(MediaUtils.getAppVersion(this));
		
		int themeMode= Preferences.getTheme(this);
		
		if(themeMode == 0)
		{
			themeView.setText(R.string.settings_theme_light);
		}
		else if(themeMode == 1)
		{
			themeView.setText(R.string.settings_theme_night);
		}
		else if(themeMode == 2)
		{
			// On Android P and below, theme 2 leaves the label as the layout set it, matching
			// showThemeDialog, which offers no system default option there.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
			{
				themeView.setText(R.string.settings_theme_system_default);
			}
		}
		
		actionBar = getSupportActionBar();
		
		if(actionBar != null)
		{
			actionBar.setTitle(R.string.action_label_settings);
			// Shows the title and the up arrow; a tap on the arrow arrives as android.R.id.home in
			// onOptionsItemSelected.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Treats the up arrow as back, closing through the overridden finish with its animation.
		if(item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	private void showPlaybackDialog()
	{
		ListChoiceDialog dialog = (ListChoiceDialog)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_PLAYBACK");
		
		if(dialog == null)
		{
			// Item order must stay in step with setPlaybackMode, because PlaybackListener passes
			// the tapped index on as the mode.
			String[] items = new String[] { getString(R.string.settings_item_back_list), getString(R.string.settings_item_next_play), getString(R.string.settings_item_repeat) };
			dialog = ListChoiceDialog.newInstance(R.string.settings_general_after_playback, items, Preferences.getAfterPlayback(SettingActivity.this));
			dialog.setClickListener(new PlaybackListener(SettingActivity.this));
			dialog.show(getSupportFragmentManager(), "TAG_DIALOG_PLAYBACK");
		}
	}

	/**
	 * Saves the mode and updates the summary label; a value outside 0 to 2 is saved but leaves the
	 * label unchanged.
	 */
	private void setPlaybackMode(int mode)
	{
		Preferences.setAfterPlayback(SettingActivity.this, mode);

		if(mode == 0)
		{
			playbackDescView.setText(R.string.settings_item_back_list);
		}
		else if(mode == 1)
		{
			playbackDescView.setText(R.string.settings_item_next_play);
		}
		else if(mode == 2)
		{
			playbackDescView.setText(R.string.settings_item_repeat);
		}				
	}

	/**
	 * Only what 300 is acted on: arg1 0 shows the codec-available toast and -1 the not-available
	 * one; other messages and results are only logged.
	 */
	private void handleSettingsMessage(Message msg)
	{
		MediaUtils.log("[settingsHandleMessage] what = " + msg.what);

		if(msg.what == 300)
		{
			int result = msg.arg1;

			if(result == 0)
			{
				Toast.makeText(SettingActivity.this, R.string.toast_available_custom_codec, Toast.LENGTH_SHORT).show();
			}
			else if(result == -1)
			{
				Toast.makeText(SettingActivity.this, R.string.toast_not_available_custom_codec, Toast.LENGTH_SHORT).show();
			}
		}
	}
		
	private void showEncodingDialog()
	{
		ListChoiceDialog encodingDialog = (ListChoiceDialog)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_ENCODING");
		
		if(encodingDialog == null)
		{
			// setEncoding stores the tapped index unchanged, so the stored encoding is a position
			// in the encoding_charset_display array.
			String[] items = getResources().getStringArray(R.array.encoding_charset_display);
			encodingDialog = ListChoiceDialog.newInstance(R.string.settings_subtitle_character_encoding, items, Preferences.getSubtitleEncoding(SettingActivity.this));
			encodingDialog.setClickListener(new EncodingListener(SettingActivity.this));
			encodingDialog.show(getSupportFragmentManager(), "TAG_DIALOG_ENCODING");
		}
	}

	private void setEncoding(int position)
	{
		Preferences.setSubtitleEncoding(SettingActivity.this, position);
	}

	private void applyTheme(int position)
	{
		Preferences.setTheme(SettingActivity.this, position);

		// The same index is both saved and passed to MediaUtils.setNightMode; on Android P and
		// below, index 2 leaves the label unchanged.
		MediaUtils.setNightMode(position);

		if(position == 0)
		{
			themeView.setText(R.string.settings_theme_light);
		}
		else if(position == 1)
		{
			themeView.setText(R.string.settings_theme_night);
		}
		else if(position == 2)
		{
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
			{
				themeView.setText(R.string.settings_theme_system_default);
			}
		}			
	}

	private void showCodecInfoDialog()
	{
		MessageDialog infoDialog = (MessageDialog)getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_CODEC");
		
		if(infoDialog == null)
		{
			infoDialog = MessageDialog.newInstance(R.string.dialog_title_info, R.string.dialog_how_to_use_custom_codec, R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
			infoDialog.show(getSupportFragmentManager(), "TAG_DIALOG_CODEC");
		}
		// As in showThumbDialog, the listener is attached to a found or newly created dialog
		// alike.
		infoDialog.setClickListener(new CodecHelpListener(SettingActivity.this));
	}

	/**
	 * Runs for any button of the delete dialog; only the positive button deletes, and every button
	 * dismisses.
	 */
	private void deleteThumbnails(DialogInterface dialog, int which)
	{
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			File thumbDir = new File(StoragePaths.thumbDir);
			// listFiles gives null when the folder is missing, but the loop runs only after
			// exists() is true. Subfolders are skipped and left in place.
			File[] thumbnails = thumbDir.listFiles();

			if(thumbDir.exists())
			{
				for(int i=0, len=thumbnails.length; i<len; i++)
				{
					if(!thumbnails[i].isDirectory())
					{
						thumbnails[i].delete();
					}
				}
			}

			// Advance the thumbnail ID in steps of 50, wrapping to 0 at 1000
			int thumbID = Preferences.getThumb(this);

			// From 900 the ID becomes 950; from 950 the sum reaches 1000, so it restarts at 0.
			if(thumbID + 50 >= 1000)
			{
				thumbID = 0;
			}
			else
			{
				thumbID += 50;
			}

			Preferences.setThumb(this, thumbID);
		}
		
		dialog.dismiss();
	}

	private void openFileChooser(DialogInterface dialog, int which)
	{
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			// The chooser starts in the download folder from StoragePaths.
			Intent intent = new Intent(SettingActivity.this, FileChooserActivity.class);
			intent.putExtra("KEY_INTENT_DIR_START", StoragePaths.downloadDir);
			// Mode 102 selects the libraryExtensions filter in FileChooserActivity. Request code
			// 400 matches onActivityResult.
			intent.putExtra("KEY_INTENT_CURRENT_ACTION", 102);
			startActivityForResult(intent, 400);
		}
		dialog.dismiss();
	}

	/**
	 * Receives the tapped item index; the weak reference keeps the dialog from holding a destroyed
	 * activity, and the choice is dropped if the activity is gone. This, EncodingListener and
	 * ThemeListener dismiss the dialog first in every case.
	 */
	private static class PlaybackListener implements DialogInterface.OnClickListener
	{
		WeakReference<SettingActivity> activityRef;

		PlaybackListener(SettingActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			SettingActivity activity = activityRef.get();
			if(activity != null)
			{
				activity.setPlaybackMode(which);
			}
		}
	}

	private static class EncodingListener implements DialogInterface.OnClickListener
	{
		WeakReference<SettingActivity> activityRef;

		EncodingListener(SettingActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			SettingActivity activity = activityRef.get();
			if(activity != null)
			{
				activity.setEncoding(which);
			}
		}
	}

	private static class ThemeListener implements DialogInterface.OnClickListener
	{
		WeakReference<SettingActivity> activityRef;

		ThemeListener(SettingActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			SettingActivity activity = activityRef.get();
			if(activity != null)
			{
				activity.applyTheme(which);
			}
		}
	}

	/**
	 * This and CodecHelpListener leave dismissal to the activity method, so when the activity is
	 * gone the dialog stays open.
	 */
	private static class ThumbnailDeleteListener implements DialogInterface.OnClickListener
	{
		WeakReference<SettingActivity> activityRef;

		ThumbnailDeleteListener(SettingActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			SettingActivity activity = activityRef.get();
			if(activity != null)
			{
				activity.deleteThumbnails(dialog, which);
			}
		}
	}

	private static class CodecHelpListener implements DialogInterface.OnClickListener
	{
		WeakReference<SettingActivity> activityRef;

		CodecHelpListener(SettingActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			SettingActivity activity = activityRef.get();
			if(activity != null)
			{
				activity.openFileChooser(dialog, which);
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor in onCreate, so it is bound to the main
	 * thread's looper and messages are handled there; the weak reference lets a message that
	 * arrives after the activity is gone be dropped.
	 */
	public static class SettingsHandler extends Handler
    {
        private final WeakReference<SettingActivity> activityRef;

        public SettingsHandler(SettingActivity activity)
        {
			activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
			SettingActivity activity = activityRef.get();
			if(activity != null)
			{
				activity.handleSettingsMessage(msg);
			}
        }
    }
}
