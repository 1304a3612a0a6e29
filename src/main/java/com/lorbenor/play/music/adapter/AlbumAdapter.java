/*
 * Supplies album rows to a list. BaseMediaAdapter inflates row_album and reuses holders, and
 * AlbumViewHolder fills each row with the album name and cover art looked up by album id.
 * setAlbums swaps the backing list and refreshes the list; until then the count is zero. Each
 * row's menu icon opens a dialog whose four choices pass the album id, tagged with
 * MediaUtils.albumLabel, to MediaUtils to shuffle, play next, queue or add to a playlist.
 */
package com.lorbenor.play.music.adapter;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.music.model.AlbumEntry;
import com.lorbenor.play.music.util.MediaUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class AlbumAdapter extends BaseMediaAdapter {

    /**
     * Stays null until setAlbums runs. getCount treats null as empty, while getAlbum and bindData
     * require it to be set.
     */
    private ArrayList<AlbumEntry> albums;
    private Context context;

    @Override
    public Object getItem(int i) {
        return getAlbum(i);
    }

    public AlbumAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return getAlbums() == null ? 0 : getAlbums().size();
    }

    public AlbumEntry getAlbum(int i) {
        return getAlbums().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order and change when the list is
        // replaced.
        return i;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.row_album;
    }

    @Override
    protected ViewHolder createHolder() {
        return new AlbumViewHolder();
    }

    public ArrayList<AlbumEntry> getAlbums() {
        return albums;
    }

    public void setAlbums(ArrayList<AlbumEntry> mAlbums) {
        this.albums = mAlbums;
        notifyDataSetChanged();
    }

    public void showOptions(final Context context, final AlbumEntry album) {
        // The index of each label must match the switch cases below: 0 shuffle, 1 play next, 2
        // queue, 3 add to playlist.
        final CharSequence[] items = { "Shuffle", "Play Next", "Add to Queue", "Add to Playlist"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(album.getName());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        MediaUtils.shuffleAllById(context, album.getId(), MediaUtils.albumLabel);
                        break;
                    case 1:
                        MediaUtils.playNextAllById(context, album.getId(), MediaUtils.albumLabel);
                        break;
                    case 2:
                        MediaUtils.addAllToQueueById(context, album.getId(), MediaUtils.albumLabel);
                        break;
                    case 3:
                        MediaUtils.addAllToPlaylistById(context, album.getId(), MediaUtils.albumLabel);
                        break;
                }
                // Every choice closes the dialog. Cancel has a null listener, so it only
                // dismisses.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", null);

        builder.show();
    }

    private class AlbumViewHolder implements ViewHolder {
        ImageView coverImage;
        TextView titleText;
        ImageView backgroundImage;
        ImageView menuButton;

        @Override
        public void findViews(View v) {
            coverImage = (ImageView) v.findViewById(R.id.img_cover);
            titleText = (TextView) v.findViewById(R.id.txt_album);
            backgroundImage = (ImageView) v.findViewById(R.id.img_cover_background);
            menuButton = (ImageView) v.findViewById(R.id.img_menu);
        }

        @Override
        public void bindData(int position) {
            // Rows read the list field directly by position, so position must be below the count
            // that getCount reported.
            final AlbumEntry album = albums.get(position);

            titleText.setText(album.getName() + "");

            Bitmap bitmap = null;

            // Album art is looked up in the media store by album id
            try {
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                // The album id is appended as the last path segment of the album art content URI.
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, album.getId());

                // When the album has no art, or loading or scaling fails, the exception is
                // swallowed and bitmap stays null. Both catch blocks leave the same result.
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                        albumArtUri);
                // Every cover is scaled to 300 by 300 pixels, whatever its aspect ratio.
                bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);

            } catch (FileNotFoundException exception) {

            } catch (Exception e) {

            }
			
			// With no art the image is cleared, so the default disc behind it shows.
			if (bitmap != null) {
				coverImage.setImageBitmap(bitmap);
			} else {
				coverImage.setImageDrawable(null);
			}
			
			// A new listener is set on every bind, so a reused row opens options for the album it
			// now shows.
			menuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showOptions(context, album);
				}
			});
        }
    }
}
