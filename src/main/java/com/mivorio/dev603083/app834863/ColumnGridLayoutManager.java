/*
 * Adjusts a grid's column count to the width of its RecyclerView. When the manager is attached to
 * a window it recomputes the span count. If the view has no width yet, a one-shot global layout
 * listener redoes the computation after layout. On large screens the count grows so each column
 * keeps about the width the requested count would give across the whole screen; on other screens
 * the requested count is kept.
 */
package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached view alive. It is cleared on detach, and while
     * it is empty computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value passed to setSpanCount, the requested count; the computed count is
     * set past this override, so every recomputation starts from the request.
     */
    protected int spanCount;
    /** The listener waiting for a width, removed on detach if it has not fired. */
    private SpanCountUpdater pendingUpdater;

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        if (this.pendingUpdater != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this.pendingUpdater);
        }
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = this.recyclerViewRef.get();
        if (rv == null)
            return spanCount;
        if (rv.getWidth() == 0) {
            // Not laid out yet: recompute once the view has a width.
            this.pendingUpdater = new SpanCountUpdater(rv);
            rv.getViewTreeObserver().addOnGlobalLayoutListener(this.pendingUpdater);
            return spanCount;
        }
        Context context = rv.getContext();
        if (DisplayUtils.isLargeScreen(context))
        {
            // Pick the span count (up to 8 more than requested) whose column width
            // is closest to the column width the requested count gives on the screen.
            int width = rv.getWidth();
            int screenWidth = DisplayUtils.getScreenWidth(context);
            int widthError = Integer.MAX_VALUE,
                    targetWidth = screenWidth / spanCount,
                    newSpanCount = spanCount;
            // All widths use integer division. Example: a view 1800 wide on a 1200 screen with 3
            // requested gives a target of 400; the errors are 200, 50 and 40 for 3, 4 and 5, then
            // 100 for 6, which is larger than the last error, so the loop stops and returns 5.
            long lastError = Integer.MAX_VALUE;
            long nextSpanCount = 0;
            for (int i = 0;i < 9;++i) {
                nextSpanCount = spanCount + i;
                long newError = Math.abs(width / nextSpanCount - targetWidth);
                // Strict less-than keeps the smaller count on a tie, and the search stops at the
                // first rise in error.
                if (newError < widthError) {
                    newSpanCount = (int)nextSpanCount;
                    widthError = (int)newError;
                } else if (newError > lastError)
                    break;
                lastError = newError;
            }
            return newSpanCount;
        }
        else
        {
            return spanCount;
        }
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself before doing anything so it fires only once; if the width is still zero,
         * computeSpanCount registers a fresh listener. Below API 16 only the older removal method
         * exists.
         */
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            // Starts from the outer spanCount field, the requested count, and sets the result
            // past the override so that field keeps the request.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
