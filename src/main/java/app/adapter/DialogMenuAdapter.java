/*
 * Renders each string in the list as a radio-button row, reusing recycled rows where possible. The
 * row whose position equals the subtitle encoding value read from Preferences is checked, so the
 * list works as a single-choice picker.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.config.Preferences;
import kr.co.erin.videoplayer.R;

/**
 * DialogMenuAdapter
 */
public class DialogMenuAdapter extends ArrayAdapter<String> {

	private Context context = null;

	public DialogMenuAdapter(Context context, int resourceId) {
		super(context, resourceId);

		this.context = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if(view == null)
		{
			LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.items_mdlg_menu, null);
		}

		String itemName = getItem(position);

		if(itemName != null)
		{
			AppCompatRadioButton radioButton = view.findViewById(R.id.mdialog_rb_text);
			// Preferences is read again for every row. After the stored value changes, the check
			// mark moves only when rows are redrawn. For example, a stored value of 2 checks the
			// third row.
			radioButton.setChecked(position == Preferences.getSubtitleEncoding(context));
			radioButton.setText(itemName);
		}
		
		return(view);
	}
}
