/*
 * Feeds a list view from a list of Album objects, each shown as a genre. The base adapter gets the
 * row layout and holder through getLayoutId and createHolder, and each holder binds the name and
 * the theme color. The row's menu icon opens showOptionsDialog, which hands the item's id with
 * MediaUtils.genreLabel to MediaUtils. The list stays null until setItems supplies it.
 */
package com.lorbenor.play.music.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.music.model.Album;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

/**
 * List adapter for the Genres tab that shows each genre's name and opens an options dialog from the
 * row's menu icon.
 */
public class AlbumAdapter2 extends BaseMediaAdapter {

	/**
	 * Stays null until setItems, which stores the caller's list itself rather than a copy;
	 * getCount reads null as zero rows.
	 */
	private ArrayList<Album> items;
	private Context context;
	private AppPreferences theme;

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}
	
	public AlbumAdapter2(Context context) {
		this.context = context;
		theme = new AppPreferences(context);
	}

	@Override
	public int getCount() {
		// Null items count as an empty list, so the adapter can be attached before any data
		// arrives.
		return getItems() == null ? 0 : getItems().size();
	}

	public Album getItemAt(int index) {
		return getItems().get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is the row position, so it changes whenever the list changes.
		return index;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.row_item_string;
	}

	@Override
	protected ViewHolder createHolder() {
		return new AlbumViewHolder();
	}

	public ArrayList<Album> getItems() {
		return items;
	}

	public void setItems(ArrayList<Album> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	public void showOptionsDialog(final Context context, final Album genre) {
		// The order of these titles must match the switch cases below: tapping "Add to Queue"
		// gives index 2, which calls addAllToQueueById.
		CharSequence titles[] = new CharSequence[] { "Shuffle", "Play Next",
				"Add to Queue", "Add to Playlist" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(genre.getName());
		builder.setCancelable(true);
		builder.setItems(titles, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {
				switch (index) {
				case 0:
					// The genre id is passed with the genre label, so MediaUtils resolves it as
					// that kind of id.
					MediaUtils.shuffleAllById(context, genre.getId(), MediaUtils.genreLabel);
					break;
				case 1:
					MediaUtils.playNextAllById(context, genre.getId(), MediaUtils.genreLabel);
					break;
				case 2:
					MediaUtils.addAllToQueueById(context, genre.getId(), MediaUtils.genreLabel);
					break;
				case 3:
					MediaUtils.addAllToPlaylistById(context, genre.getId(), MediaUtils.genreLabel);
					break;
				default:
					break;
				}
				// Runs after every choice, including an index outside the four cases.
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	private class AlbumViewHolder implements ViewHolder {

		ImageView thumb, background, menu;
		TextView name;

		@Override
		public void findViews(View view) {
			thumb = (ImageView) view.findViewById(R.id.img_thumb);
			name = (TextView) view.findViewById(R.id.txt_name);
			background = (ImageView) view.findViewById(R.id.img_thumb_background);
			menu = (ImageView) view.findViewById(R.id.img_menu);
		}

		@Override
		public void bindData(final int index) {
			final Album genre = items.get(index);
			name.setText(genre.getName() + "");
			background.setBackgroundColor(theme.getColor());
			// A new listener is set on each bind, so a recycled row opens the dialog for the genre
			// it now shows, not the one it showed before.
			menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					showOptionsDialog(context, genre);
				}
			});
		}

	}
}
