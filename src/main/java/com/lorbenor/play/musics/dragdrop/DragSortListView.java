package com.lorbenor.play.musics.dragdrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place, told to the DropListener, or removed,
 * told to the RemoveListener. A DragSortController, as the list's touch listener, decides when a
 * drag starts or a row goes; while a row is dragged its float view follows the finger and the list
 * scrolls near its edges as the DragScrollProfile says.
 */
public class DragSortListView extends ListView {

    public interface FloatViewCallbacks {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragScrollProfile {
        /**
         * @param w how far into the scroll zone at the list's top or bottom the float view is, 0 to 1
         * @param t ms since the drag started
         * @return pixels to scroll
         */
        float getSpeed(float w, long t);
    }

    private FloatViewCallbacks floatViewManager;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragScrollProfile dragScrollProfile;
    private boolean dragEnabled = true;
    private View floatView;
    private int dragFrom = INVALID_POSITION;
    private int floatY;
    private long dragStart;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewCallbacks manager) {
        floatViewManager = manager;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        dragScrollProfile = profile;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragging() {
        return dragFrom != INVALID_POSITION;
    }

    /** Starts dragging the row at this adapter position from the touch's height in the list. */
    public boolean startDrag(int position, int y) {
        // Refuses while a drag runs, without a float view manager, or for a touch on no row.
        if (!dragEnabled || isDragging() || floatViewManager == null || position == INVALID_POSITION) {
            return false;
        }
        // startDrag and removeItem take positions counting header rows; callbacks and listeners
        // get them without: one header, position 3 gives row 2.
        floatView = floatViewManager.onCreateFloatView(position - getHeaderViewsCount());
        if (floatView == null) {
            return false;
        }
        dragFrom = position - getHeaderViewsCount();
        floatY = y;
        dragStart = SystemClock.uptimeMillis();
        // The float view is never added to the hierarchy, so it is measured to the list's width
        // and its own height here and drawn by dispatchDraw.
        floatView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
        // The cancel stops the list's own press and scroll handling, so the rest of the gesture
        // belongs to the drag. Obtained events are recycled.
        MotionEvent cancel = MotionEvent.obtain(dragStart, dragStart, MotionEvent.ACTION_CANCEL, 0, y, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        invalidate();
        return true;
    }

    /** Tells the RemoveListener to remove the row at this adapter position. */
    public void removeItem(int position) {
        if (removeListener != null && position != INVALID_POSITION) {
            removeListener.remove(position - getHeaderViewsCount());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDragging()) {
            return super.onTouchEvent(event);
        }
        // The float view is drawn centred on this height.
        floatY = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                floatViewManager.onDragFloatView(floatView, new Point(0, floatY),
                        new Point((int) event.getX(), floatY));
                scrollNearEdge();
                break;
            case MotionEvent.ACTION_UP:
                // The height is clamped into the list; a lift on no row drops at the first visible
                // row above the list, else the last.
                int to = pointToPosition((int) event.getX(), Math.max(0, Math.min(getHeight() - 1, floatY)));
                if (to == AdapterView.INVALID_POSITION) {
                    to = floatY < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                // Read before stopDrag resets dragFrom.
                int from = dragFrom;
                stopDrag();
                // Made header-free and clamped to data rows: 12 rows with one header and one
                // footer give 0 to 9.
                to = Math.max(0, Math.min(getCount() - getHeaderViewsCount() - getFooterViewsCount() - 1,
                        to - getHeaderViewsCount()));
                if (dropListener != null) {
                    // Called even when from equals to.
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without a drop.
                stopDrag();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void scrollNearEdge() {
        // The scroll zones are the top and bottom sixths; a list under 6 px high has none.
        int zone = getHeight() / 6;
        if (dragScrollProfile == null || zone == 0) {
            return;
        }
        // Height 600 gives zone 100: floatY 30 gives 0.7 upward, floatY 560 gives 0.6 downward;
        // above the list w passes 1, clamped below.
        float w = floatY < zone ? (zone - floatY) / (float) zone
                : floatY > getHeight() - zone ? (floatY - getHeight() + zone) / (float) zone : 0f;
        if (w > 0f) {
            // The profile's speed is capped at the list's height, applied over 50 ms on each move.
            int speed = (int) Math.min(getHeight(), dragScrollProfile.getSpeed(Math.min(1f, w),
                    SystemClock.uptimeMillis() - dragStart));
            smoothScrollBy(floatY < zone ? -speed : speed, 50);
        }
    }

    private void stopDrag() {
        if (floatView != null) {
            // Lets the manager release the float view before the drag state is cleared.
            floatViewManager.onDestroyFloatView(floatView);
        }
        floatView = null;
        dragFrom = INVALID_POSITION;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            // Centres the float view on the finger's height.
            canvas.translate(0, floatY - floatView.getHeight() / 2f);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
