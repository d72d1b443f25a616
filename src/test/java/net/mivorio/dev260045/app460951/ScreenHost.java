/*
 * Drives a radio screen in Robolectric as a user and the system would. open starts the stream
 * server once, sets up the device and the services, and clicks the screen's entry in the launcher.
 * It then builds the activity from the intent the launcher started and waits until the list shows
 * three rows. The shared server is a static field guarded by the class lock. The services that
 * bindServices creates are kept in fields, so started-service intents reach those same instances.
 * waitFor and runStartedServices pump the main looper and run queued service starts, recording
 * each started action in handled.
 */
package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import streamserver.StreamServer;

/**
 * The host's part for the screen tests: opens a screen from the launcher as a user does, and runs
 * the services that the screen starts and binds, as the system would. The stream server stand-in
 * serves the playlists' remote file and live stream on localhost:8765.
 */
abstract class ScreenHost {
	/**
	 * The screen numbers the tests may open; screensInBuild keeps those whose class exists.
	 */
	static final String[] SCREENS = {"188392", "92979", "92983", "92987", "92991", "92999", "93003",
			"93007", "93011", "93015", "93035", "93039", "93055", "93063", "93067", "93075", "93079",
			"93083", "93087", "93095", "93101", "221639", "248519", "120822", "188391", "92975", "93027",
			"93031", "93047", "93051"};
	/**
	 * Shared by every ScreenHost: open creates it on first use and stopStreamServer clears it.
	 */
	private static StreamServer server;

	final String screen;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The action of every started-service intent, in the order runStartedServices took them,
	 * including the null actions of binds.
	 */
	final List<String> handled = new ArrayList<>();
	AudioService audio;
	AudioCacheService cache;
	Activity activity;

	ScreenHost(String screen) {
		this.screen = screen;
	}

	/** The screens whose class is in the build, from the given list. */
	static List<Object[]> screensInBuild(String[] numbers) {
		List<Object[]> screens = new ArrayList<>();
		for (String n : numbers) {
			try {
				// Passing false skips static initialisation, so only the class's presence is
				// checked; each number found is wrapped as a one-element parameter row.
				Class.forName("net.mivorio.dev260045.app460951.Radio" + n, false, ScreenHost.class.getClassLoader());
				screens.add(new Object[] {n});
			} catch (ClassNotFoundException e) {
				// Not in the build yet.
			}
		}
		return screens;
	}

	/** Opens the screen from the launcher with the services in place, and waits for its rows. */
	void open() throws Exception {
		synchronized (ScreenHost.class) {
			if (server == null) {
				try {
					// The folder served is that of whichever screen opens first, since later opens
					// find the server already set.
					server = new StreamServer(8765, java.nio.file.Paths.get("src/main/assets/Radio" + screen + "/radio_playlist_460951_260045_" + screen), 32);
					server.start();
				} catch (java.net.BindException e) {
					// A stream server stand-in already serves the port.
				}
			}
		}
		// The device: a phone with its external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// Every source is made 60 s long with no preparation delay, so no track ends while a test
		// waits.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		bindServices();

		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// The title is looked up by resource name, so one method serves every screen; the matching
		// row is clicked and its started intent builds the activity.
		String title = app.getString(app.getResources().getIdentifier("Radio" + screen + "_activity_title", "string", app.getPackageName()));
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Building with the launcher's intent gives the activity the extras the launcher put on
		// it.
		activity = Robolectric.buildActivity(cls, intent).setup().get();
		// The wait ends once the adapter exists and reports 3 items.
		waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 3);
	}

	/** Stops the stream server stand-in; the next open() starts it again. */
	static synchronized void stopStreamServer() {
		if (server != null) {
			server.stop();
			// Clearing the field lets the next open start a new server, possibly on another
			// screen's folder.
			server = null;
		}
	}

	/** Creates the services that the screens bind, as the system would on their first bind. */
	void bindServices() {
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Binding either class now returns this host's binder, so the screen and the host share
		// one service object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	/** The item of the given group in the context menu that a long press on the row opens, or null. */
	MenuItem contextMenuItem(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// A long press is simulated by asking the row's view for its context menu, so the row at
		// position must already be laid out.
		recycler().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	RecyclerView recycler() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/** The screen's current playlist. */
	Playlist playlist() throws IllegalAccessException {
		// Walks up the activity's class chain and returns the first field of type Playlist, read
		// reflectively even when private.
		for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == Playlist.class) {
					f.setAccessible(true);
					return (Playlist) f.get(activity);
				}
			}
		}
		return null;
	}

	/** Runs the main looper and the services started meanwhile until the condition holds. */
	void waitFor(BooleanSupplier condition) throws Exception {
		// Each round moves the looper clock 10 ms and sleeps 10 ms of real time, so background
		// threads can finish; after 500 rounds the final assertion fails with the screen's number.
		for (int i = 0; i < 500; i++) {
			// The main looper's clock moves on as the real time does.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			runStartedServices();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out on Radio" + screen, condition.getAsBoolean());
	}

	private void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The action is recorded before any skip, so binds appear in handled as null entries.
			handled.add(intent.getAction());
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (intent.getAction() == null && (cls == AudioService.class || cls == AudioCacheService.class)) {
				continue; // Robolectric records a bind as a start: the service is already bound.
			} else if (cls == AudioService.class) {
				// Started intents for these two classes reach the instances bindServices created,
				// so their state stays in the bound service.
				audio.onStartCommand(intent, 0, 1);
			} else if (cls == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(cls)) {
				@SuppressWarnings("unchecked")
				Class<IntentService> service = (Class<IntentService>) cls;
				// Other intent services get a fresh instance per intent and handle it
				// synchronously.
				Robolectric.buildIntentService(service, intent).create().handleIntent();
			} else {
				@SuppressWarnings("unchecked")
				Class<android.app.Service> service = (Class<android.app.Service>) cls;
				Robolectric.buildService(service, intent).create().startCommand(0, 1);
			}
			// The looper is idled after each intent, so its broadcasts and posts are handled
			// before the next one runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
