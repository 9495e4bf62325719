/*
 * Lets the user browse device folders and pick one file, returning its absolute path to the caller
 * under KEY_INTENT_FILE_VALUE, or an empty string from the reset and OK buttons. onCreate reads
 * the mode and start folder from the intent, splits the start path into pathSegments, and calls
 * loadFiles, which fills entries with the folder's filtered and sorted contents. Each move, by
 * tapping a folder or the up icon, updates currentDir and pathSegments together, reloads entries,
 * refills the adapter from them and redraws the path text.
 */
package com.module.videoplayer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import app.adapter.FileChooserAdapter;

import app.config.StoragePaths;

import app.media.MediaUtils;

import com.module.videoplayer.data.LocalFileData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.erin.videoplayer.R;

public class FileChooserActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Static, so every instance shares it; onCreate overwrites it from the intent (101 when the
	 * extra is absent) and the file filter in loadFiles reads it.
	 */
	private static int actionMode = -1;
	private static final String[] subtitleExtensions = StoragePaths.subtitleExtensions;
	private static final String[] libraryExtensions = StoragePaths.nativeLibExtensions;

	private List<LocalFileData> entries = new ArrayList<>();

	/**
	 * Path components of currentDir, the first one empty for an absolute path: /storage/emulated/0
	 * splits into "", storage, emulated, 0. The up button and updatePathView rely on it staying in
	 * step with currentDir.
	 */
	ArrayList<String> pathSegments = new ArrayList<>();
	private File currentDir = null;
	private FileChooserAdapter adapter;
	private TextView pathView;
	private ListView listView;
	private RelativeLayout contentLayout;
	private TextView titleView;
	private TextView resetButton;
	private RelativeLayout buttonLayout;
	/**
	 * Set by loadFiles; while true, onItemClick ignores taps on rows that are not folders.
	 */
	private boolean empty = false;
	private String selectedName;

	/**
	 * Rebuilds entries for currentDir. mkdirs first creates the folder if it is missing, and a
	 * SecurityException from it is swallowed so listing still goes ahead. A null result from list
	 * leaves entries empty, so empty ends up true.
	 */
	private void loadFiles()
	{
		try
		{
			currentDir.mkdirs();
		}

		catch(SecurityException e)
		{
		}

		entries.clear();

		if(currentDir.exists() && currentDir.canRead())
		{
			// 100 lists folders only; 101 and 102 list folders plus files with a matching extension
			FilenameFilter filter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String fname)
				{
					File sel = new File(dir, fname);

					if(actionMode == 100)
					{
						return sel.isDirectory();
					}
					else if(actionMode == 101)
					{
						if(sel.isFile())
						{
							for(int i=0, len=subtitleExtensions.length; i<len; i++)
							{
								if(sel.getName().endsWith(subtitleExtensions[i]))
								{
									return true;
								}
							}
							return false;
						}
					}
					else if(actionMode == 102)
					{
						if(sel.isFile())
						{
							for(int i=0, len=libraryExtensions.length; i<len; i++)
							{
								if(sel.getName().endsWith(libraryExtensions[i]))
								{
									return true;
								}
							}
							return false;
						}
					}

					// Folders reach this line in modes 101 and 102, so they stay listed for
					// navigation; any mode other than 100, 101 or 102 accepts every entry.
					return true;
				}

			};
			
			String[] filesname = currentDir.list(filter);
			
			if(filesname != null)
			{
				empty = false;
				
				for(int i=0, len=filesname.length; i<len; i++)
				{
					File fsel = new File(currentDir, filesname[i]);
					// Stores the name plus 1/0 flags for folder and readable; inserting at i just
					// appends, since entries was cleared above.
					entries.add(i, new LocalFileData(filesname[i], fsel.isDirectory() ? 1:0, fsel.canRead()? 1:0));
				}
			}

			if(entries.size() == 0)
			{
				empty = true;
			}
			else
			{
				// Collections.sort is stable, so the second pass moves folders first while keeping
				// name order inside each group: b.srt, A, a.srt, C with folders A and C becomes A,
				// a.srt, b.srt, C, then A, C, a.srt, b.srt.
				Collections.sort(entries, new NameComparator());
				Collections.sort(entries, new DirectoryFirstComparator());
			}
		}
	}
		
	/**
	 * Appends a slash after each segment, so "", storage, 0 shows /storage/0/. For the root "/",
	 * split yields no segments, so the text becomes / and the up icon is disabled.
	 */
	private void updatePathView()
	{
		String path = "";

		for(int i=0; i<pathSegments.size(); i++)
		{
			path += pathSegments.get(i) + "/";
		}

		if(pathSegments.size() == 0)
		{
			findViewById(R.id.popupsubtitleopen_iv_up).setEnabled(false);
			path = "/";
		}
		else
		{
			findViewById(R.id.popupsubtitleopen_iv_up).setEnabled(true);
		}

		pathView.setText(path);
	}

	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.popupsubtitleopen_iv_up)
		{
			String folderMoveUp = pathSegments.remove(pathSegments.size() - 1);
			// Cuts the current path at the last occurrence of the removed name:
			// /storage/emulated/0 with 0 removed becomes /storage/emulated/, which File
			// normalises.
			currentDir = new File(currentDir.toString().substring(0, currentDir.toString().lastIndexOf(folderMoveUp)));

			loadFiles();

			adapter.clear();
			adapter.addAll(entries);
			adapter.notifyDataSetChanged();

			updatePathView();
		}
		else if(view.getId() == R.id.popupsubtitleopen_tv_reset)
		{
			// Reset and OK both return an empty string instead of a path; SettingActivity, which
			// opens this chooser in mode 102, saves it and reports the default codec.
			Intent intent = new Intent();
			intent.putExtra("KEY_INTENT_FILE_VALUE", "");
			setResult(RESULT_OK, intent);
			finish();
		}
		else if(view.getId() == R.id.popupsubtitleopen_tv_ok)
		{
			Intent intent = new Intent();
			intent.putExtra("KEY_INTENT_FILE_VALUE", "");
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		actionMode = getIntent().getIntExtra("KEY_INTENT_CURRENT_ACTION", 101);

		setContentView(R.layout.popup_option_menu_subtitle_open);

		contentLayout = findViewById(R.id.popupsubtitleopen_rl_content);
		buttonLayout = findViewById(R.id.popupsubtitleopen_rl_buttons);
		titleView = findViewById(R.id.popupsubtitleopen_tv_title);
		resetButton = findViewById(R.id.popupsubtitleopen_tv_reset);
		resetButton.setOnClickListener(this);
		findViewById(R.id.popupsubtitleopen_tv_ok).setOnClickListener(this);

		// Mode 101 uses the rounded popup background and shows only the reset button; mode 102
		// shows the button row and hides reset. Other modes keep the layout's defaults.
		if(actionMode == 101)
		{
			contentLayout.setBackgroundResource(R.drawable.background_common_popup_rectround);
			titleView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.txt_common_primary, null));
			buttonLayout.setVisibility(View.GONE);
			resetButton.setVisibility(View.VISIBLE);
		}
		else if(actionMode == 102)
		{
			buttonLayout.setVisibility(View.VISIBLE);
			resetButton.setVisibility(View.GONE);
		}

		String dirString = getIntent().getStringExtra("KEY_INTENT_DIR_START");

		MediaUtils.log("[ActivityFileChooser]DIR_START = " + dirString);

		// The requested start folder is used only when it is a non-empty path naming an existing
		// directory; otherwise readable external storage is used, with the file system root as the
		// last choice.
		if(dirString != null)
		{
			if(dirString.length() > 0)
			{
				File dir = new File(dirString);
				if(dir.isDirectory())
				{
					currentDir = dir;
				}
			}
		}

		if(currentDir == null)
		{
			if(Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canRead())
			{
				currentDir = Environment.getExternalStorageDirectory();
			}
			else
			{
				currentDir = new File("/");
			}
		}
		
		pathSegments.clear();

		// pathSegments must be filled before loadFiles and updatePathView so the path text and up
		// icon match currentDir.
		for(String s : currentDir.getAbsolutePath().split("/"))
		{
			pathSegments.add(s);
		}
	
		loadFiles();

		pathView = findViewById(R.id.popupsubtitleopen_tv_dir);

		findViewById(R.id.popupsubtitleopen_iv_up).setOnClickListener(this);

		listView = findViewById(R.id.popupsubtitleopen_lv_folder);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// pos indexes entries directly, which holds because the adapter is refilled from
				// entries after every load.
				selectedName = entries.get(pos).getFilePath();

				File sel = new File(currentDir + "/" + selectedName);

				// A folder that can't be read is ignored, leaving the current listing in place.
				if(sel.isDirectory())
				{
					if(sel.canRead())
					{
						pathSegments.add(selectedName);
						currentDir = sel;

						loadFiles();
						
						adapter.clear();
						adapter.addAll(entries);
						adapter.notifyDataSetChanged();

						updatePathView();
					}
				}
				else
				{
					if(!empty)
					{
						Intent intent = new Intent();
						intent.putExtra("KEY_INTENT_FILE_VALUE", sel.getAbsolutePath());
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}

		});

		adapter = new FileChooserAdapter(this, R.layout.listview_popupitem_filechooser, actionMode);
		adapter.addAll(entries);
		listView.setAdapter(adapter);

		updatePathView();
	}

	/**
	 * Returns 0 for two entries of the same kind, relying on the stable sort in loadFiles to keep
	 * their name order.
	 */
	private class DirectoryFirstComparator implements Comparator<LocalFileData>
	{
		public int compare(LocalFileData item1, LocalFileData item2)
		{
			if(item1.getDirectoryType() == item2.getDirectoryType())
			{
				return 0;
			}
			else
			{
				return item1.getDirectoryType() == 1 ? -1 : 1;
			}
		}
	}

	private class NameComparator implements Comparator<LocalFileData>
	{
		public int compare(LocalFileData item1, LocalFileData item2)
		{
			return item1.getFilePath().toLowerCase().compareTo(item2.getFilePath().toLowerCase());
		}
	}

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Passing 0, 0 turns off the window transition animation; onResume does the same.
		overridePendingTransition(0, 0);

		super.onPause();
	}

	@Override
	public void onResume()
	{
		overridePendingTransition(0, 0);

		super.onResume();
	}

}
