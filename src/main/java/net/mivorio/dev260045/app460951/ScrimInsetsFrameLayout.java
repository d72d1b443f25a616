/*
 * Paints a drawable taken from layout attributes over the strips that the system window insets
 * cover, on top of the children. The constructors read the drawable, fitSystemWindows stores the
 * insets and enables drawing, and draw then paints top, bottom, left and right bands from those
 * two values.
 */
package net.mivorio.dev260045.app460951;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A {@link FrameLayout} which draws a scrim over the regions covered by the system window insets. */
@SuppressWarnings("unused")
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable insetForeground;

    /**
     * Null until fitSystemWindows first runs, so no bands are painted before then.
     */
    private Rect insets;
    /** Temporary variable to avoid instantiating during {@link #draw(Canvas)}. */
    private Rect tempBounds = new Rect();

    private InsetsCallback insetsCallback;


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr,
                0);

        if (a == null) {
            return;
        }

        // Index 0 of the styleable; the field stays null when that attribute is absent.
        insetForeground = a.getDrawable(0);

        a.recycle();

        // Drawing stays off until fitSystemWindows supplies insets to paint.
        setWillNotDraw(true);
    }

    @Override public void draw(Canvas canvas) {

        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Example: a 1080 by 1920 view with insets top 63 and bottom 126 gets bands 0,0 to 1080,63
        // and 0,1794 to 1080,1920, and zero-width side bands.
        if (insets != null && insetForeground != null) {
            int sc = canvas.save();
            // The canvas arrives shifted by the scroll offset, so translating back keeps the bands
            // at the visible edges while content scrolls.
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
            // Side bands run only between the top and bottom bands, so each corner is painted
            // once.
            insetForeground.setBounds(tempBounds);
            insetForeground.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetForeground.setBounds(tempBounds);
            insetForeground.draw(canvas);
            
            canvas.restoreToCount(sc);
        }
    }


    @Override protected boolean fitSystemWindows(Rect insets) {
        // Copied so the caller may reuse its rect afterwards.
        this.insets = new Rect(insets);
        // Drawing is enabled only if a drawable exists, and the redraw runs on the next animation
        // frame.
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;    // consume insets
    }


    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (insetForeground != null) {
            // Routes the drawable's invalidations to this view; detaching clears the link so the
            // drawable stops referring to the view.
            insetForeground.setCallback(this);
        }
    }


    @Override protected void onDetachedFromWindow() {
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
