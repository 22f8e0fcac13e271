/*
 * Runs a two-stage flip on one view with animators inflated from resources. flipIn plays the
 * in-animation and calls the subclass's onFlipFinished when it ends; flipOut plays the
 * out-animation, after which the view's hardware layer is dropped and the instance resets itself.
 * setView must come before either flip, since both do nothing while the view is null. Speed and
 * direction are read from the shared preferences on each call, and this object listens to both
 * animators, telling them apart by identity.
 */
package com.dalrolia.smallapp.recentapp.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

public abstract class FlipAnimator implements Animator.AnimatorListener {

    /**
     * Held so onAnimationEnd can tell which stage ended and reset can stop both.
     */
    private Animator inAnimator, outAnimator;
    private View view;
    private Context context;

    public FlipAnimator(Context context) {
        this.context = context;
    }

    /**
     * Listeners are removed before end() because end() reports completion to its listeners; if
     * they stayed attached, ending outAnimator here would call onAnimationEnd and so reset again.
     * The context is cleared too, so the instance has none left for a later flip.
     */
    public void reset() {
        if (inAnimator != null) {
            inAnimator.removeAllListeners();
            inAnimator.end();
        }

        if (outAnimator != null) {
            outAnimator.removeAllListeners();
            outAnimator.end();
        }

        inAnimator = null;
        outAnimator = null;
        view = null;
        context = null;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation == inAnimator) {
            onFlipFinished();
        } else if (animation == outAnimator) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
            reset();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        view.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    public abstract void onFlipFinished();


    public FlipAnimator setView(View toAnimate) {
        this.view = toAnimate;
        return this;
    }

    public FlipAnimator flipIn() {
        if (view != null) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            Logger.debug("ANIM: Animation Start Run");

            SharedPreferences prefs = SettingsHelper.getPreferences(context);

            // Each stage gets half the stored speed: the default 300 gives 150 ms for the in-flip
            // and 150 ms for the out-flip.
            int duration = prefs.getInt("anim_speed", 300) / 2;

            boolean verticalMode = prefs.getBoolean("vertical_mode", true);

            inAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context,
                    verticalMode ? R.animator.flip_anim_vert_in : R.animator.flip_anim_horiz_in);
            inAnimator.setTarget(view);
            inAnimator.addListener(this);
            inAnimator.setDuration(duration);

            inAnimator.start();
        }

        return this;
    }

    public FlipAnimator flipOut() {
        if (view != null) {
            Logger.debug("ANIM: Animation End Run");

            SharedPreferences prefs = SettingsHelper.getPreferences(context);

            int duration = prefs.getInt("anim_speed", 300) / 2;

            boolean verticalMode = prefs.getBoolean("vertical_mode", true);

            outAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context,
                    verticalMode ? R.animator.flip_anim_vert_out : R.animator.flip_anim_horiz_out);
            outAnimator.setTarget(view);
            outAnimator.addListener(this);
            outAnimator.setDuration(duration);

            outAnimator.start();
        }

        return this;
    }
}
