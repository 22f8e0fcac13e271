/*
 * A GridView whose column width follows a pinch. Touch handling sends two-finger gestures to a
 * ScaleGestureDetector built with a ScaleListener on this view, and scheduleRefresh posts a
 * ResizeRunnable on the main thread. refreshLayout turns targetColumnWidth times scaleFactor into
 * a width clamped between minViewSize and maxViewSize, then either applies it with setColumnWidth
 * or, when the column count has changed, animates children from their recorded old positions to
 * the new ones. previousPositions, animating and the layout are shared between these steps and
 * guarded by the view's own lock, which ResizeAnimatorListener also takes.
 */
package com.dalrolia.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.dalrolia.R;
import com.dalrolia.debug.DimensionUtils;
import com.dalrolia.debug.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * This class makes {@link android.widget.GridView GridView} resize its columns to
 * a specified size when this view is scaled. To get this view to work you need
 * to specify the required column width in XML.
 *
 */
public class ResizableGridView extends GridView {

    /**
     * Largest item side in pixels refreshLayout allows; read from XML, 128dp by default.
     */
    int maxViewSize;

    /**
     * Smallest item side in pixels; read from XML, 48dp by default.
     */
    int minViewSize;
    private ScaleGestureDetector scaleDetector;

    /**
     * Decide if this view can be resized via scaling. {@code true} by default.
     */
    boolean scaleGestureEnabled = true;

    /**
     * Specify the amount of time in milliseconds for the view to complete
     * resizing. Default = 300.
     */
    int animationSpeed = 300;

    /**
     * Specify a {@code OnSingleColumnZoomListener} to get notified when the view
     * has become a single column.
     */
    OnSingleColumnZoomListener singleColumnZoomListener = null;

    /**
     * Multiplier applied to targetColumnWidth in refreshLayout; 1 means the requested width.
     */
    float scaleFactor = 1.0f;

    /**
     * A {@link ValueAnimator animator} used to resize the view.
     */
    public ValueAnimator animator = null;


    /**
     * Main-looper handler, so the posted resize runs on the UI thread whichever thread schedules
     * it.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    private GestureDetector gestureDetector;

    /**
     * Touch state: moving is set by down and move events and cleared by up; pointerDown marks an
     * active pinch; pointerReleased records that a second pointer went up; pinchStarted carries an
     * intercepted second-pointer down into onTouchEvent.
     */
    private boolean moving = false;

    private boolean pointerDown = false;

    private boolean pointerReleased = false;
    private boolean pinchStarted = false;
    /**
     * Column count last seen by refreshLayout; setupScaleDetector computes it before layout, when
     * the width is 0, so it starts at 0.
     */
    private int currentColumnCount = 1;

    /**
     * Maps child index to the Point (left, top) recorded before a column width change, used as the
     * start of each child's move animation.
     */
    private final SparseArray previousPositions = new SparseArray();

    /**
     * True while a resize animation runs, set by ResizeAnimatorListener; while true refreshLayout
     * applies no new width.
     */
    boolean animating = false;

    private ResizeRunnable resizeRunnable;

    public ResizableGridView(Context context) {
        super(context);
        setupScaleDetector(context);
    }

    public ResizableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        setupScaleDetector(context);
    }

    public ResizableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        setupScaleDetector(context);
    }

    /**
     * Decide if scale gesture is enabled
     *
     * @param scaleGestureEnabled {@code true} to enable.
     */
    public void setScaleGestureEnabled(boolean scaleGestureEnabled) {
        this.scaleGestureEnabled = scaleGestureEnabled;
    }

    /**
     * Column width requested in XML, the base that scaleFactor scales.
     */
    int targetColumnWidth = 1;

    /**
     * Removes any pending run before posting, so a burst of calls within 50 ms yields one refresh
     * with the last forced value.
     */
    void scheduleRefresh(boolean forced) {
        handler.removeCallbacks(resizeRunnable);
        resizeRunnable.setForced(forced);
        handler.postDelayed(resizeRunnable, 50);
    }

    /**
     * Get the current column width.
     *
     * @return the column width.
     */
    @Override
    @SuppressLint("NewApi")
    public int getColumnWidth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getColumnWidth();
        } else {

            Field fColumnWidth;
            int iVal;
            try { // read private field "mColumnWidth" of GridView, which has no getter before API 16
                fColumnWidth = GridView.class.getDeclaredField("mColumnWidth");
                fColumnWidth.setAccessible(true);
                iVal = (Integer) fColumnWidth.get(this);
                fColumnWidth.setAccessible(false);
            } catch (NoSuchFieldException ex) {
                iVal = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size); // else default.
            } catch (IllegalAccessException ex) {
                iVal = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size); // else default.
            }
            return iVal;
        }
    }

    @SuppressLint("NewApi")
    public int getCalculatedColumnCount() {
        // Clamped to 1 to avoid dividing by zero; e.g. width 720 and column width 150 give 4
        // columns by integer division.
        int columnWidth = getColumnWidth();
        if (columnWidth < 1)
            columnWidth = 1;

        return getWidth() / columnWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean retval = super.onInterceptTouchEvent(event);
        int action = event.getAction();
        if (!retval) {
            Logger.log("GRIDVIEW: " + action);
            // Intercepting on a second pointer makes the children get cancelled and sends later
            // events to onTouchEvent; the down itself is not delivered there, so pinchStarted
            // remembers it.
            if (action == MotionEvent.ACTION_POINTER_2_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                pinchStarted = true;
                retval = true;
            }
            if (gestureDetector != null)
                gestureDetector.onTouchEvent(event);
        }
        return retval;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Logger.log("TOUCHI: Data Index" + event.getActionIndex() + " Mask Action " + event.getActionMasked());
        int action = event.getActionMasked();
        // The first move after an intercepted pinch is treated as the second pointer going down,
        // which starts the pinch branch below.
        if (action == MotionEvent.ACTION_MOVE && pinchStarted) {
            action = MotionEvent.ACTION_POINTER_DOWN;
            pinchStarted = false;
        }
        Logger.log("TOUCHE: " + action);
        switch (action) {
            // Falls through to the move case, so a new gesture clears the pinch state and also
            // counts as moving.
            case MotionEvent.ACTION_DOWN:
                pointerDown = false;
                pointerReleased = false;
            case MotionEvent.ACTION_MOVE:
                moving = true;
                break;
            case MotionEvent.ACTION_UP:
                moving = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                pointerDown = true;
                ViewParent p = this.getParent();
                if (p != null && p instanceof View) {
                    ((View) p).setEnabled(false);     // disable the parent while pinching
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                pointerReleased = true;
                break;
        }

        // Until a pinch starts, events go to the optional gesture detector and then to GridView
        // for scrolling and clicks.
        if (!pointerDown) {
            if (gestureDetector != null)
                gestureDetector.onTouchEvent(event);
        } else {
            scaleDetector.onTouchEvent(event);
            // A pinch ends only when a pointer has gone up and an up event has cleared moving:
            // POINTER_UP sets pointerReleased, any further move sets moving again, and the final
            // ACTION_UP clears it, so that event is consumed here and the parent is re-enabled.
            if (pointerReleased && !moving) {
                pointerReleased = false;
                pointerDown = false;
                ViewParent p = this.getParent();
                if (p != null && p instanceof View) {
                    ((View) p).setEnabled(true);     // re-enable the parent when the pinch is done
                }
                return true;
            }
        }

        Logger.log("TOUCHE:Motion Event Data leak");

        return super.onTouchEvent(event);
    }

    final void refreshLayout() {
        synchronized (this) {
            if (getChildCount() == 0)
                return;

            // Example: target 100 px at scaleFactor 1.5 gives 150, lowered to maxViewSize if
            // larger and raised to minViewSize if smaller.
            int currSize = (int) (targetColumnWidth * scaleFactor);
            Logger.log("Refresh GridView nextval=" + currSize + " Max=" + maxViewSize);
            if (currSize > maxViewSize)
                currSize = maxViewSize;
            else if (currSize < minViewSize)
                currSize = minViewSize;

            Rect size = new Rect(0, 0, currSize, currSize);
            ListAdapter adapter = this.getAdapter();
            if (adapter instanceof GridSizeListener) {
                GridSizeListener listener = (GridSizeListener) adapter;
                // The adapter is told the new item size on every refresh, before the column count
                // is compared.
                listener.onItemSizeChanged(size);
            }

            // The count uses the width already applied, so a change shows up on the refresh after
            // setColumnWidth, not in the one that calls it.
            int newColumnCount = getCalculatedColumnCount();
            if (currentColumnCount != newColumnCount) {
                Logger.log("ANIMRESIZE: Column Count Change");
                currentColumnCount = newColumnCount;
                int numItems = getChildCount();
                // Each child gets the new square size and an animation from its recorded position
                // offset back to zero translation.
                for (int i = 0; i < numItems; i++) {
                    View v = getChildAt(i);
                    if (v != null) {
                        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) v.getLayoutParams();
                        lp.height = size.height();
                        lp.width = size.width();
                    }

                    Point prevPos = (Point) previousPositions.get(i);
                    AnimatorSet anim = new AnimatorSet();
                    List<Animator> animators = new ArrayList<Animator>();
                    if (prevPos != null && v != null) {
                        Logger.log("ANIMRESIZE: Anim added for item " + i + " LastPrev = " + (prevPos.x - v.getLeft()) + "," + (prevPos.y - v.getTop()));
                        // Offsets are old position minus new, so the child starts drawn where it
                        // was and slides into its new place.
                        animators.add(translate(v, prevPos.x - v.getLeft(), 0.0F, prevPos.y - v.getTop(), 0.0F));

                    }
                    anim.playTogether(animators);
                    anim.setDuration(animationSpeed);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.addListener(new ResizeAnimatorListener(this));
                    anim.start();
                }
            } else {
                Logger.log("ANIMRESIZE: Column Count not Change");
                synchronized (this) {
                    // Positions are recorded before the width changes so the next refresh can
                    // animate from them; skipped while an animation runs.
                    if (!animating) {
                        Logger.log("ANIMRESIZE: Releasing Directly");
                        int numItems = getChildCount();
                        for (int i = 0; i < numItems; i++) {
                            View v = getChildAt(i);
                            previousPositions.append(i, new Point(v.getLeft(), v.getTop()));
                        }
                        setColumnWidth(currSize);
                    }
                }
            }
        }
    }

    private static Animator translate(View view, float fromX, float toX, float fromY, float toY) {
        return ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, fromX, toX),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, fromY, toY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.log("Size Grid changed");
        synchronized (this) {
            // Recorded positions belong to the old size and would give wrong start points.
            previousPositions.clear();
        }
    }

    @Override
    public void setColumnWidth(int width) {
        // State is saved around the width change and restored after, so what GridView saves, such
        // as the scroll position, survives the re-layout.
        Parcelable superState = this.onSaveInstanceState();
        synchronized (this) {
            super.setColumnWidth(width);
            Logger.log("ANIMRESIZE: view child gone, refreshed");
        }
        this.onRestoreInstanceState(superState);
    }

    public void setOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        // A null listener removes the detector; both touch paths check for null.
        if (listener != null)
            gestureDetector = new GestureDetector(getContext(), listener);
        else
            gestureDetector = null;
    }


    /**
     * Specify the amount of time in milliseconds in which resize will complete.
     * Values below 300 are raised to 300.
     *
     * @param duration
     */
    public void setAnimationSpeed(int duration) {
        animationSpeed = 300 > duration ? 300 : duration;
    }

    /**
     * Set the listener which is called when the grid view has shrunk into a
     * single column.
     *
     * @param listener
     */
    public void setOnSingleColumnZoomListener(OnSingleColumnZoomListener listener) {
        singleColumnZoomListener = listener;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ResizableGridView, 0, 0);
        maxViewSize = a.getDimensionPixelSize(R.styleable.ResizableGridView_maxViewSize, DimensionUtils.dpToPx(getResources(), 128));
        minViewSize = a.getDimensionPixelSize(R.styleable.ResizableGridView_minViewSize, DimensionUtils.dpToPx(getResources(), 48));
        a.recycle();
        Logger.log("Max Set: " + maxViewSize);
    }

    @SuppressLint("NewApi")
    private void setupScaleDetector(Context context) {

        // targetColumnWidth comes from the requested width on API 16 and later, and from the
        // current column width before that.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            targetColumnWidth = getRequestedColumnWidth();
        } else {
            targetColumnWidth = getColumnWidth();
        }

        resizeRunnable = new ResizeRunnable(this);
        currentColumnCount = getCalculatedColumnCount();
    }


    @Override
    public int getPositionForView(View view) {
        synchronized (this) {
            int position = -1;
            try {
                // A NullPointerException from GridView is swallowed and -1 returned, the value
                // AdapterView uses for no position.
                position = super.getPositionForView(view);
            } catch (NullPointerException e) {

            }
            return position;
        }
    }

}
