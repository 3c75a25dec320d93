/*
 * Frees the adapter whenever this RecyclerView leaves the window, after the normal detach work, so
 * a detached view stops holding it.
 */
package com.mivorio.dev809073.app926648;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that clears its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after super so the base detach logic still sees the old adapter; passing true
        // recycles the existing child views while the adapter is removed.
        swapAdapter(null, true);
    }
}
