/*
 * Lists artists in the shared row_audio layout. Each row shows the artist name, a track count with
 * singular or plural wording, and the theme colour behind the thumbnail. setArtists swaps the list
 * and refreshes the view, and the count is zero while the list is null. The options dialog passes
 * the artist id, tagged with MediaUtils.artistLabel, to the MediaUtils shuffle, play next, queue
 * or add to playlist calls.
 */
package com.lorbenor.play.music.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.music.model.ArtistItem;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

/**
 * Adapter for the artist rows of the Artist tab; each row opens its options from the menu icon.
 */
public class PlaylistAdapter extends BaseMediaAdapter {

	/**
	 * Stays null until setArtists; getArtist and bindData require it to be set.
	 */
	private ArrayList<ArtistItem> artists;
	private Context context;
	private AppPreferences preferences;
	
	@Override
	public Object getItem(int i) {
		return getArtist(i);
	}
	
	public PlaylistAdapter(Context context) {
		this.context = context;
		preferences = new AppPreferences(context);
	}

	@Override
	public int getCount() {
		return getArtists() == null ? 0 : getArtists().size();
	}

	public ArtistItem getArtist(int i) {
		return getArtists().get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position serves as the id, so ids shift when the list is replaced.
		return i;
	}
	
	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.row_audio;
	}

	@Override
	protected ViewHolder createHolder() {
		return new AudioViewHolder();
	}

	public ArrayList<ArtistItem> getArtists() {
		return artists;
	}

	public void setArtists(ArrayList<ArtistItem> artists) {
		this.artists = artists;
		notifyDataSetChanged();
	}
	
	public void showOptions(final Context context, final ArtistItem artist) {
	    // The label order must match the switch cases: 0 shuffle, 1 play next, 2 queue, 3 add to
	    // playlist.
	    final CharSequence[] items = { "Shuffle", "Play Next", "Add to Queue", "Add to Playlist"
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(artist.getName());
	    builder.setCancelable(true);
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	switch (item) {
				case 0:
					MediaUtils.shuffleAllById(context, artist.getId(), MediaUtils.artistLabel);
					break;
				case 1:
					MediaUtils.playNextAllById(context, artist.getId(), MediaUtils.artistLabel);
					break;
				case 2:
					MediaUtils.addAllToQueueById(context, artist.getId(), MediaUtils.artistLabel);
					break;
				case 3:
					MediaUtils.addAllToPlaylistById(context, artist.getId(), MediaUtils.artistLabel);
					break;
				}
	            // Any choice closes the dialog. Cancel only dismisses because its listener is
	            // null.
	            dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton("Cancel", null);

	    builder.show();
	}
	
	private class AudioViewHolder implements ViewHolder {
		ImageView thumbImage;
		TextView nameText;
		TextView artistText;
		ImageView thumbBackground;
		ImageView menuButton;

		@Override
		public void findViews(View v) {
			thumbImage = (ImageView) v.findViewById(R.id.img_thumb);
			nameText = (TextView) v.findViewById(R.id.txt_name);
			artistText = (TextView) v.findViewById(R.id.txt_artist);
			thumbBackground = (ImageView) v.findViewById(R.id.img_thumb_background);
			menuButton = (ImageView) v.findViewById(R.id.img_menu);
		}
		
		@Override
		public void bindData(int position) {
			final ArtistItem artist = artists.get(position);

			nameText.setText(artist.getName() + "");
			// The thumbnail background is repainted with the current theme colour on every bind,
			// so a colour change shows once rows are rebound.
			thumbBackground.setBackgroundColor(preferences.getColor());
			
			// Counts above one use the plural: 1 gives "1 track", 5 gives "5 tracks".
			if (artist.getTrackCount() > 1) {
				artistText.setText(artist.getTrackCount() + " tracks");
			} else {
				artistText.setText(artist.getTrackCount() + " track");
			}
			
			// The listener is reset on every bind, so a reused row acts on the artist it now
			// shows.
			menuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showOptions(context, artist);
				}
			});
		}
	}
}
