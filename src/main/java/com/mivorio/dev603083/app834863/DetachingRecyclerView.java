/*
 * RecyclerView that drops its adapter whenever it leaves the window.
 */
package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView
        extends RecyclerView {
    public DetachingRecyclerView(Context paramContext) {
        super(paramContext);
    }

    public DetachingRecyclerView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public DetachingRecyclerView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, so neither the adapter
        // nor its views stay attached after detach.
        swapAdapter(null, true);
    }
}
