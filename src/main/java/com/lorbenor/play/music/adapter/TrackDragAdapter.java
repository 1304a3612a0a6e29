/*
 * Holds media entries for a reorderable list. moveItem and removeItem change the stored list in
 * place and refresh the view, and positionOfId maps a media id back to its row. Each row binds the
 * title, the genre and the formatted duration. The entry whose media id equals
 * AppPreferences.getAudioPlay is drawn in the theme color with its gif shown; the others are drawn
 * in black with the gif hidden.
 */
package com.lorbenor.play.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;
import com.lorbenor.play.music.widget.GifImageView;

import java.util.ArrayList;

public class TrackDragAdapter extends BaseMediaAdapter {

	private ArrayList<MediaMusicEntry> items;
	private Activity activity;
	private AppPreferences theme;
	private int selectedPosition = -1;

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}
	
	public TrackDragAdapter(Activity activity) {
		this.activity = activity;
		theme = new AppPreferences(activity);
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
		return activity;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.row_drag_drop;
	}

	@Override
	protected ViewHolder createHolder() {
		return new TrackViewHolder();
	}

	public ArrayList<MediaMusicEntry> getItems() {
		return items;
	}

	public void setItems(ArrayList<MediaMusicEntry> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	// Falls back to the first position when no entry has the given id.
	public int positionOfId(long id) {
        // Scans from the start, so with duplicate ids the first row wins.
        for (int i = 0; i < getItems().size(); i++) {
            if (getItems().get(i).getMediaId() == id) {
                return i;
            }
        }
        return 0;
    }
	
	 public void setSelectedPosition(int pos) {
	    selectedPosition = pos;
	    notifyDataSetChanged();
	  }

	  public void removeItem(MediaMusicEntry item) {
	    // ArrayList.remove(Object) removes the first element equal to the argument; an absent item
	    // leaves the list unchanged, but the view is still refreshed.
	    items.remove(item);
	    notifyDataSetChanged();
	  }

	  public void moveItem(int oldPosition, int newPosition) {
	    // Only a null or empty list is guarded; an out-of-range position still throws.
	    if (items == null || items.size() <= 0) {
	      return;
	    }

	    MediaMusicEntry item = items.get(oldPosition);

	    // newPosition counts in the list after removal: moving index 0 to 2 in [A, B, C, D] gives
	    // [B, C, D] and then [B, C, A, D].
	    items.remove(item);
	    items.add(newPosition, item);

	    notifyDataSetChanged();
	  }

	private class TrackViewHolder implements ViewHolder {

		TextView title, artist, duration;
		ImageView background;
		public GifImageView playingGif;

		@Override
		public void findViews(View view) {
			title = (TextView) view.findViewById(R.id.txt_name);
			artist = (TextView) view.findViewById(R.id.txt_artist);
			duration = (TextView) view.findViewById(R.id.txt_duration);
			background = (ImageView) view.findViewById(R.id.img_thumb_background);
			playingGif = (GifImageView) view.findViewById(R.id.imgGif);
		}

		@Override
		public void bindData(final int index) {
			final MediaMusicEntry music = items.get(index);
			title.setText(music.getTitle() + "");
			artist.setText(music.getGenre() + "");
			// The duration must hold a numeric string, or parseLong throws.
			duration.setText(MediaUtils.formatDuration(Long.parseLong(music.getDuration())));
			background.setBackgroundColor(theme.getColor());
			
			// Both branches set every color and the gif visibility, so a recycled row never keeps
			// the highlight of the entry it showed before.
			if (music.getMediaId() == theme.getAudioPlay()) {
				title.setTextColor(theme.getColor());
				artist.setTextColor(theme.getColor());
				duration.setTextColor(theme.getColor());
				playingGif.setVisibility(View.VISIBLE);
			} else {
				title.setTextColor(theme.getBlackColor());
				artist.setTextColor(theme.getBlackColor());
				duration.setTextColor(theme.getBlackColor());
				playingGif.setVisibility(View.GONE);
			}
		}
	}

}
