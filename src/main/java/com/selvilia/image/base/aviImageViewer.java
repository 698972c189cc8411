/*
 * Turns a plain ImageView into a pinch-zoom viewer through one Matrix that the code edits in place
 * and passes to setImageMatrix after every change. resetZoom rebuilds the matrix from scratch
 * whenever the drawable or the view size changes. onScale multiplies it by a clamped pinch factor,
 * and onTouchEvent adds one-finger drags; after each pinch or drag, applyMatrix pulls the image
 * back into place. mZoom mirrors the scale the matrix holds relative to the fitted size, and the
 * drag and parent-intercept checks read it. Until setViewWithPinchZoom is called, mScaleDetector
 * stays null and the view behaves as an ordinary ImageView.
 */
package com.selvilia.image.base;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView that, once setViewWithPinchZoom is called, shows its image fitted and centered,
 * zooms it with two fingers and drags it with one finger while zoomed in.
 */
public class aviImageViewer extends ImageView {
    /**
     * Upper bound for mZoom as a multiple of the fitted size, so the image grows to at most five
     * times what resetZoom gives.
     */
    private static final float MAX_ZOOM = 5f;

    /**
     * While this is null, resetZoom does nothing and onTouchEvent falls back to plain ImageView
     * handling.
     */
    private ScaleGestureDetector mScaleDetector = null;
    private final Matrix mMatrix = new Matrix();
    /**
     * Scale relative to the fitted image; onScale keeps it between 1 and MAX_ZOOM, and resetZoom
     * sets it back to 1.
     */
    private float mZoom = 1f;
    /**
     * Averaged finger position of the previous counted event, the origin each drag step is
     * measured from.
     */
    private float mLastX, mLastY;
    /**
     * Set once the fingers pass the touch slop or a second finger joins; cleared on ACTION_DOWN.
     */
    private boolean mMoved = false;

    public aviImageViewer(Context context) {
        super(context);
    }

    public aviImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewWithPinchZoom() {
        // With the MATRIX scale type, the view draws through the matrix given to setImageMatrix
        // instead of fitting the image itself.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so the product stays in [1, MAX_ZOOM]; at mZoom 4, a raw factor
                // of 1.5 is cut to 5/4 = 1.25, giving exactly 5, and at mZoom 1 a factor of 0.8
                // becomes 1.
                float factor = Math.max(1f / mZoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / mZoom));
                mZoom *= factor;
                // Scaling about the fingers' focus keeps the point under them still; applyMatrix
                // then centres the image or clamps its edges.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        // Applies the fit at once if a drawable and a size are already there.
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is redone whenever layout changes that size.
        resetZoom();
    }

    // fits the image in the view, centered, unzoomed
    private void resetZoom() {
        Drawable d = getDrawable();
        // Nothing can be fitted before layout gives a size, nor for drawables without an intrinsic
        // size, such as a ColorDrawable.
        if (mScaleDetector == null || d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        mZoom = 1f;
        // CENTER scales uniformly until the whole image fits, then centres it; a 2000x1000 image
        // in a 1000x1000 view becomes 1000x500 with 250 pixels free above and below.
        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    // keeps the image centered where it is smaller than the view, and its edges off the view's inside
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // r now holds the image's on-screen bounds under the current matrix.
        mMatrix.mapRect(r);
        // A narrower image is centred. A wider one has any gap at its left closed by -r.left, or
        // any gap at its right closed by getWidth() - r.right; for example, width 1200 in a 1000
        // view with r.left 50 gives dx = -50.
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScaleDetector == null)
            return super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);

        // the focus of the fingers that stay down
        int action = event.getActionMasked();
        // On ACTION_POINTER_UP the lifting finger is still in the event, so it is left out of the
        // average, which keeps the focus from jumping when it lifts.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= Math.max(1, count);
        y /= Math.max(1, count);

        if (action == MotionEvent.ACTION_DOWN)
            mMoved = false;
        // Slop in pixels for this screen's density; a move smaller than this still counts as a
        // tap.
        float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // A second finger marks the gesture as moved at once, so a pinch never ends in a click.
        if (action == MotionEvent.ACTION_MOVE && !mMoved)
            mMoved = Math.abs(x - mLastX) > slop || Math.abs(y - mLastY) > slop || event.getPointerCount() > 1;
        // Pans only while zoomed in and while no pinch is running.
        if (action == MotionEvent.ACTION_MOVE && mMoved && !mScaleDetector.isInProgress() && mZoom > 1f) {
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            applyMatrix();
        }
        // until the fingers pass the touch slop, moves are measured from where they went down
        if (action != MotionEvent.ACTION_MOVE || mMoved) {
            mLastX = x;
            mLastY = y;
        }
        // while zoomed the pager around must not take the drag
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(mZoom > 1f || event.getPointerCount() > 1);

        if (mMoved || event.getPointerCount() > 1) {
            // a drag or a pinch is no click
            MotionEvent cancel = MotionEvent.obtain(event);
            // A copy sent as ACTION_CANCEL lets the ImageView clear its pressed state and drop its
            // pending click or long press instead of firing them.
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            // Only the copy made by obtain is recycled; the original event stays with the caller.
            cancel.recycle();
        } else {
            super.onTouchEvent(event);
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
