/*
 * A TextView that always reports itself focused and passes on only gains of view or window focus,
 * so it behaves as focused while other views hold focus.
 */
package net.mivorio.dev260045.app460951;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // always report focus so the text keeps scrolling
    @Override
    public boolean isFocused() {
        return true;
    }


    /** Only focus gains are passed on to the superclass. */
    @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss is dropped, so the superclass never reacts to being unfocused.
        if ( focused ) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        // Losing window focus to another window is ignored in the same way.
        if ( focused ) super.onWindowFocusChanged(focused);
    }

}
