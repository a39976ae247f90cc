package com.tortenia.alaza;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An implementation of a {@link GridLayoutManager} for use with a {@link RecyclerView}, that
 * starts from a requested number of columns and adjusts the number of spans to the width of
 * the view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; an empty reference means not
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Has no initializer on purpose: GridLayoutManager's constructor calls the overridden
     * setSpanCount before subclass initializers run, and an initializer would wipe the value
     * recorded there. Every later setSpanCount call, including the adjusted counts, overwrites it
     * too.
     */
    protected int requestedColumns;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Save the requested number of columns.
        requestedColumns = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Set the reference.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Re-compute the number of columns.
        setSpanCount(computeSpanCount(requestedColumns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Remove the reference.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Use the requested number of columns to try to get a span count that gives columns that are
     * not too wide or too narrow for the given screen size.
     * @param requested the requested number of columns (span count)
     * @return the span count to use
     */
    protected final int computeSpanCount(int requested) {
        // The recycler view.
        RecyclerView recyclerView = recyclerViewRef.get();
        // Must be greater than zero, since it divides the screen width below.
        if (recyclerView == null) {
            // Just use the requested column count.
            return requested;
        }
        // Width is 0 before the first layout pass; the listener recomputes once the view has a
        // size.
        if (recyclerView.getWidth() == 0) {
            // Not ready yet.
            // Register listener to set the number of columns when views are laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutListener(recyclerView));
            // Just use the requested column count.
            return requested;
        }
        // Get the screen dimensions.
        Context context = recyclerView.getContext();
        if (ScreenUtils.isPortrait(context)) {
            int width = recyclerView.getWidth();
            // Adjust for number of columns, finds the one closest to the requested column width.
            int targetWidth = ScreenUtils.getScreenWidth(context) / requested;
            int bestDiff = Integer.MAX_VALUE;
            int columns = requested;
            int lastDiff = Integer.MAX_VALUE;
            // Tries requested up to requested + 8 columns and stops as soon as the difference
            // starts growing again.
            for (int ndx = 0; ndx < 9; ndx++) {
                int cols = requested + ndx;
                int cellWidth = width / cols;
                int diff = Math.abs(cellWidth - targetWidth);
                if (diff < bestDiff) {
                    columns = cols;
                    bestDiff = diff;
                }
                else
                if (diff > lastDiff) {
                    return columns;
                }
                lastDiff = diff;
            }
            return columns;
        }
        // Landscape keeps the requested count.
        return requested;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so the recompute runs once per registration. Before Jelly Bean
            // only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Re-compute the number of columns.
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(requestedColumns));
        }
    }

}
