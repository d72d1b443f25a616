package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheScreensByTitleAndOpensTheOneChosen() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(30, list.getCount());
        assertEquals("Radio 92979", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        assertEquals("net.mivorio.dev260045.app460951.Radio92979", shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAScreenGoesBackToTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpWhenTheParentIsNotReachable() {
        Orphan screen = Robolectric.buildActivity(Orphan.class).setup().get();
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    /** A screen on the base alone (no Radio<N> screen is in the build yet), its parent the launcher. */
    public static class Screen extends MivorioActivity {
        private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override protected boolean isDetailActivity() { return false; }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    }

    /** A screen whose parent the app does not declare. */
    public static class Orphan extends Screen {
        @Override public String[] getParentClassNamesArray() { return new String[] {"net.mivorio.dev260045.app460951.NoSuchActivity"}; }
    }
}
