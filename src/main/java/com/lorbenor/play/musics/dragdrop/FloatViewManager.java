package com.lorbenor.play.musics.dragdrop;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Supplies the dragged-item image for DragSortListView as a bitmap snapshot of the row, shown over
 * a translucent tint.
 */
public class FloatViewManager implements DragSortListView.FloatViewCallbacks {

    private ImageView floatView;

    private Bitmap dragBitmap;

    private ListView listView;

    /**
     * Alpha 0x80 makes the tint about half transparent.
     */
    private int backgroundColor = Color.argb(0x80, 0x00, 0xAA, 0xFF);

    /**
     * Constructor, set listView to the ListView.
     *
     * @param lv
     */
    public FloatViewManager(ListView lv) {
        listView = lv;
    }

    /**
     * Set the background color of the floatView.
     *
     * @param c
     */
    public void setBackgroundColor(int c) {
        backgroundColor = c;
    }

    /**
     * This simple implementation creates a Bitmap copy of the
     * list item currently shown at ListView <code>position</code>.
     * Subclasses can override this to, for example, adjust the
     * Bitmap view, change its size, etc.
     *
     * @param position
     * @return
     */
    @Override
    public View onCreateFloatView(int position) {
        // pos is position in adapter view...subtract header

        // get v (translate pos to first visible item)
        View v = listView.getChildAt(listView.getHeaderViewsCount() + position - listView.getFirstVisiblePosition());

        // The row is not currently attached, for example when scrolled off screen, so no float
        // view can be made.
        if (v == null)
        {
            return null ;
        }

        // Clears the pressed highlight so it is not captured in the snapshot.
        v.setPressed(false);

        // Create a copy of the drawing cache
        v.setDrawingCacheEnabled(true);
        // Copied because the drawing cache is released when caching is disabled on the next line.
        dragBitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        // One ImageView is reused across drags.
        if (floatView == null)
        {
            floatView = new ImageView(listView.getContext());
        }
        floatView.setBackgroundColor(backgroundColor);
        floatView.setPadding(0, 0, 0, 0);
        floatView.setImageBitmap(dragBitmap);
        // Matches the row's size so the float view lines up with the item it replaces.
        floatView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

        return floatView;
    }

    /**
     * This does nothing
     */
    @Override
    public void onDragFloatView(View v, Point touch, Point request) {
        // do nothing
    }

    /**
     * Removes the Bitmap from the ImageView created in
     * onCreateFloatView() and recycles it.
     *
     * @param v
     */
    @Override
    public void onDestroyFloatView(View v) {
        ImageView iv = (ImageView) v;
        iv.setImageDrawable(null);

        // Assumes onCreateFloatView produced a bitmap; calling this without one throws
        // NullPointerException.
        dragBitmap.recycle();
        dragBitmap = null;
    }
}
