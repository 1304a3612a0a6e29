/*
 * Lists tracks and narrows them by title. setEntries stores the list both as the shown list and as
 * the full source. MusicFilter searches the source, and publishResults replaces the shown list, so
 * each query starts again from the full set. Each row shows title, artist and the theme colour.
 * The track whose media id equals the stored playing id is coloured and shows an animated icon.
 * The menu icon hands the entry to MediaLibrary for its options.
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

public class MusicEntryAdapter extends BaseMediaAdapter implements Filterable {

	/**
	 * Holds the list currently shown. Filter results replace it, and getCount, getEntry and
	 * bindData all read it.
	 */
	private ArrayList<MediaMusicEntry> entries;
	/**
	 * Holds the full list from setEntries. Filtering reads it but never changes it, and an empty
	 * query restores it.
	 */
	private ArrayList<MediaMusicEntry> filteredEntries;
	private Activity activity;
	private AppPreferences preferences;
	
	private MusicFilter filter;
	
	@Override
	public Object getItem(int i) {
		return getEntry(i);
	}
	
	public MusicEntryAdapter(Activity activity) {
		this.activity = activity;
		preferences = new AppPreferences(activity);
		// Creates the filter up front; getFilter keeps returning this one instance.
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
		return new MusicViewHolder();
	}

	public ArrayList<MediaMusicEntry> getEntries() {
		return entries;
	}

	public void setEntries(ArrayList<MediaMusicEntry> entries) {
		this.entries = entries;
		this.filteredEntries = entries;
		notifyDataSetChanged();
	}
	
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new MusicFilter();
		}
		
		return filter;
	}
	
	private class MusicViewHolder implements ViewHolder {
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
				// Rows that are not playing get reset colours and a hidden icon. A reused row may
				// still carry the highlight from another track.
				nameText.setTextColor(preferences.getBlackColor());
				artistText.setTextColor(preferences.getBlackColor());
                gifImage.setVisibility(View.GONE);
			}
			
			// With no thumbnail the image is cleared, so the default disc behind it shows.
			if (entry.getAlbumArt() != null) {
				thumbImage.setImageBitmap(entry.getAlbumArt());
			} else {
				thumbImage.setImageDrawable(null);
			}
			
			// A fresh listener on each bind ties the menu to the track this row shows now.
			menuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MediaLibrary.showEntryOptions(activity, entry);
				}
			});
		}
	}
	
	private class MusicFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Matching ignores case and uses a substring test, so "LOVE" matches "Lovely Day".
			// Android runs performFiltering on a worker thread and publishResults on the UI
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
				// Scans the full source in order, so matches keep their original order.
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
			// Swapping the shown list and notifying makes getCount and bindData reflect the
			// results.
			entries = (ArrayList<MediaMusicEntry>) results.values;
			notifyDataSetChanged();
		}
		
	}
}
