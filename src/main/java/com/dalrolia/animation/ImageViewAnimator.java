package com.dalrolia.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.dalrolia.R;

/**
 * Special {@link Animator.AnimatorListener} that will keep another reference to set target for running {@link AnimatorSet}.
 *
 */
public class ImageViewAnimator implements Animator.AnimatorListener {

    private Context context;
    private ImageView imageView;
    private Drawable drawable;
    private long loadId;
    /**
     * Once set, the next end callback resets instead of swapping the drawable. Nothing shown
     * clears it, so a cancelled instance never swaps again.
     */
    private boolean cancelled = false;

    private Animator enterAnimator;
    private Animator exitAnimator;

    private int startAnimRes = R.animator.start_load_image;
    private int endAnimRes = R.animator.end_load_image;

    /**
     * -1 keeps the duration from the animator resource. Any value of 0 or more overrides it on
     * both the enter and the exit animator.
     */
    private int duration = -1;
    /**
     * Ini constructor
     * @param context The context
     * @param imageView The ImageView
     * @param drawable The drawable
     * @param loadId The load identifier
     */
    public ImageViewAnimator(Context context, ImageView imageView, long loadId, Drawable drawable){
        this.context = context;
        this.imageView = imageView;
        this.drawable = drawable;
        this.loadId = loadId;
    }

    /**
     * Ini constructor
     * @param context
     * @param imageView
     * @param drawable
     * @param loadId
     * @param startAnimRes
     * @param endAnimRes
     */
    public ImageViewAnimator(Context context, ImageView imageView, long loadId, Drawable drawable, int startAnimRes, int endAnimRes){
        this.context = context;
        this.imageView = imageView;
        // Only this constructor passes the drawable through prepareDrawable. The four-argument
        // constructor stores it as given.
        this.drawable = prepareDrawable(drawable);
        this.loadId = loadId;
        this.endAnimRes = endAnimRes;
        this.startAnimRes = startAnimRes;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Jika drawable yang diterima beda, {@link #cancel} dipanggil agar tidak memanggil drawable yang beda
     * dengan ImageView
     * @param newloadId The new load identifier.
     */
    public void cancelIfDifferent(long newloadId){
        // A matching id leaves the running animation untouched.
        if ( this.loadId != newloadId ) {
            this.cancel();
        }
    }

    /**
     * Restores the view properties the animations change and detaches this listener from both
     * animators. It then drops the references, so later start or startEndAnimation calls do
     * nothing.
     */
    private void reset(){
        if (imageView != null) {
            imageView.setLayerType(View.LAYER_TYPE_NONE, null);
            imageView.setRotationX(0);
            imageView.setRotationY(0);
            imageView.setAlpha(1);
        }
        if (enterAnimator != null) enterAnimator.removeAllListeners();
        if (exitAnimator != null) exitAnimator.removeAllListeners();
        enterAnimator = null;
        exitAnimator = null;
        imageView = null;
        drawable = null;
    }

    /**
     * Canceling the animator. If currently running, then directly ended and then cancelled. If other,
     * will just cancelled and no animation will take place.
     */
    public void cancel(){
        // Set before end(), because end() fires onAnimationEnd at once and that callback must
        // already see the flag. If nothing is running, only the flag is set.
        cancelled = true;

        if ( enterAnimator != null && enterAnimator.isRunning() ) {

            enterAnimator.end();

        } else if ( exitAnimator != null && exitAnimator.isRunning() ) {

            exitAnimator.end();

        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.reset();
    }

    @Override
    public void onAnimationEnd(Animator animation) {

        if ( cancelled ){

            this.reset();

        } else {

            // Enter finished: swap in the new drawable, then play the exit animation on the same
            // view.
            if ( animation == enterAnimator ){

                imageView.setImageDrawable( drawable );

                startEndAnimation();

            } else if ( animation == exitAnimator ) {
                this.reset();
            }

        }
    }

    /**
     * Subclass hook. It is called from a superclass constructor, so subclass fields are not yet
     * initialised when it runs.
     */
    public Drawable prepareDrawable(Drawable drawable){
        return drawable;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Start the enter animation
     * @return this animator
     */
    public ImageViewAnimator start(){

        if ( imageView != null ) {

            // Hardware layer only while animating; reset() sets LAYER_TYPE_NONE again.
            this.imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // The resource must inflate to an AnimatorSet, or the cast throws ClassCastException.
            enterAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, startAnimRes);
            if ( duration > -1 ) {
                enterAnimator.setDuration(duration);
            }
            enterAnimator.setTarget(imageView);
            enterAnimator.addListener(this);
            enterAnimator.start();

        }

        return this;
    }

    private void startEndAnimation() {

        if (imageView != null) {

            exitAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, endAnimRes);
            if ( duration > -1 ) {
                exitAnimator.setDuration(duration);
            }
            exitAnimator.setTarget(imageView);
            exitAnimator.addListener(this);
            exitAnimator.start();

        }

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

}
