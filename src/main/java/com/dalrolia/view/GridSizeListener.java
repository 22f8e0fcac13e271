/*
 * Implemented by a grid adapter to hear of size changes from ResizableGridView.
 */
package com.dalrolia.view;

import android.graphics.Rect;

/**
 * Listener that lets the {@link ResizableGridView} notify its adapter
 * about columns getting resized. Generally this is the place where you would
 * set the new column width to the view instances.
 */

public interface GridSizeListener {
    /**
     * Called when the column width has changed.
     *
     * @param width specify the new column width.
     */
    public void onWidthChanged(int width);

    /**
     * Called from refreshLayout with a square rect at the origin whose side is the scaled width
     * clamped to the min and max sizes.
     */
    public void onItemSizeChanged(Rect newSize);
}
