/*
 * Tracks the resize animations of a ResizableGridView: start sets its animating flag and end or
 * cancel clears it, each under the view's own lock, so refreshLayout applies no new column width
 * while children are still moving.
 */
package com.dalrolia.view;

import android.animation.Animator;

import com.dalrolia.debug.Logger;

class ResizeAnimatorListener implements Animator.AnimatorListener {

    final ResizableGridView resizeView;

    ResizeAnimatorListener(ResizableGridView view) {
        this.resizeView = view;
    }

    @Override
    public void onAnimationStart(Animator arg0) {
        synchronized (this.resizeView) {
            this.resizeView.animating = true;
        }
    }

    @Override
    public void onAnimationRepeat(Animator arg0) {
    }

    @Override
    public void onAnimationEnd(Animator arg0) {
        synchronized (this.resizeView) {
            this.resizeView.animating = false;
        }
        Logger.log("ANIMRESIZE: Releasing after Animation");
    }

    @Override
    public void onAnimationCancel(Animator arg0) {
        synchronized (this.resizeView) {
            this.resizeView.animating = false;
        }
        Logger.log("ANIMRESIZE: Releasing after Cancel");
    }
}
