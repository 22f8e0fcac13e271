/*
 * Shifts each visible child of an AdapterView along one axis in proportion to its distance from an
 * alignment point, so items drift at a different rate than the list scrolls. applyTranslation
 * takes the arguments of a scroll callback; subclasses choose, through getItemView, which view
 * inside each child is moved.
 */
package com.dalrolia.view;

import android.view.View;
import android.widget.AdapterView;

public abstract class ItemTranslationAnimator {

    private Orientation orientation;
    private Alignment alignment;
    private float translationRatio = 0.5F;

    public ItemTranslationAnimator(Orientation orientation, Alignment alignment, float translationRatio) {
        this.orientation = orientation;
        this.alignment = alignment;
        this.translationRatio = translationRatio;
    }

    public void applyTranslation(AdapterView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        boolean isVertical = orientation == Orientation.VERTICAL;
        int childCount = listView.getChildCount();

        if (childCount > 0) {

            float alignmentPos;
            float ver;
            float parentMiddle;
            for (int i = 0; i < childCount; i++) {
                View currentItem = listView.getChildAt(i);
                // firstVisibleItem advances once per child, skipped ones included, so it stays the
                // adapter position of child i.
                View item = getItemView(listView, currentItem, firstVisibleItem, i);
                if (item == null) {
                    firstVisibleItem++;
                    continue;
                }

                // alignmentPos is the top or left offset at which a child gets zero translation.
                alignmentPos = 0;
                switch (alignment) {
                    case LEFT_OR_TOP:
                        alignmentPos = 0;
                        break;
                    case MIDDLE:
                        parentMiddle = 0.5F * (isVertical ? listView.getHeight() : listView.getWidth());
                        float childMiddle = 0.5F * (isVertical ? currentItem.getHeight() : currentItem.getWidth());
                        alignmentPos = parentMiddle - childMiddle;
                        break;
                    case RIGHT_OR_BOTTOM:
                        alignmentPos = (isVertical ? listView.getHeight() : listView.getWidth()) - (isVertical ? currentItem.getHeight() : currentItem.getWidth());
                        break;
                }

                if (isVertical) {
                    // ver is the child's offset from alignmentPos as a fraction of the list size,
                    // negated. Example, vertical MIDDLE: list height 1000, child height 200 at top
                    // 100 give alignmentPos 500-100=400, ver -(100-400)/1000=0.3, and with ratio
                    // 0.5 a translation of 0.3*200*0.5=30.
                    ver = -1.0F * (currentItem.getTop() - alignmentPos) / listView.getHeight();
                } else {
                    ver = -1.0F * (currentItem.getLeft() - alignmentPos) / listView.getWidth();
                }

                if (isVertical) {
                    item.setTranslationY(ver * currentItem.getHeight() * translationRatio);
                } else {
                    item.setTranslationX(ver * currentItem.getWidth() * translationRatio);
                }

                firstVisibleItem++;
            }
        }
    }

    /**
     * Returns the view to translate for a child, or null to leave that child unmoved.
     */
    public abstract View getItemView(AdapterView listView, View child, int adapterPosition, int childIndex);

    public void onScrollStateChanged(AdapterView listView, int scrollState) {

    }
}
