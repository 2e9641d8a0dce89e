/*
 * A RecyclerView that ignores the height limit its parent gives it and measures as tall as its
 * content, so all items are laid out at once instead of scrolling inside a fixed height. The
 * shorter constructors pass through the mask constructor, which fills in defaults for omitted
 * arguments.
 */
package com.ixvatia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FullyExpandedRecyclerView extends RecyclerView {
    public FullyExpandedRecyclerView(Context context) {
        // Mask 6 sets bits 2 and 4, so both the attribute set and defStyleAttr are replaced by
        // their defaults of null and 0.
        this(context, null, 0, 6, null);
    }

    public FullyExpandedRecyclerView(Context context, AttributeSet attributeSet) {
        // Mask 4 sets only bit 4, so the given attribute set is kept and defStyleAttr becomes 0.
        this(context, attributeSet, 0, 4, null);
    }

    public FullyExpandedRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public FullyExpandedRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // A set bit 2 swaps the attribute set for null and a set bit 4 swaps defStyleAttr for 0;
        // otherwise the passed values are used.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    // Measures with an unspecified height so that every item is laid out.
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's heightMeasureSpec is thrown away; the size 0 has no effect under
        // UNSPECIFIED, which lets the layout manager report its items' full height.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }
}
