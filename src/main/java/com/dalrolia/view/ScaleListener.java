/*
 * Each pinch step multiplies the grid's scaleFactor and schedules an unforced refresh, which is
 * skipped while the grid animates; the gesture's end schedules a forced one, so the final width is
 * applied.
 */
package com.dalrolia.view;

import android.view.ScaleGestureDetector;

/**
 * Pinch handler of {@link ResizableGridView}: it scales the target column width and schedules a
 * refresh while the pinch goes on, then a forced one when it ends.
 */
class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    final ResizableGridView gridView;

    ScaleListener(ResizableGridView view) {
        this.gridView = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (!gridView.scaleGestureEnabled) {
            return false;
        }
        // Factors multiply: steps of 1.2 and then 0.5 leave scaleFactor at 0.6 times its starting
        // value.
        gridView.scaleFactor *= detector.getScaleFactor();
        gridView.scheduleRefresh(false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (gridView.scaleGestureEnabled) {
            gridView.scheduleRefresh(true);
        }
    }
}
