/*
 * Renders LocalFileData entries as rows showing a type icon and the file path. Directory type 1
 * selects a folder icon and any other value a file icon. The display type given at construction
 * picks the icon colour set and the text colour. Rows are recycled through convertView, and icon
 * and colour are only ever set for display types 101 and 102.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.module.videoplayer.data.LocalFileData;

import kr.co.erin.videoplayer.R;

/**
 * FileChooserAdapter
 */
public class FileChooserAdapter extends ArrayAdapter<LocalFileData> {

	private Context context = null;
	/**
	 * Style code fixed at construction. 101 selects white icons with the common primary text
	 * colour; 102 selects blue icons with the primary text colour.
	 */
	private int displayType = 0;

	public FileChooserAdapter(Context context, int resourceId, int displayType) {
		super(context, resourceId);

		this.context = context;
		this.displayType = displayType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if(view == null)
		{
			LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listview_popupitem_filechooser, null);
		}

		LocalFileData itemData = getItem(position);

		if(itemData != null)
		{
			ImageView typeIcon = view.findViewById(R.id.popupsubtitleopen_iv_type);
			TextView filePath = view.findViewById(R.id.popupsubtitleopen_tv_file);
			
			// directory type 1: folder; display type 101: white icons, 102: blue icons
			if(itemData.getDirectoryType() == 1)
			{
				// Example: a folder entry in an adapter built with 102 gets ic_folder_blue. With
				// any display type other than 101 or 102, no icon is set, so a recycled row keeps
				// its previous image.
				if(displayType == 101)
					typeIcon.setImageResource(R.drawable.ic_folder_white);
				else if(displayType == 102)
					typeIcon.setImageResource(R.drawable.ic_folder_blue);
			}
			else
			{
				if(displayType == 101)
					typeIcon.setImageResource(R.drawable.ic_file_white);
				else if(displayType == 102)
					typeIcon.setImageResource(R.drawable.ic_file_blue);
			}
			
			// Text colour depends only on the display type, not on whether the entry is a folder.
			if(displayType == 101)
				filePath.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.txt_common_primary, null));
			else if(displayType == 102)
				filePath.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.txt_primary, null));
			
			// The path text is set unconditionally, so it is always refreshed even when the style
			// matches neither branch.
			filePath.setText(itemData.getFilePath());
		}
		
		return(view);
	}
}
