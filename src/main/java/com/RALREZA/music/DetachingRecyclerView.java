/*
 * A RecyclerView that, once it leaves its window, swaps its adapter for null and removes and
 * recycles the item views it shows. The three constructors only pass their arguments on to
 * RecyclerView.
 */
package com.RALREZA.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This RecyclerView detaches the adapter when it is detached.
 */
public class DetachingRecyclerView extends RecyclerView {
    
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach. Passing true removes and recycles the existing item
        // views rather than keeping them.
        swapAdapter(null, true);
    }
}
