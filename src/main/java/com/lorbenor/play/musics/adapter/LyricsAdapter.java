/*
 * Feeds a list view with lyric search results, one row per LyricResult showing the song name, a
 * "singer on album" line and a snippet. An empty snippet is replaced by a fixed message. Each row
 * view keeps its TextViews in a holder stored in the view's tag for reuse. The row whose index
 * equals selectedPosition is drawn red and all others white.
 */
package com.lorbenor.play.musics.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorbenor.play.music.R;
import com.lorbenor.play.musics.download.AppPreferences;
import com.lorbenor.play.musics.object.LyricResult;

import java.util.List;

/**
 * Row data lives in the lyrics field, not in ArrayAdapter's own storage, so the count, item and
 * view lookups all read that list.
 */
public class LyricsAdapter extends ArrayAdapter<LyricResult> {

    private Context context;
    private List<LyricResult> lyrics;
    /**
     * Index of the row drawn in red; -1 matches no position, so unless it changes every row is
     * white.
     */
    private int selectedPosition = -1;

    AppPreferences settings;

    public LyricsAdapter(Context context, List<LyricResult> lyrics) {
        // The superclass gets only the row layout and no list, which is why getCount and getItem
        // are overridden to read the lyrics field instead.
        super(context, R.layout.layout_item_listview_lyrics);
        this.context = context;
        this.setLyrics(lyrics);
        settings = new AppPreferences(context);
    }

    @Override
    public int getCount() {
        return getLyrics().size();
    }

    @Override
    public LyricResult getItem(int position) {
        return getLyrics().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LyricsViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new LyricsViewHolder();
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.layout_item_listview_lyrics, null);
            viewHolder.songNameText = ((TextView) convertView.findViewById(R.id.tv_song_name));
            viewHolder.singerText = ((TextView) convertView.findViewById(R.id.tv_singer));
            viewHolder.snippetText = ((TextView) convertView.findViewById(R.id.tv_snippet));
            // Storing the holder as the tag lets a recycled row skip the three findViewById
            // lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LyricsViewHolder) convertView.getTag();
        }
        LyricResult result = getLyrics().get(position);

        viewHolder.songNameText.setText(result.getSongName());
        viewHolder.singerText.setText(result.getSinger() + " on " + result.getAlbum());
        // TextUtils.isEmpty treats both null and a zero-length snippet as missing.
        if (TextUtils.isEmpty(result.getSnippet())) {
            viewHolder.snippetText.setText("No lyric for Track");
        } else {
            viewHolder.snippetText.setText(result.getSnippet());
        }

        // Both branches set all three colors because a recycled view keeps whatever color its
        // previous position gave it.
        if(selectedPosition == position){
            viewHolder.songNameText.setTextColor(context.getResources().getColor(R.color.red));
            viewHolder.singerText.setTextColor(context.getResources().getColor(R.color.red));
            viewHolder.snippetText.setTextColor(context.getResources().getColor(R.color.red));
        }
        else
        {
            viewHolder.songNameText.setTextColor(context.getResources().getColor(R.color.white));
            viewHolder.singerText.setTextColor(context.getResources().getColor(R.color.white));
            viewHolder.snippetText.setTextColor(context.getResources().getColor(R.color.white));
        }

        return convertView;
    }

    public static class LyricsViewHolder {
        public TextView songNameText;
        public TextView singerText;
        public TextView snippetText;
    }

    public List<LyricResult> getLyrics() {
        return lyrics;
    }

    /**
     * Keeps the caller's list itself, not a copy, then tells the attached view to redraw.
     */
    public void setLyrics(List<LyricResult> lyrics) {
        this.lyrics = lyrics;
        notifyDataSetChanged();
    }

}
