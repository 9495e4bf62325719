/*
 * Renders OptionMenuData entries as menu rows holding two text views, a checkable one and a plain
 * one, of which each branch leaves exactly one visible. Under menu style 1001, row 0 becomes a
 * check row reflecting whether subtitles are enabled in Preferences. Every other row, and every
 * row under other styles, shows plain text. Entries whose enabled value is 1 get the common
 * primary colour; all others get the common secondary colour.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.content.res.ResourcesCompat;

import com.module.videoplayer.data.OptionMenuData;

import app.config.Preferences;
import app.media.MediaUtils;
import kr.co.erin.videoplayer.R;

public class OptionMenuAdapter extends ArrayAdapter<OptionMenuData> {

	private Context context = null;
	/**
	 * Fixed at construction; only the value 1001 changes how rows are laid out.
	 */
	private int menuStyle = 0;

	/** constructor */
	public OptionMenuAdapter(Context context, int resourceId, int menuStyle) {
		super(context, resourceId);

		this.context = context;
		this.menuStyle = menuStyle;
	}

	/** Get View */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listview_popupitem_menu, null);
		}

		OptionMenuData itemData = getItem(position);

		if(itemData != null) {
			AppCompatCheckedTextView checkedTextView = view.findViewById(R.id.popupmenu_ctv_text);
			TextView textView = view.findViewById(R.id.popupmenu_tv_text);

			// style 1001: first item is a checkable subtitle toggle
			if(menuStyle == 1001) {
				if(position == 0) /** Checked View */ {
					// Both visibilities are set in every branch. A recycled row that once showed
					// position 0 may later show another position and must swap back to plain text.
					checkedTextView.setVisibility(View.VISIBLE);
					textView.setVisibility(View.GONE);
					checkedTextView.setChecked(Preferences.isSubtitleEnable(context));
					checkedTextView.setText(itemData.getMenuName());
				}
				else /** Plain Text View */ {
					checkedTextView.setVisibility(View.GONE);
					textView.setVisibility(View.VISIBLE);
					textView.setText(itemData.getMenuName());
				}
			}
			else /** Plain Text View */ {
				checkedTextView.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				textView.setText(itemData.getMenuName());
			}

			// Logs the entry's toString on every bind, so scrolling a long menu produces one log
			// line per row shown.
			MediaUtils.log("[getView]" + itemData.toString());

			// Both views receive the colour regardless of which one is visible. An enabled value
			// of 0, or any value other than 1, selects the secondary colour.
			if(itemData.getEnabled() == 1) {
				checkedTextView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.txt_common_primary, null));
				textView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.txt_common_primary, null));
			}
			else {
				checkedTextView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.txt_common_secondary, null));
				textView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.txt_common_secondary, null));
			}
			
		}
		
		return view;
	}
}
