/*
 * Paints a drawable from layout attributes over the system window inset strips of a
 * RelativeLayout, above its children. Construction loads the drawable, fitSystemWindows records
 * the insets and enables drawing, and draw paints four edge bands from them; until insets are
 * recorded nothing is painted.
 */
package net.mivorio.dev260045.app460951;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** A {@link RelativeLayout} which draws a scrim over the regions covered by the system window insets. */
@SuppressWarnings("unused")
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable insetForeground;

    /**
     * Null before fitSystemWindows first runs, so draw paints no bands until then.
     */
    private Rect insets;

    /** Temporary variable to avoid instantiating during {@link #draw(Canvas)}. */
    private Rect tempBounds = new Rect();

    private InsetsCallback insetsCallback;


    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }


    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        // Uses the frame layout's styleable, reading its first attribute as the scrim drawable.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if (a == null) {
            return;
        }

        insetForeground = a.getDrawable(0);

        a.recycle();

        // Drawing is off at first since there are no insets; fitSystemWindows enables it if a
        // drawable exists.
        setWillNotDraw(true);
    }


    @Override public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Example: width 1440, height 2560, insets top 84, bottom 168, left 0 and right 0 give a
        // top band 0,0 to 1440,84 and a bottom band 0,2392 to 1440,2560.
        if (insets != null && insetForeground != null) {
            int sc = canvas.save();
            // Undoes the canvas's scroll offset so the bands sit at the visible edges, not with
            // the scrolled content.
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
            // Side bands stop at the top and bottom bands so corner areas are painted only once.
            insetForeground.setBounds(tempBounds);
            insetForeground.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetForeground.setBounds(tempBounds);
            insetForeground.draw(canvas);

            // Removes the translation so the caller's subsequent drawing is not offset.
            canvas.restoreToCount(sc);
        }
    }


    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a copy, so the caller may reuse its rect without changing these insets.
        this.insets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;    // consume insets
    }


    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (insetForeground != null) {
            // Invalidations from the drawable now redraw this view; detaching removes the link.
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
