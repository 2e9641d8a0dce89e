/*
 * A LinearLayoutManager that reports it cannot scroll vertically, so a RecyclerView using it does
 * no vertical scrolling.
 */
package com.ixvatia.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class NonScrollingLinearLayoutManager extends LinearLayoutManager {

    public NonScrollingLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
