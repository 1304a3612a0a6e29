/*
 * Lists videos with a text filter. setItems points both allItems and displayedItems at one list;
 * VideoFilter builds a narrowed copy of allItems, and publishResults swaps it into displayedItems.
 * getCount, getItemAt and binding all read displayedItems. The row menu either plays the displayed
 * list from the chosen position in MediaVideoPlayerActivity, or deletes the video through
 * MediaUtils and drops it from both lists.
 */
package com.lorbenor.play.music.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.play.music.MediaMusicEntry;
import com.lorbenor.play.music.MediaVideoPlayerActivity;
import com.lorbenor.play.music.R;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

public class VideoAdapter extends BaseMediaAdapter implements Filterable{

	/**
	 * The full, unfiltered set that every filter pass searches.
	 */
	private ArrayList<MediaMusicEntry> allItems;
	/**
	 * What the list shows: either the same list as allItems or a filtered copy of it.
	 */
	private ArrayList<MediaMusicEntry> displayedItems;
	private Context context;
	private AppPreferences theme;

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}
	
	public VideoAdapter(Context context) {
		this.context = context;
		theme = new AppPreferences(context);
		// Creates the single filter instance up front; the returned filter is discarded here.
		getFilter();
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
		return R.layout.row_video;
	}

	@Override
	protected ViewHolder createHolder() {
		return new VideoViewHolder();
	}

	public ArrayList<MediaMusicEntry> getItems() {
		return displayedItems;
	}

	public void setItems(ArrayList<MediaMusicEntry> items) {
		this.displayedItems = items;
		this.allItems = items;
		notifyDataSetChanged();
	}
	
	protected void showItemMenu(final MediaMusicEntry entry, final int position) {

		CharSequence titles[] = new CharSequence[] { "Play", "Delete" };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(entry.getTitle());
		builder.setCancelable(true);
		builder.setItems(titles, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {

				switch (index) {
				case 0:
					// The playVideoAction broadcast goes out before the player activity starts.
					context.sendBroadcast(new Intent(MediaUtils.playVideoAction));
					Intent i = new Intent(context, MediaVideoPlayerActivity.class);
					// The position refers to the displayed list, so with a filter that leaves
					// three videos, tapping the second row sends those three and position 1.
					i.putParcelableArrayListExtra("listVideo", getItems());
					i.putExtra("position", position);
					context.startActivity(i);
					break;
				case 1:
					// The file is deleted through MediaUtils before either list changes.
					MediaUtils.deleteVideo(context, entry);
					// Removes from the displayed list and from allItems, so the entry does not
					// return when a filter is cleared. With no filter both fields share one list.
					getItems().remove(position);
					allItems.remove(entry);
					notifyDataSetChanged();
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	private class VideoViewHolder implements ViewHolder {

		ImageView thumb, menu;
		TextView name, duration, size, date;

		@Override
		public void findViews(View view) {
			thumb = (ImageView) view.findViewById(R.id.img_thumb);
			name = (TextView) view.findViewById(R.id.txt_name);
			duration = (TextView) view.findViewById(R.id.txt_duration);
			size = (TextView) view.findViewById(R.id.txt_size);
			date = (TextView) view.findViewById(R.id.txt_date);
			menu = (ImageView) view.findViewById(R.id.img_menu);
		}

		@Override
		public void bindData(final int position) {
			final MediaMusicEntry entry = displayedItems.get(position);
			name.setText(entry.getTitle());
			// The duration, size and date are stored as strings. Each must parse, or binding
			// throws.
			duration.setText(MediaUtils.formatDuration(Integer.parseInt(entry.getDuration())));
			// Shows the formatted size followed by the resolution in parentheses.
			size.setText(MediaUtils.formatSize(Long.parseLong(entry.getSize())) + " (" + entry.getResolution() + ")");
			date.setText(MediaUtils.formatDate(Long.parseLong(entry.getDate())));
			duration.setBackgroundColor(theme.getColor());
			thumb.setImageBitmap(entry.getAlbumArt());
			menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Passes the bound position, which indexes displayedItems as it was at bind
					// time.
					showItemMenu(entry, position);
				}
			});
		}

	}

	/**
	 * Created once by getFilter and reused for every filtering request.
	 */
	private VideoFilter filter;

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new VideoFilter();
		}
		return filter;
	}

	private class VideoFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Lowercasing both sides makes matching case-insensitive, so "cat" matches the title
			// "My CAT clip".
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();

			// An empty constraint hands back allItems itself, so the display returns to the full
			// list.
			if (constraint != null && constraint.toString().length() > 0) {

				ArrayList<MediaMusicEntry> filterItems = new ArrayList<MediaMusicEntry>();

				int j = allItems.size();
				// Walks allItems in order, so the matches keep their original order.
				for (int i = 0; i < j; i++) {
					MediaMusicEntry item = allItems.get(i);
					if (item.getTitle().toLowerCase().contains(constraint)) {
						filterItems.add(item);
					}
				}
				result.count = filterItems.size();
				result.values = filterItems;
			} else {
				synchronized (this) {
					result.values = allItems;
					result.count = allItems.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence contraint, FilterResults filterResults) {
			// Filter calls this on the UI thread after performFiltering finishes; only the list
			// from the results is used, not the count.
			displayedItems = (ArrayList<MediaMusicEntry>) filterResults.values;
			notifyDataSetChanged();
		}
	}

}
