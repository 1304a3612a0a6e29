/*
 * Lists the tracks of one playlist and narrows them by title. setEntries stores the list both as
 * the shown list and as the full source, and records the playlist id. PlaylistEntryFilter searches
 * the source, and publishResults replaces the shown list. Rows show title, artist and the theme
 * colour, and highlight the track whose media id matches the stored playing id. The menu icon
 * passes the entry and playlist id to MediaLibrary's playlist entry options.
 */
package com.lorbenor.play.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.widget.GifImageView;

import java.util.ArrayList;

public class PlaylistEntryAdapter extends BaseMediaAdapter implements Filterable {

	private ArrayList<MediaMusicEntry> entries;
	/**
	 * Holds the full list from setEntries. The filter only reads it, so each query starts from
	 * every track.
	 */
	private ArrayList<MediaMusicEntry> filteredEntries;
	private Activity activity;
	private AppPreferences preferences;
	/**
	 * Stays 0 until setEntries supplies the playlist that every row's menu acts on.
	 */
	private long playlistId = 0;
	
	private PlaylistEntryFilter filter;
	
	@Override
	public Object getItem(int i) {
		return getEntry(i);
	}
	
	public PlaylistEntryAdapter(Activity activity) {
		this.activity = activity;
		preferences = new AppPreferences(activity);
		getFilter();
	}

	@Override
	public int getCount() {
		return getEntries() == null ? 0 : getEntries().size();
	}

	public MediaMusicEntry getEntry(int i) {
		return getEntries().get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position serves as the id, so after filtering the same id can name a different
		// track.
		return i;
	}
	
	@Override
	protected Context getContext() {
		return activity;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.row_audio;
	}

	@Override
	protected ViewHolder createHolder() {
		return new PlaylistEntryViewHolder();
	}

	public ArrayList<MediaMusicEntry> getEntries() {
		return entries;
	}

	/**
	 * The entries and their playlist id are set together, so the menu actions always name the
	 * playlist these rows came from.
	 */
	public void setEntries(ArrayList<MediaMusicEntry> entries, long playlistId) {
		this.entries = entries;
		this.filteredEntries = entries;
		this.playlistId = playlistId;
		notifyDataSetChanged();
	}
	
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new PlaylistEntryFilter();
		}
		
		return filter;
	}
	
	private class PlaylistEntryViewHolder implements ViewHolder {
		ImageView thumbImage;
		TextView nameText;
		TextView artistText;
		ImageView thumbBackground;
		ImageView menuButton;
		public GifImageView gifImage;


		@Override
		public void findViews(View v) {
			thumbImage = (ImageView) v.findViewById(R.id.img_thumb);
			nameText = (TextView) v.findViewById(R.id.txt_name);
			artistText = (TextView) v.findViewById(R.id.txt_artist);
			thumbBackground = (ImageView) v.findViewById(R.id.img_thumb_background);
			menuButton = (ImageView) v.findViewById(R.id.img_menu);
			gifImage = (GifImageView)v.findViewById(R.id.imgGif);
		}
		
		@Override
		public void bindData(int position) {
			// bindData reads the shown list, so positions match the filtered results.
			final MediaMusicEntry entry = entries.get(position);

			nameText.setText(entry.getTitle() + "");
			artistText.setText(entry.getArtist() + "");
			thumbBackground.setBackgroundColor(preferences.getColor());
			
			// Highlight the entry that is currently playing
			if (entry.getMediaId() == preferences.getAudioPlay()) {
				nameText.setTextColor(preferences.getColor());
				artistText.setTextColor(preferences.getColor());
                gifImage.setVisibility(View.VISIBLE);
			} else {
				// Non-playing rows get reset colours and a hidden icon, clearing any highlight
				// left on a reused row.
				nameText.setTextColor(preferences.getBlackColor());
				artistText.setTextColor(preferences.getBlackColor());
                gifImage.setVisibility(View.GONE);
			}
			
			menuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The stored playlist id goes along with the entry, so the options act within
					// this playlist.
					MediaLibrary.showPlaylistEntryOptions(activity, entry, playlistId);
				}
			});
		}
	}
	
	private class PlaylistEntryFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Matching ignores case and uses a substring test on the title; for example, "rain"
			// matches "Purple Rain". Filtering runs on a worker thread and publishing on the UI
			// thread.
			final String filterString = constraint.toString().toLowerCase();
			FilterResults results = new FilterResults();
			
			// An empty query returns the full source list object itself, which shows every track
			// again.
			if (filterString == null || filterString.toString().length() <= 0) {
				synchronized (this) {
					results.values = filteredEntries;
					results.count = filteredEntries.size();
				}
			} else {
				final ArrayList<MediaMusicEntry> list = new ArrayList<MediaMusicEntry>();

				final int count = filteredEntries.size();
				for (int i = 0; i < count; i++) {
					final MediaMusicEntry value = filteredEntries.get(i);
					String valueText = value.getTitle().toLowerCase();
 
					if (valueText.contains(filterString)) {
						list.add(value);
					}
				}
		 
				results.values = list;
				results.count = list.size();
			}
		 
			return results;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The shown list is replaced while the playlist id stays the same; notifying makes the
			// list rebind with the results.
			entries = (ArrayList<MediaMusicEntry>) results.values;
			notifyDataSetChanged();
		}
		
	}
}
