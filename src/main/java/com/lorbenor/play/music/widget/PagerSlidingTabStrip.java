/*
 * Shows one text tab per page title of the ViewPager's adapter in a sideways-scrolling strip, with
 * a full-width underline and an indicator bar under the current tab. Call setViewPager once the
 * pager has its adapter: it builds the tabs, takes the pager's single page-change listener slot
 * and reads the current page. Each onPageScrolled stores the position and offset, scrolls the
 * strip toward that tab and redraws, and onDraw slides the indicator between that tab and the
 * next. Page events then go on to any listener given to setOnPageChangeListener.
 */
package com.lorbenor.play.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tabs over a ViewPager, one for each of its adapter's page titles: a tap shows that page, and
 * the indicator under the tabs follows the page as it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * The only child of the scroll view; its child index equals the page position, which onDraw
     * and onPageScrolled rely on.
     */
    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    /**
     * The page at the left of the current scroll and the fraction, from 0 up to 1, of the way to
     * the next page, as the pager last reported them.
     */
    private int currentPosition = 0;
    private float currentOffset = 0f;
    private int textColor = Color.WHITE;
    private int indicatorColor = Color.WHITE;
    /**
     * Both heights are raw pixels; only the tab padding is converted from dp.
     */
    private int indicatorHeight = 6;
    private int underlineColor = Color.GRAY;
    private int underlineHeight = 2;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill the viewport so the tab row is at least as wide as the strip; without
        // setWillNotDraw(false) this ViewGroup would skip onDraw and no indicator would appear.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(this);
        // Clearing first means a second call rebuilds the tabs instead of appending to them.
        tabs.removeAllViews();
        // Sixteen dp in pixels; at a density of 2.0 this is 32.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // A final copy of the index, so each click listener keeps its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            // Uses the stored color, so a setTextColor made before setViewPager still applies.
            tab.setTextColor(textColor);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changing the page makes the pager report scrolling, which moves the
                    // indicator.
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // The offset is left as it was; the next onPageScrolled sets it.
        currentPosition = pager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void setTextColor(int color) {
        // Kept for tabs built later and applied at once to the existing ones.
        textColor = color;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextColor(color);
        }
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int height) {
        underlineHeight = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(underlineColor);
        // The underline runs the full width of the tab row, which can be wider than the strip.
        canvas.drawRect(0, height - underlineHeight, tabs.getWidth(), height, paint);
        View tab = tabs.getChildAt(currentPosition);
        // No tab exists before setViewPager or when the adapter has no pages.
        if (tab == null) {
            return;
        }
        float left = tab.getLeft(), right = tab.getRight();
        View next = tabs.getChildAt(currentPosition + 1);
        // Interpolates toward the next tab: tab at 0..200, next at 200..350, offset 0.5 gives left
        // 0 + 200 × 0.5 = 100 and right 200 + 150 × 0.5 = 275.
        if (next != null && currentOffset > 0f) {
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        currentOffset = positionOffset;
        View tab = tabs.getChildAt(position);
        if (tab != null) {
            // Puts the tab's left edge a third of the way in; strip width 900 and tab left 1000
            // scroll to 700.
            smoothScrollTo(tab.getLeft() - getWidth() / 3, 0);
        }
        invalidate();
        // Forwarded only after the strip has updated its own state.
        if (delegate != null) {
            delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The strip draws only from scroll callbacks, so selection and state changes are just
        // passed on.
        if (delegate != null) {
            delegate.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (delegate != null) {
            delegate.onPageScrollStateChanged(state);
        }
    }
}
