/*
 * Binds FileItem rows to a list by inflating the layout passed to the constructor and filling its
 * file_icon and file_name views. The icon is looked up when each row is bound, by its drawable
 * name in the app's own package, so a FileItem carries an icon name rather than a resource id.
 */
package com.lorbenor.play.music.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenor.play.music.R;

import java.util.List;

/**
 * Rows of the folder browser, each showing its item's icon, found by drawable name, and its name.
 */
public class FileAdapter extends ArrayAdapter<FileItem> {

    private final int layoutId;

    public FileAdapter(Context context, int layoutId, List<FileItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    public FileItem getFileItem(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and both of its views are overwritten below, so
        // nothing from the previous item shows through.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        FileItem item = getItem(position);
        Context context = getContext();
        ((ImageView) row.findViewById(R.id.file_icon)).setImageResource(
                context.getResources().getIdentifier(item.getIcon(), "drawable", context.getPackageName()));
        ((TextView) row.findViewById(R.id.file_name)).setText(item.getName());
        return row;
    }
}
