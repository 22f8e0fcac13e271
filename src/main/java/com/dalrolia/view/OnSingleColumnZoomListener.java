package com.dalrolia.view;

/**
 * A listener to be notified of when the grid view has zoomed into a single
 * column.
 *
 */
public interface OnSingleColumnZoomListener {

    /**
     * Called when the single column zoom has finished.
     *
     * @param view a {@link android.view.View View} which is resizing.
     */
    public void onColumnZoom(ResizableGridView view);
}
