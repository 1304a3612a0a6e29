/*
 * Holds video entries for a reorderable list, where moveItem and removeItem change the stored list
 * in place and refresh the view. Each row shows a numbered title and a formatted duration, drawn
 * red for the entry whose media id matches AppPreferences.getAudioPlay and white otherwise.
 */
package com.lorbenor.play.music.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

public class VideoDragAdapter extends BaseMediaAdapter {

	private ArrayList<MediaMusicEntry> items;
	private Context context;
	private AppPreferences theme;
	
	private int selectedPosition = -1;

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}
	
	public VideoDragAdapter(Context context) {
		this.context = context;
		theme = new AppPreferences(context);
	}

	@Override
	public int getCount() {
		return getItems() == null ? 0 : getItems().size();
	}

	public MediaMusicEntry getItemAt(int index) {
		return getItems().get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.row_video_drag;
	}

	@Override
	protected ViewHolder createHolder() {
		return new VideoDragViewHolder();
	}

	public ArrayList<MediaMusicEntry> getItems() {
		return items;
	}

	public void setItems(ArrayList<MediaMusicEntry> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
		notifyDataSetChanged();
	}

	public void removeItem(MediaMusicEntry item) {
		items.remove(item);
		notifyDataSetChanged();
	}

	public void moveItem(int oldPosition, int newPosition) {
		// Only a null or empty list is guarded; an out-of-range position still throws.
		if (items == null || items.size() <= 0) {
			return;
		}

		MediaMusicEntry item = items.get(oldPosition);
		// newPosition is an index in the list after removal, e.g. moving 3 to 0 in [A, B, C, D]
		// gives [D, A, B, C].
		items.remove(item);
		items.add(newPosition, item);
		notifyDataSetChanged();
	}

	private class VideoDragViewHolder implements ViewHolder {

		TextView title, duration;

		@Override
		public void findViews(View view) {
			title = (TextView) view.findViewById(R.id.txt_name);
			duration = (TextView) view.findViewById(R.id.txt_duration);
		}

		@Override
		public void bindData(final int index) {
			final MediaMusicEntry music = items.get(index);
			// Numbers rows from one, so index 0 shows "1. " before the title.
			title.setText(new StringBuilder().append(index + 1).append(". ").append(music.getTitle()).toString());
			// The duration string must parse as an int, or binding throws.
			duration.setText(""+ MediaUtils.formatDuration(Integer.parseInt(music.getDuration())));
			// Both branches set both colors, so a recycled row drops any red left from its
			// previous entry.
			if (music.getMediaId() == theme.getAudioPlay()) {
				title.setTextColor(Color.RED);
				duration.setTextColor(Color.RED);
			} else {
				title.setTextColor(Color.WHITE);
				duration.setTextColor(Color.WHITE);
			}
		}
	}

}
