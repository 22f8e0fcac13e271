/*
 * The grid view sets the forced flag before scheduling. Only the animating check is made under the
 * grid view's lock; refreshLayout and the zoom callback run after the lock is released.
 */
package com.dalrolia.view;

/**
 * Applies the scaled column width to a {@link ResizableGridView}. An unforced run is skipped while
 * a resize animation plays; a forced one always refreshes.
 */
class ResizeRunnable implements Runnable {

    final ResizableGridView gridView;
    private boolean forced = false;

    ResizeRunnable(ResizableGridView view) {
        this.gridView = view;
    }

    void setForced(boolean forced) {
        this.forced = forced;
    }

    @Override
    public void run() {
        synchronized (gridView) {
            if (gridView.animating && !forced) {
                return;
            }
        }
        gridView.refreshLayout();
        // The zoom listener fires only when the refreshed layout ends up with a single column.
        if (gridView.singleColumnZoomListener != null && gridView.getCalculatedColumnCount() == 1) {
            gridView.singleColumnZoomListener.onColumnZoom(gridView);
        }
    }
}
