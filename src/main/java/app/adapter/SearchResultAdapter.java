/*
 * Lists MediaFileData search hits by display name. A tap on a row is forwarded to the
 * IndexListener given at construction, carrying that row's position. What the index means is left
 * to the listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.module.videoplayer.data.MediaFileData;

import app.callback.IndexListener;
import kr.co.erin.videoplayer.R;

/**
 * SearchResultAdapter
 */
public class SearchResultAdapter extends ArrayAdapter<MediaFileData> {
	
	private Context context = null;

	/**
	 * May be null, in which case taps are ignored.
	 */
	private IndexListener listener = null;

	/** constructor */
	public SearchResultAdapter(Context context, int resourceId, IndexListener listener) {
		super(context, resourceId);
		this.context = context;
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if(view == null) {
			LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listview_popupitem_search, null);
		}

		// A final copy captured by the anonymous listener. A new listener replaces the old one on
		// every bind, so a recycled row reports the position it currently shows, not the one it
		// first showed.
		final int selectIndex = position;
		MediaFileData itemData = getItem(position);

		if(itemData != null) {
			TextView textView = view.findViewById(R.id.popupsearch_tv_text);
			textView.setText(itemData.getDisplayName());

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The null check here covers an adapter built without a listener.
					if(listener != null)
						listener.onIndexChanged(selectIndex);
				}
			});
		}

		return(view);
	}
}
