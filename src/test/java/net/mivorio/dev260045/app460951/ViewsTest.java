/*
 * Checks three custom views in a bare Activity, with native graphics so drawing fills real pixels.
 * ScrimInsetsFrameLayout must paint its insetForeground colour over a top inset and report the
 * insets as consumed, ScrollingTextView must stay focused after losing focus, and
 * DetachingRecyclerView must clear its adapter once it is removed from an attached parent.
 */
package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

	@Test
	public void scrimLayoutDrawsItsForegroundOverTheInsetsAndConsumesThem() {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
		// The layout needs a size before its inset strip can be drawn; a top inset of 10 covers
		// rows 0 to 9 of the 100 by 100 area.
		layout.layout(0, 0, 100, 100);
		assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 0)));

		final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		// y 5 lies inside the 10-pixel inset and takes "#ffff0000", which equals Color.RED; y 50
		// is below it and keeps the new bitmap's transparent fill.
		assertEquals(Color.RED, bitmap.getPixel(50, 5));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
	}

	@Test
	public void scrollingTextViewKeepsFocusForItsMarquee() {
		final ScrollingTextView view = new ScrollingTextView(Robolectric.setupActivity(Activity.class));
		// Focus is lost both on the view and on its window, and isFocused must still report true.
		view.onFocusChanged(false, View.FOCUS_DOWN, null);
		view.onWindowFocusChanged(false);
		assertTrue(view.isFocused());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final FrameLayout root = new FrameLayout(activity);
		// The root is the activity's content, so it is attached to a window and removing the child
		// really detaches it.
		activity.setContentView(root);
		final DetachingRecyclerView view = new DetachingRecyclerView(activity);
		root.addView(view);
		view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
			// No items are needed; only what happens on detach is checked.
			@Override public int getItemCount() { return 0; }
		});
		root.removeView(view);
		assertNull(view.getAdapter());
	}
}
