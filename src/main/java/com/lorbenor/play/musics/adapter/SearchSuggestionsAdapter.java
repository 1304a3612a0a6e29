/*
 * Feeds a search view's suggestion list from the track service. The adapter's filter calls
 * runQueryOnBackgroundThread with the typed text, which builds an in-memory cursor with one row of
 * id and title per track found by TrackFetcher.searchTracks; each row is shown as its name in a
 * one-line list item.
 */
package com.lorbenor.play.musics.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorbenor.play.musics.data.TrackFetcher;
import com.lorbenor.play.musics.object.LorbenorTrackObject;
import com.lorbenor.play.musics.object.SelectionState;

import java.util.ArrayList;

/**
 * Suggestions for the search view: as the user types, the titles of the tracks the track service
 * finds for the text, in a cursor of _id and name.
 */
public class SearchSuggestionsAdapter extends CursorAdapter {

    public SearchSuggestionsAdapter(Context context) {
        // Starts with no cursor and no flags; cursors come only from filtering.
        super(context, null, 0);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // CursorAdapter needs an _id column; name holds the text shown.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
        // Blank or whitespace-only text gives an empty cursor with no network call.
        if (constraint != null && !TextUtils.isEmpty(constraint.toString().trim())) {
            // A fresh paging state each time, so only the first page of results is used.
            ArrayList<LorbenorTrackObject> found = TrackFetcher.searchTracks(constraint.toString().trim(), new SelectionState());
            for (LorbenorTrackObject track : found) {
                cursor.addRow(new Object[]{track.getId(), track.getTitle()});
            }
        }
        return cursor;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // This platform layout's root is a TextView, which bindView relies on when it casts.
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")));
    }
}
