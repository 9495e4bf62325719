/*
 * Backs a RecyclerView of MediaFileData rows. Each row shows a thumbnail, the name without its
 * extension, the duration, a new badge, and one tag per known subtitle format. Selection mode
 * works as a toggled flag: entering it clears checkedItems, and each bind shows check boxes read
 * from that position-keyed state. Binding touches the file system on the calling thread. It looks
 * for a cached PNG thumbnail and, when no subtitle path is stored, probes the video's folder for
 * same-named subtitle files.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.module.videoplayer.data.MediaFileData;

import java.io.File;
import java.util.ArrayList;

import app.config.Preferences;
import app.config.StoragePaths;
import app.media.MediaUtils;
import app.media.PathUtils;
import kr.co.erin.videoplayer.R;

public class MediaFileListAdapter extends RecyclerView.Adapter<MediaFileListAdapter.MediaFileViewHolder> {

	private Context context = null;
	private ArrayList<MediaFileData> files = null;
	/**
	 * Keyed by adapter position, so checks follow positions rather than files. A missing key reads
	 * as false.
	 */
	protected SparseBooleanArray checkedItems = new SparseBooleanArray(); // 체크상태 관리
	private boolean selectionMode = false;  // 다중선택모드 여부

	/** constructor */
	public MediaFileListAdapter(Context context, ArrayList<MediaFileData> files) {
		this.context = context;
		this.files = files;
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
		// Only entering the mode clears checks; after leaving it, getCheckedItems still holds the
		// last selection.
		selectionMode = !selectionMode;

		if(selectionMode) // clear existing selections when enter selection mode
			clearChecked();
	}

	/** 목록아이템 가져오기 */
	public MediaFileData getItem(int position) {
		// Out-of-range positions or a null list yield null instead of throwing.
		if(files != null && position < files.size() && position >= 0)
			return files.get(position);

		return null;
	}

	/** 목록아이템개수 가져오기 */
	@Override
	public int getItemCount() {
		// Requires a non-null list; getItem guards against null but this does not.
		return files.size();
	}

	/** 뷰홀더생성 */
	@Override
	public MediaFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_mediafile, parent, false);

		return new MediaFileViewHolder(view);

	}

	/** 뷰홀더 */
	public static class MediaFileViewHolder extends RecyclerView.ViewHolder {

		public AppCompatCheckBox checkBox;
		public ImageView thumbnail;
		public RelativeLayout newBadge;
		public TextView nameView;
		public TextView durationView;
		/**
		 * Sized from StoragePaths.subtitleExtensions and filled in a fixed order. Entry i of that
		 * array must name the format of the view at index i (srt, smi, ass, rt, ssa, txt), and
		 * every bind loop relies on this pairing.
		 */
		public TextView[] subtitleViews = new TextView[StoragePaths.subtitleExtensions.length];

		public MediaFileViewHolder(View itemView) {
			super(itemView);

			checkBox = itemView.findViewById(R.id.mediafile_cb_choose);
			thumbnail = itemView.findViewById(R.id.mediafile_iv_icon);
			newBadge = itemView.findViewById(R.id.mediafile_rl_new);
			nameView = itemView.findViewById(R.id.mediafile_tv_name);
			durationView = itemView.findViewById(R.id.mediafile_tv_duration);
			subtitleViews[0] = itemView.findViewById(R.id.mediafile_tv_srt);
			subtitleViews[1] = itemView.findViewById(R.id.mediafile_tv_smi);
			subtitleViews[2] = itemView.findViewById(R.id.mediafile_tv_ass);
			subtitleViews[3] = itemView.findViewById(R.id.mediafile_tv_rt);
			subtitleViews[4] = itemView.findViewById(R.id.mediafile_tv_ssa);
			subtitleViews[5] = itemView.findViewById(R.id.mediafile_tv_txt);

		}
	}

	/**
	 * @method public void setAllChecked(boolean isChecked)
	 * @description 전체 항목 선택 설정
	 */
	public void setAllChecked(boolean isChecked) {
		if(checkedItems != null && files != null) {
			// Leaves a key for every position. Unchecking all stores false values rather than
			// removing keys, unlike clearChecked.
			for(int position=0; position<files.size(); position +=1)
				checkedItems.put(position, isChecked);
		}
	}

	/**
	 * @method public boolean isChecked(int position)
	 * @description 체크상태 확인
	 */
	public boolean isChecked(int position) {
		if(checkedItems != null)
			return checkedItems.get(position);

		return false;
	}

	/**
	 * @method public void clearChecked()
	 * @description 체크상태 제거
	 */
	public void clearChecked() {
		if(checkedItems != null)
			checkedItems.clear();
	}

	/** 뷰홀더 세팅 */
	@Override
	public void onBindViewHolder(MediaFileViewHolder holder, int position) {

		MediaFileData itemData = files.get(position);

		if(itemData != null) {

			if(selectionMode) // if select mode
			{
				holder.checkBox.setVisibility(View.VISIBLE);
				// Rebinds the stored state each time because holders are recycled.
				holder.checkBox.setChecked(isChecked(position));
			}
			else // if general mode
				holder.checkBox.setVisibility(View.GONE);

			// The thumbnail name is the display name without its extension, with double quotes
			// removed, plus .png. For example, movie.mkv maps to movie.png inside thumbDir.
			final String thumbPath = PathUtils.removeExtension(itemData.getDisplayName()).replace("\"", "") + ".png";
			final File thumbFile = new File(StoragePaths.thumbDir, thumbPath);

			if(thumbFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at full size with default options. BitmapFactory returns null for an
				// undecodable file, which leaves the image view empty.
				Bitmap bitmap = BitmapFactory.decodeFile(thumbFile.getPath(), options);
				holder.thumbnail.setImageBitmap(bitmap);
			}
			else
				holder.thumbnail.setImageResource(R.drawable.ic_thumbnail);

			holder.nameView.setText(PathUtils.removeExtension(itemData.getDisplayName()));

			// A duration of zero or less hides the view. Positive values are formatted by
			// MediaUtils.
			if(itemData.getDuration() > 0) {
				holder.durationView.setVisibility(View.VISIBLE);
				holder.durationView.setText(MediaUtils.formatDuration(itemData.getDuration()));
			}
			else
				holder.durationView.setVisibility(View.GONE);

			// A new tag of exactly 1 shows the new badge.
			if(itemData.getNewTag() == 1)
				holder.newBadge.setVisibility(View.VISIBLE);
			else
				holder.newBadge.setVisibility(View.GONE);

			// All tags are hidden first because the holder may be recycled and the steps below
			// only ever make tags visible.
			for(int iIndex=0; iIndex < StoragePaths.subtitleExtensions.length; iIndex += 1)
				holder.subtitleViews[iIndex].setVisibility(View.GONE);

			// A stored subtitle path takes precedence. Only the tag whose extension matches it,
			// ignoring case, is shown. For example, a path ending in .SMI lights the smi tag, and
			// an unlisted extension lights none.
			if(itemData.getSubtitlePath() != null && itemData.getSubtitlePath().length() > 0) {
				String subExt = PathUtils.getExtension(itemData.getSubtitlePath());

				for(int iIndex=0; iIndex < StoragePaths.subtitleExtensions.length; iIndex +=1) {
					if(subExt.equalsIgnoreCase(StoragePaths.subtitleExtensions[iIndex]))
						holder.subtitleViews[iIndex].setVisibility(View.VISIBLE);
				}
			}
			else {
				// Without a stored path, each known extension is tried beside the video using the
				// same base name. For example, movie.mkv in its folder probes movie.srt, movie.smi
				// and so on, and every file found shows its tag.
				for(int iIndex=0; iIndex < StoragePaths.subtitleExtensions.length; iIndex +=1) {
					File subtitleFile = new File(itemData.getFolderPath(), PathUtils.removeExtension(itemData.getDisplayName()) + "." + StoragePaths.subtitleExtensions[iIndex] );

					if(subtitleFile.exists()) {
						holder.subtitleViews[iIndex].setVisibility(View.VISIBLE);
					}
				}
			}

			// When the inner-subtitle preference is on, embedded subtitle names add tags on top of
			// the external ones. A name counts only if it equals an extension, ignoring case, such
			// as ass. The inner break stops after the first match for each extension.
			if(context != null && Preferences.isSubtitleInnerEnable(context)) {
				if(itemData.getSubtitleNames() != null && itemData.getSubtitleNames().length > 0) {
					String[] subtitleNames = itemData.getSubtitleNames();

					for(int iIndex=0; iIndex < StoragePaths.subtitleExtensions.length; iIndex += 1) {
						for(String subtitle: subtitleNames) {
							if(subtitle.equalsIgnoreCase(StoragePaths.subtitleExtensions[iIndex])) {
								holder.subtitleViews[iIndex].setVisibility(View.VISIBLE);
								break;
							}
						}
					}
				}
			}
		}
	}
}
