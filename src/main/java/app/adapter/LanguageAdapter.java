/*
 * Renders LanguageData entries as radio-button rows labelled with the language name. A row is
 * checked when the entry's enabled value is exactly 1, so several rows can be checked at once if
 * several entries are enabled.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.module.videoplayer.data.LanguageData;

import kr.co.erin.videoplayer.R;

/**
 * LanguageAdapter
 */
public class LanguageAdapter extends ArrayAdapter<LanguageData> {
	
	private Context context = null;

	/** constructor */
	public LanguageAdapter(Context context, int resourceId) {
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
			view = inflater.inflate(R.layout.listview_popupitem_subtitle_select, null);
		}

		LanguageData itemData = getItem(position);

		if(itemData != null)
		{
			AppCompatRadioButton radioButton = view.findViewById(R.id.popupitem_rb_text);
			// Checked state is set on every bind, so a recycled row never keeps a stale mark. Any
			// enabled value other than 1, including 0, leaves it unchecked.
			radioButton.setChecked(itemData.getEnabled() == 1);
			radioButton.setText(itemData.getLanguageName());
		}
		
		return(view);
	}
}
