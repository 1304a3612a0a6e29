/*
 * Works out from each gesture on the list whether it means dragging a row, a click-remove or a
 * fling-remove. ACTION_DOWN records where the touch began, which adapter position it hit and
 * whether it landed on that row's handle or remove view; MOVE and UP act on that recorded state by
 * calling startDrag or removeItem on the list. Once the list is dragging, onTouch returns false,
 * so the list's own onTouchEvent handles the events.
 */
package com.lorbenor.play.musics.dragdrop;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The touch listener of a DragSortListView: a touch on a row's drag handle starts dragging it
 * (at once, or once the finger moves, as the drag start mode says) when sorting is enabled; a tap
 * on a row's click-remove view removes the row; with removing enabled in fling mode, a sideways
 * fling over a row removes it too.
 */
public class DragSortController extends FloatViewManager implements View.OnTouchListener {

    /**
     * With ON_DOWN a drag starts on the press; with any other mode it waits for vertical movement
     * beyond the touch slop. Only FLING_REMOVE among the remove modes is tested.
     */
    public static final int ON_DOWN = 0;
    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView listView;
    /**
     * The system's touch slop, in pixels.
     */
    private final int touchSlop;
    /**
     * An id of 0 means no such view, and touches then gives false.
     */
    private int dragHandleId;
    private int clickRemoveId;
    private boolean sortEnabled = true;
    private boolean removeEnabled = false;
    private int dragInitMode = ON_DOWN;
    private int removeMode = CLICK_REMOVE;
    /**
     * The adapter position under the press, headers included; INVALID_POSITION when no row was
     * hit.
     */
    private int downPosition = DragSortListView.INVALID_POSITION;
    /**
     * Per-gesture state, set again on each ACTION_DOWN.
     */
    private boolean onHandle;
    private boolean onRemove;
    private boolean removed;
    private float downX;
    private float downY;

    public DragSortController(DragSortListView listView) {
        super(listView);
        this.listView = listView;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    /** Whether the touch falls on the view with this id inside the row at the touched position. */
    private boolean touches(int id, MotionEvent event) {
        // Adapter position minus the first visible position gives the child index; an invalid
        // position finds no row.
        View row = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
        View target = row == null || id == 0 ? null : row.findViewById(id);
        if (target == null || !target.isShown()) {
            return false;
        }
        // The target's bounds in the list's coordinates, the same as the touch coordinates here.
        Rect bounds = new Rect(0, 0, target.getWidth(), target.getHeight());
        listView.offsetDescendantRectToMyCoords(target, bounds);
        return bounds.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While a row is dragged, the list itself moves the float view.
        if (listView.isDragging()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                removed = false;
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                // The handle counts only while sorting is enabled.
                onHandle = sortEnabled && touches(dragHandleId, event);
                onRemove = touches(clickRemoveId, event);
                if (onHandle && dragInitMode == ON_DOWN) {
                    listView.startDrag(downPosition, (int) downY);
                }
                // Consumed only on the remove view, so the list's own onTouchEvent skips that
                // press.
                return onRemove;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX, dy = event.getY() - downY;
                // With a slop of 24 px, a move of 25 px up or down from the press starts the drag
                // at the current height.
                if (onHandle && Math.abs(dy) > touchSlop) {
                    listView.startDrag(downPosition, (int) event.getY());
                } else if (!onHandle && !removed && removeEnabled && removeMode == FLING_REMOVE
                        && Math.abs(dx) > listView.getWidth() / 3f && Math.abs(dx) > Math.abs(dy)) {
                    // A fling needs sideways travel over a third of the list width and more than
                    // the vertical travel; a 1080 px list needs over 360 px. The flag removes the
                    // row just once per gesture.
                    removed = true;
                    listView.removeItem(downPosition);
                    return true;
                }
                // Once the gesture belongs to a remove, the rest of it stays consumed.
                return onRemove || removed;
            case MotionEvent.ACTION_UP:
                // The row goes only if the finger is still on the remove view when lifted, so
                // sliding off cancels it.
                if (onRemove && touches(clickRemoveId, event)) {
                    listView.removeItem(downPosition);
                    return true;
                }
                return onRemove || removed;
            default:
                // Cancel and other actions are left to the list.
                return false;
        }
    }
}
