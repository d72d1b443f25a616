/*
 * Builds the launcher through its full lifecycle and prints every entry of the ListView that is
 * its content's first child. It then opens one screen through an anonymous ScreenHost and prints
 * the screen's title and each track's title and uri.
 */
package net.mivorio.dev260045.app460951;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as a user would (README: "Start the app"); not part of
 * the test run. Prints the screens that the launcher lists, then opens the one named by
 * -Dscreen (the first by default) and prints its title and tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Launcher:");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		String first = launcher.getResources().getStringArray(R.array.launcher_screens)[0];
		// The default is the first launcher_screens entry after its last dot, e.g.
		// "x.y.Radio92979" gives "Radio92979"; with no dot, lastIndexOf gives -1 and the whole
		// entry is kept.
		String screen = System.getProperty("screen", first.substring(first.lastIndexOf('.') + 1));
		// ScreenHost takes the name without "Radio", so -Dscreen=Radio92979 opens screen "92979".
		ScreenHost host = new ScreenHost(screen.replace("Radio", "")) { };
		host.open();
		System.out.println(host.activity.getTitle() + ":");
		Playlist playlist = host.playlist();
		for (int i = 0; i < playlist.size(); i++) {
			System.out.println("  " + playlist.getItem(i).title + "  " + playlist.getItem(i).uri);
		}
	}
}
