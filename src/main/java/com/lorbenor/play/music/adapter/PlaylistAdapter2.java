/*
 * Shows playlists as rows whose menu icon opens an options dialog. The playback choices pass the
 * playlist id with MediaUtils.playlistLabel to MediaUtils. Rename and delete write to the
 * MediaStore external playlists table through the content resolver. After each write a
 * reloadPlaylistNewAction broadcast goes out, and the adapter's own list changes only when
 * setItems is called again.
 */
package com.lorbenor.play.music.adapter;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbenor.play.music.R;
import com.lorbenor.play.music.model.Playlist;
import com.lorbenor.play.music.util.AppPreferences;
import com.lorbenor.play.music.util.MediaLibrary;
import com.lorbenor.play.music.util.MediaUtils;

import java.util.ArrayList;

public class PlaylistAdapter2 extends BaseMediaAdapter {

	private ArrayList<Playlist> items;
	private Context context;
	private AppPreferences theme;

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}
	
	public PlaylistAdapter2(Context context) {
		this.context = context;
		theme = new AppPreferences(context);
	}

	@Override
	public int getCount() {
		return getItems() == null ? 0 : getItems().size();
	}

	public Playlist getItemAt(int index) {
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
		return R.layout.row_item_string;
	}

	@Override
	protected ViewHolder createHolder() {
		return new PlaylistViewHolder();
	}

	public ArrayList<Playlist> getItems() {
		return items;
	}

	public void setItems(ArrayList<Playlist> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	public void showOptionsDialog(final Context context, final Playlist playlist) {
		// Each title's position is the index the switch below receives, so rename is 3 and delete
		// is 4; reordering the titles means moving the cases too.
		CharSequence titles[] = new CharSequence[] { "Shuffle", "Play Next",
				"Add to Queue", "Rename", "Delete" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(playlist.getName());
		builder.setCancelable(true);
		builder.setItems(titles, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {
				switch (index) {
				case 0:
					MediaUtils.shuffleAllById(context, playlist.getId(), MediaUtils.playlistLabel);
					break;
				case 1:
					MediaUtils.playNextAllById(context, playlist.getId(), MediaUtils.playlistLabel);
					break;
				case 2:
					MediaUtils.addAllToQueueById(context, playlist.getId(), MediaUtils.playlistLabel);
					break;
				case 3:
					// Opens a second dialog; the options dialog is dismissed right after this,
					// while the rename dialog stays open.
					renamePlaylist(playlist);
					break;
				case 4:
					// Deletes at once, with no confirmation dialog.
					deletePlaylist(playlist);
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
	
	private void deletePlaylist(final Playlist playList) {
		long mCurrentPlaylistId = playList.getId();
		// Appends the playlist id to the playlists URI, e.g. id 42 gives that URI ending in /42,
		// so the delete touches only that row.
		final Uri mUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,mCurrentPlaylistId);
		context.getContentResolver().delete(mUri, null, null);

		Toast.makeText(context, playList.getName() + " Deleted",Toast.LENGTH_SHORT).show();
		
		// Other receivers of this action are left to reload the playlist list; this adapter's
		// items still hold the deleted playlist.
		Intent intent = new Intent(MediaUtils.reloadPlaylistNewAction);
		context.sendBroadcast(intent);
	}

	private void renamePlaylist(final Playlist playList) {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Rename playlist");

		final EditText input = new EditText(context);
		input.setTextColor(Color.BLACK);
		input.setText(playList.getName());

		// Puts the cursor after the current name so the user can edit from the end.
		input.setSelection(playList.getName().length());
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				String value = input.getText().toString();
					// Only an exactly empty string is refused; a name made only of spaces passes
					// on.
					if (value.equals(""))
						Toast.makeText(context, "Rename Fail. Name playlist is null!", Toast.LENGTH_SHORT).show();
					else {
						// Compares case-sensitively against every playlist in the library, so
						// "Rock" and "rock" can coexist, and keeping the same name counts as taken
						// and fails.
						if(playlistNameExists(value)){
							Toast.makeText(context, "Rename Fail. Playlist name is existed!", Toast.LENGTH_SHORT).show();
						} else {
							updatePlaylistName(context,value, playList.getId());
							// The message reads the old name from the Playlist object, which this
							// rename leaves unchanged.
							Toast.makeText(context, "Rename " +playList.getName() + " to "+ value + " success", Toast.LENGTH_SHORT).show();
						}
					}
				
			}
		});

		alert.setNegativeButton("Cancel", null);
		alert.show();
	}
	
	/**
	 * Updates the NAME column of the row whose _id equals the given id, passing the id as a string
	 * selection argument, then broadcasts the reload action.
	 */
	public void updatePlaylistName(Context context, String val, long id) {
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		ContentResolver res = context.getContentResolver();
		ContentValues cv = new ContentValues();
		String where = "_id =? ";
		String[] wval = { Long.toString(id) };
		cv.put(MediaStore.Audio.Playlists.NAME, val);
		res.update(uri, cv, where, wval);
		Intent intent = new Intent(MediaUtils.reloadPlaylistNewAction);
		context.sendBroadcast(intent);
	}
	
	public boolean playlistNameExists(String name) {
		// Queries the whole library on each call; the first exact match returns true, and an empty
		// library gives false.
		ArrayList<Playlist> listPlaylist = MediaLibrary.getPlaylists(context);
		for (Playlist i : listPlaylist) {
			if (i.getName().equals(name))
				return true;
		}
		return false;
	}

	private class PlaylistViewHolder implements ViewHolder {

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
			final Playlist playlist = items.get(index);
			name.setText(playlist.getName() + "");
			background.setBackgroundColor(theme.getColor());
			menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The listener captures this bind's playlist, so a recycled row opens the
					// dialog for the item it now shows.
					showOptionsDialog(context, playlist);
				}
			});
		}

	}
}
