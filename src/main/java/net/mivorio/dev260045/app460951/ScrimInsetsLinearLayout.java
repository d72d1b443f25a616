/*
 * Paints a drawable from layout attributes over the window-inset strips at the edges of a
 * LinearLayout, after the children are drawn. The drawable comes from the constructors, the insets
 * from fitSystemWindows, and draw combines the two into four bands, so nothing is painted until
 * both are present.
 */
package net.mivorio.dev260045.app460951;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A {@link LinearLayout} which draws a scrim over the regions covered by the system window insets. */
@SuppressWarnings("unused")
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable insetForeground;

    /**
     * Stays null before the first fitSystemWindows call, which keeps draw from painting any band.
     */
    private Rect insets;

    /** Temporary variable to avoid instantiating during {@link #draw(Canvas)}. */
    private Rect tempBounds = new Rect();

    private InsetsCallback insetsCallback;
    
    
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        // Reads from the same styleable as the frame layout variant, taking its first attribute
        // below.
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr,
                0);

        if (a == null) {
            return;
        }

        insetForeground = a.getDrawable(0);

        a.recycle();

        // Left off here because no insets exist yet; fitSystemWindows turns it on when a drawable
        // is present.
        setWillNotDraw(true);
    }
    
    

    @Override public void draw(Canvas canvas) {

        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Example: with width 720, height 1280, insets top 48, left 0, right 0, bottom 96, the top
        // band is 0,0 to 720,48 and the bottom band 0,1184 to 720,1280.
        if (insets != null && insetForeground != null) {
            int sc = canvas.save();
            // Cancels the scroll shift already applied to the canvas, pinning the bands to the
            // view's visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            insetForeground.setBounds(tempBounds);
            insetForeground.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            insetForeground.setBounds(tempBounds);
            insetForeground.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Left and right bands cover only the height between top and bottom bands, avoiding
            // overlap at the corners.
            insetForeground.setBounds(tempBounds);
            insetForeground.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetForeground.setBounds(tempBounds);
            insetForeground.draw(canvas);

            // Restores the saved state so the translation does not affect the caller's later
            // drawing.
            canvas.restoreToCount(sc);
        }
    }


    @Override protected boolean fitSystemWindows(Rect insets) {
        // A copy, so later changes to the caller's rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;    // consume insets
    }


    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (insetForeground != null) {
            // Lets invalidations from the drawable reach this view; onDetachedFromWindow clears it
            // again.
            insetForeground.setCallback(this);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (insetForeground != null) {
            insetForeground.setCallback(null);
        }
    }


    /** Callback that can be registered through {@link #setOnInsetsCallback(InsetsCallback)}. */
    @SuppressWarnings("EmptyMethod")
    public interface InsetsCallback {
    }


    /** Sets the insets callback. */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
