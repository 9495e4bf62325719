/*
 * Backs a RecyclerView of FolderData rows. Each row shows a folder icon, the last path segment as
 * its name, a new badge, and a singular or plural video count. The list is kept by reference, so
 * callers that change it must notify the adapter themselves. A selection mode, flipped by
 * toggleSelectionMode, shows per-row check boxes whose state lives in checkedItems keyed by
 * adapter position. Entering the mode clears earlier checks, and each bind reads the stored state
 * back into the check box.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.module.videoplayer.data.FolderData;

import java.util.ArrayList;

import app.media.PathUtils;
import kr.co.erin.videoplayer.R;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.FolderViewHolder> {

	private Context context = null;
	private ArrayList<FolderData> folders = null;
	/**
	 * Keyed by adapter position, not by folder, so a check stays with its position if items move.
	 * A missing key reads as false.
	 */
	protected SparseBooleanArray checkedItems = new SparseBooleanArray(); // 체크상태 관리
	private boolean selectionMode = false;  // 다중선택모드 여부

	/** constructor */
	public FolderListAdapter(Context context, ArrayList<FolderData> folders) {
		this.context = context;
		this.folders = folders;
	}

	/** 단일 항목 선택 설정  */
	public void setChecked(int position, boolean isChecked) {
		if(checkedItems != null)
			checkedItems.put(position, isChecked);
	}

	public SparseBooleanArray getCheckedItems() {
		return checkedItems;
	}

	/** 다중선택모드 여부 확인  */
	public boolean isSelectionMode() {
		return selectionMode;
	}

	/** 다중선택모드 설정/해제 */
	public void toggleSelectionMode() {
		// Entering the mode clears all checks. Leaving it keeps them, so getCheckedItems still
		// reports the last selection after exit.
		selectionMode = !selectionMode;

		if(selectionMode) // clear existing selections when enter selection mode
			clearChecked();
	}

	/** 목록아이템 가져오기 */
	public FolderData getItem(int position) {
		// Out-of-range positions or a null list yield null instead of throwing.
		if(folders != null && position < folders.size() && position >= 0)
			return folders.get(position);

		return null;
	}

	/** 목록아이템개수 가져오기 */
	@Override
	public int getItemCount() {
		// Requires a non-null list; unlike getItem, this does not guard against null.
		return folders.size();
	}

	/** 뷰홀더생성 */
	@Override
	public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_folder, parent, false);

		return new FolderViewHolder(view);

	}

	/** 뷰홀더 */
	public static class FolderViewHolder extends RecyclerView.ViewHolder {

		public AppCompatCheckBox checkBox;
		public ImageView icon;
		public RelativeLayout newBadge;
		public TextView nameView;
		public TextView itemCountView;

		public FolderViewHolder(View itemView) {
			super(itemView);

			checkBox = itemView.findViewById(R.id.folder_cb_choose);
			icon = itemView.findViewById(R.id.folder_iv_icon);
			newBadge = itemView.findViewById(R.id.folder_rl_new);
			nameView = itemView.findViewById(R.id.folder_tv_name);
			itemCountView = itemView.findViewById(R.id.folder_tv_items);
		}
	}

	/** 전체항목 선택 설정  */
	public void setAllChecked(boolean isChecked) {
		if(checkedItems != null && folders != null) {
			// Writes a key for every current position. After setAllChecked(false), getCheckedItems
			// still holds keys mapped to false, whereas clearChecked removes them entirely.
			for(int position=0; position<folders.size(); position += 1)
				checkedItems.put(position, isChecked);
		}
	}

	/** 체크상태 확인 */
	public boolean isChecked(int position) {
		if(checkedItems != null)
			return checkedItems.get(position);

		return false;
	}

	/** 체크상태 제거 */
	public void clearChecked() {
		if(checkedItems != null)
			checkedItems.clear();
	}

	/** 뷰홀더 세팅 */
	@Override
	public void onBindViewHolder(FolderViewHolder holder, int position) {

		// Reads the list directly, so it relies on RecyclerView passing only positions below
		// getItemCount.
		FolderData itemData = folders.get(position);

		if(itemData != null) {

			if(selectionMode) // if select mode
			{
				holder.checkBox.setVisibility(View.VISIBLE);
				// Check state is re-read on every bind because a recycled holder may still show
				// another row's check.
				holder.checkBox.setChecked(isChecked(position));
			}
			else // if general mode
				holder.checkBox.setVisibility(View.GONE);

			holder.icon.setImageResource(R.drawable.ic_folder_blue);
			holder.nameView.setText(PathUtils.getFileName(itemData.getFolderPath()));

			// A new tag of exactly 1 shows the new badge.
			if(itemData.getNewTag() == 1)
				holder.newBadge.setVisibility(View.VISIBLE);
			else
				holder.newBadge.setVisibility(View.GONE);

			String items = null;

			// Counts above 1 use the plural format string; 0 and 1 use the singular one. For
			// example, 3 fills format_videos and 0 fills format_video.
			if(itemData.getItemCount() > 1)
				items = String.format(context.getResources().getString(R.string.format_videos), itemData.getItemCount());
			else
				items = String.format(context.getResources().getString(R.string.format_video), itemData.getItemCount());

			holder.itemCountView.setText(items);

		}
	}
}
