/*
 * Runs a radio playlist screen: an activity that lists tracks, binds AudioService for playback and
 * AudioCacheService for downloaded copies, and mirrors the player's state in its play, pause, stop
 * and time controls. The playlist is either built at once from resource arrays or comes from the
 * Radio93007_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a new
 * list pushed to the player and the adapter. AudioServiceReceiver acts on player broadcasts only
 * while the player holds this activity's playlist. onStart binds and registers receivers and
 * onStop undoes both, so service and view fields are null-checked throughout. Ringtone-type
 * actions carry their request across permission screens in pendingPermissionType and
 * pendingTrackIndex.
 */
package net.mivorio.dev260045.app460951;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons (onClick) and the
 * PlaylistAdapter's row-tap and row-menu listener (onItemClick, onCreateTrackMenu), so
 * refreshPlaylistView hands this one instance to the adapter for all three roles.
 */
public class Radio93007 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, 
																PlaylistAdapter.TrackMenuListener {
	/**
	 * Reconciles each playlist item's cache entry with the files on disk and, when the player is
	 * bound, with what the player is really doing; the background pass returns whether any entry
	 * was touched, and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
						
		/**
		 * Owner whose playlist, services and cacheFileExists the task reads; doInBackground
		 * dereferences it on its first line without a check, so it must be set before execute.
		 */
		Radio93007 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Check cache state and local file availability
			boolean changed = false;
    		// Without both a playlist and a bound cache service there is nothing to reconcile, and
    		// the result stays false so no redraw follows.
    		if ((activity.playlist == null) || (activity.audioCacheService == null)) {
	    		if (activity.playlist != null) {
	    			AudioCacheService cacheService = activity.audioCacheService;
				}
    			
    		} else {
	    		// Both policy switches are read once per pass, so a policy change during the loop
	    		// takes effect only on the next run.
	    		boolean keepCached = CachePolicy.isCachingEnabled();
	    		boolean keepQueued = CachePolicy.isAutoDownloadEnabled();
	        	// With no bound player there is no playing item to compare against, so this branch
	        	// repeats only the file checks and leaves QUEUED, PLAYING and STREAMING entries as
	        	// they are.
	        	if (activity.audioService == null) {
		        	int count = activity.playlist.size();
					// The isCancelled test lets onStop's cancel(true) end the walk between items
					// instead of finishing the whole list.
					for (int index = 0; (index < count) && (!isCancelled()); ++index) {
						AudioItem item = activity.playlist.getItem(index);
		                if (item != null) {
		    				String itemPath = item.uri;
	        				if (activity.audioCacheService.hasItem(itemPath)) {
		                    	CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
		                    	// A pinned entry stays pinned only while caching is enabled and
		                    	// its file still exists; for example with caching turned off
		                    	// keepCached is false, so itemOk is false and the pin is cleared
		                    	// whatever is on disk.
		                    	if (cacheItem.pinned) {
									boolean itemOk = keepCached && activity.cacheFileExists(cacheItem.fileName);
								 	if (!itemOk)  {
								 		activity.audioCacheService.setItemFlag(itemPath, false);
								 		changed = true;
								 	}
		                    	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                    		boolean itemOk = keepCached && activity.cacheFileExists(cacheItem.fileName);
	
		                    		if (itemOk) {
		                    			activity.audioCacheService.setItemFlag(itemPath, true);
		                    		} else {
		                    			activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
		                    		}
		                    		changed = true;
		                    	}
		    				}
		                }
					}
	        	} else {
	        		// The player's current item only counts when the player holds a list matching
	        		// ours; otherwise AudioItem.empty() stands in, and the later player checks
	        		// also require isPlaylistCurrent, so no item of ours is treated as playing.
	        		boolean isPlaylistCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
	            	AudioItem playingItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
		        	int count = activity.playlist.size();
					for (int index = 0; (index < count) && (!isCancelled()); ++index) {
						AudioItem item = activity.playlist.getItem(index);
		                if (item != null) {
		    				String itemPath = item.uri;
		    				boolean isPlayingItem = item.matches(playingItem);
		    			
		    				if (activity.audioCacheService.hasItem(itemPath)) {
		                    	CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
		                    	if (cacheItem.pinned) {		    		
									boolean itemOk = keepCached && activity.cacheFileExists(cacheItem.fileName); 
								 	if (!itemOk)  {
								 		activity.audioCacheService.setItemFlag(itemPath, false);
								 		changed = true;
								 	}
		                    	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                    		boolean itemOk = keepCached && activity.cacheFileExists(cacheItem.fileName);
	
		                    		if (itemOk) {
		                    			activity.audioCacheService.setItemFlag(itemPath, true);
		                    		} else {
		                    			activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
		                    		}
		                    		changed = true;
		                    	}
		                    	
		                    	// Check for stale cache states
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are requested again through downloadIfAbsent, but
								// only when auto-download is on and the item is downloadable and
								// not a live stream.
								if (keepQueued && (state == CacheItem.CacheState.QUEUED)) {
					    			if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadIfAbsent(item.uri);
					    			}
								} else if (((state == CacheItem.CacheState.PLAYING) || 
											(state == CacheItem.CacheState.STREAMING)) && 
											(!isPlaylistCurrent || !isPlayingItem)) {
				 					// An entry still marked PLAYING or STREAMING that is not the
				 					// item the player holds is reset to STOPPED; for example track
				 					// 2 left as PLAYING while the player is on track 5 becomes
				 					// STOPPED.
				 					activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
		                    		changed = true;
								}
		    				}
		    		
			   				// Check for stale player state
			    			if (isPlaylistCurrent && isPlayingItem) {
			    				// For the item the player really holds, its live state is written
			    				// into the cache entry: STREAMING or PLAYING while playing, PAUSED
			    				// while paused, and nothing in any other player state.
			    				if (activity.audioService.isPlaying()) {
				    				// Streams are marked as streaming, files as playing
				    				if (activity.audioService.isStreaming()) {
			    						activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
				    				} else {
				    					activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
				    				}
		    						changed = true;
			    				} else if (activity.audioService.isPaused()) {
		    						activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
		    						changed = true;
				    			}
			    			}
		                }
					}
	            }
    		}

    		// Boxed so the raw AsyncTask can pass it to onPostExecute as an Object.
    		return (Boolean)changed;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Runs on the UI thread; a cancelled task or an unchanged pass leaves the list
			// untouched, and a missing view or adapter is skipped.
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed && (activity.playlistView != null)) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
    
	/**
	 * Updates title, time, seek bar and buttons from the player's local broadcasts; onStart
	 * registers it with a filter for five actions and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        	String action = intent.getAction();
        	// Every action is dropped unless the bound player holds a list matching ours, which
        	// also covers an unbound player, so playback started by another screen never changes
        	// these controls.
        	if (!isPlayingOurPlaylist()) {
        		return;
        	}
        	if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
        		// The state extra must hold the exact name of an AudioService.PlayerState
        		// constant, because valueOf accepts nothing else.
        		String state = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
        		intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
        		switch (AudioService.PlayerState.valueOf(state)) {
	        		// Preparing shows the pause button, ends any paused blinking with the time
	        		// left visible, and rewinds seek bar and time to 0:00 before position updates
	        		// arrive.
	        		case Preparing:
	        			if (audioService != null) {
	        				setTrackTitle(audioService.getNowPlayingText());
	        			}
	        			updatePlayPauseButtons(true);
	        			if (titleBlinker != null && timeCurrentView != null) {
	        				titleBlinker.stop();
	        				timeCurrentView.setVisibility(View.VISIBLE);
	        			}
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}
	        			setTimeText("0:00");
	        			break;
	        		case Stopped:
	        			// The seek bar is fetched again here because onStop clears the field, and
	        			// a Stopped broadcast may be the first thing to need it afterwards.
	        			if (seekBar == null) {
	        				seekBar = (SeekBar)findViewById(R.id.seekbar);
	        			}
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}
	        			setTimeText("0:00");
			        	updatePlayPauseButtons(false);
			        	if (titleBlinker != null && timeCurrentView != null) {
			        		titleBlinker.stop();
			        		timeCurrentView.setVisibility(View.VISIBLE);
			        	}
	        			// On stop the title is blanked unless it already reads the no-track
	        			// string, so that placeholder survives a stop.
	        			if (statusText != null) {
	        				String noTrack = getString(R.string.no_track);
	        				if (!statusText.equals(noTrack)) {
	        					setTrackTitle("");
	        				}
	        			}
	        			break;
	        		case Playing:
	        			// syncPlaybackUi reads the position from the player and schedules
	        			// progressUpdater, which keeps the time moving while playing.
	        			syncPlaybackUi();
			        	updatePlayPauseButtons(true);
			        	if (titleBlinker != null && timeCurrentView != null) {
			        		titleBlinker.stop();
			        		timeCurrentView.setVisibility(View.VISIBLE);
			        	}
	        			break;
	        		case Paused:
			        	// Paused starts the blinker, which toggles the elapsed-time view on each
			        	// tick until Preparing, Stopped, Playing or onStop stops it.
			        	updatePlayPauseButtons(false);
			        	if (titleBlinker != null) {
			        		titleBlinker.start();
			        	}
			        	break;
			        default:
			        	break;
        		}
        		// Rows are redrawn after each state change so the list's indicators follow the
        		// player.
        		RecyclerView.Adapter adapter = playlistView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	} else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
        		// The same position value drives both the seek bar progress and the formatted time
        		// text; a missing extra counts as 0.
        		if (seekBar != null) {
        			int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(position);
        			setTimeText(TimeFormatter.format(position));
        		} else {
        			int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
        			setTimeText(TimeFormatter.format(position));
        		}
        	} else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// An empty or missing text is replaced by the no-track string; otherwise, while
        		// the player is Stopped and the title shows something other than no-track, the new
        		// text is dropped and the title blanked, e.g. stopped with "Song A" shown and
        		// "Song B" arriving gives an empty title.
        		String text = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
        		if (text == null || text.length() == 0) {
        			text = getString(R.string.no_track);
        		} else {
        			if (audioService != null) {
        				if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
	        				if (statusText != null) {
	        					String noTrack = getString(R.string.no_track);
	        					if (!statusText.equals(noTrack)) {
	        						text = "";
	        					}
	        				}
        				}
        			}
        		}
        		setTrackTitle(text);
        	} else if (!"net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)
        			&& "net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
        		// TRACK_CHANGED is excluded by the first test, so only ERROR reaches this block;
        		// its message replaces the title, and a null message leaves the title as it was.
        		String error = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
        		if (error != null) {
        			setTrackTitle(error);
        		}
        	}
        }
	}

	  public class AudioCacheServiceReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(final Context context, final Intent intent) {
	        }
		}
	  
	  public class SetRingtoneReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(final Context context, final Intent intent) {
	        	String action = intent.getAction();
	        	if ("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        		// Success
	        	} else if ("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action)) {
	        		// Error
	        	}
	        }
	  }

	  /**
	   * Applies the results of the playlist manager service; loaded and expanded lists are taken
	   * from Radio93007_PlaylistManager.getLoadedPlaylist rather than from the intent extras.
	   */
	  public class PlaylistManagerReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(final Context context, final Intent intent) {
	        	String action = intent.getAction();
	        	
	        	if ("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        	
	        		// Computed before playlist is replaced, so it compares the player's list with
	        		// the old one: the player is updated when it had no list or was holding ours.
	        		boolean syncPlayService = (audioService != null) && 
											  ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
	        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        		// getPlaylistMode reads the current list's shuffle mode, so it must run before
	        		// playlist is reassigned in order to carry the user's mode onto the new list;
	        		// repeat is forced to OFF.
	        		Playlist.ShuffleMode shuffleMode = getPlaylistMode();

	        		Playlist newList = Radio93007_PlaylistManager.getLoadedPlaylist();
	        		if (newList != null) {
	    				playlist = newList;
	    				playlist.repeatMode = repeatMode;
	    				playlist.shuffleMode = shuffleMode;
	    				// syncPlaylistIntoService keeps the player's current track selected in the
	    				// new list and copies the player state onto it before the adapter is
	    				// refreshed with the new list.
	    				syncPlaylistIntoService(playlist);
	    				refreshPlaylistView();
	    				// Only a loaded list is written back here; an expanded list comes from a
	    				// request that already carries SAVE_AFTER_EXPANDING.
	    				savePlaylistToFile();
    			
	    				if (syncPlayService) {
	    					audioService.setPlaylist(playlist);
	    					audioService.playerType = 3;
	    				}
    					syncPlaybackUi();
			        	// A list loaded while the player is paused on it restarts the blinker,
			        	// since syncPlaybackUi only handles time, progress and buttons.
			        	if (audioService != null && isPlayingOurPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
			        		if (titleBlinker != null) {
			        			titleBlinker.start();
			        		}
			        	}
	    			}
	        	} else if ("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        		// Start fresh refresh
	        		startPlaylistExpansion();
	        	} else if ("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	} else if ("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {          
					// Synchronize playlist with playlist manager
	        		boolean syncPlayService = (audioService != null) && 
											  ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
	        		// Same steps as PLAYLIST_LOADED except that nothing is saved, and the refresh
	        		// spinner is stopped even when no list is available.
	        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        		Playlist.ShuffleMode shuffleMode = getPlaylistMode();

	        		Playlist newList = Radio93007_PlaylistManager.getLoadedPlaylist();
	        		if (newList != null) {
	    				playlist = newList;
	    				playlist.repeatMode = repeatMode;
	    				playlist.shuffleMode = shuffleMode;
	    				syncPlaylistIntoService(playlist);
	    				refreshPlaylistView();
    			
	    				if (syncPlayService) {
	    					audioService.setPlaylist(playlist);
	    					audioService.playerType = 3;
	    				}
	    			}

	        		stopRefreshAnimation();
	        	} else if ("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.broadcast.ERROR".equals(action)) {
		  			// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
		  			// changes the screen, by stopping the spinner started with the expansion,
		  			// while loading and saving errors leave it as is.
		  			String playlistStatus = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
		  			if (playlistStatus != null) {
		  	  			PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
		  	  			switch (status) {
			  				case ERROR_SAVING:
			  				case ERROR_LOADING:
			  					break;
	  						case ERROR_EXPANDING:
	  							stopRefreshAnimation();
	  							break;
	  						default:
	  							break;
		  	  			}
		  	  		}
	        	}
	        }
	    }

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; bindRequested keeps
     * onStart from issuing a second bindService while a bind is still pending, and onStop resets
     * both.
     */
    private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent so
	 * onSaveInstanceState can store it and the receivers can compare it with the no-track string.
	 */
	private String statusText;
	
	/**
	 * Track info state kept across recreation: the dialog's view, whether it is open, and each
	 * field's text; onPrepareDialog hides any field whose text is null or empty.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in progress; set before showDialog(3) and cleared when the result
	 * is shown, when the lookup fails or is cancelled, and in onDestroy.
	 */
	AudioItem pendingTrack;
	/**
	 * Running lookup task, cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewLookupUrl to decide whether a live stream needs a new lookup; saved and
	 * restored under "LastBad7Html".
	 */
	volatile String lastLookupHtml;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * True when Playlist.isExpandable reports that the resource arrays describe a refreshable
	 * list; it decides whether onStop saves the list and whether onRestart reloads or re-expands
	 * it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * When set, track 0 is started once both the playlist and the player are available; every path
	 * that starts it clears the flag.
	 */
	private boolean playFirstOnConnect;
	
	/**
	 * Set when the activity is retained across a configuration change and cleared in onPause.
	 */
	private boolean configChanging;
	
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Exists only after onCreateOptionsMenu; spinner requests made earlier are parked in
	 * refreshPending and applied when the menu is built.
	 */
	private MenuItem refreshMenuItem;
	
	private boolean refreshPending;
	
	/**
	 * Decides whether the refresh item stays in the options menu; onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needRefresh;
	
	/**
	 * The activity's own playlist; loader results replace it wholesale, and onServiceConnected
	 * swaps in the player's instance when the two match so both share one current index and state.
	 */
	private Playlist playlist;

	private CacheBinding cacheStatusTracker;
	
	/**
	 * Views looked up lazily by id; onStop clears seekBar and trackTitleView, so the helpers
	 * re-fetch them and each use is null-checked.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * -1 until onCreate fills it from AppInfo.getAppId; share text uses it to name the app when no
	 * track text is available.
	 */
	int defaultThemeIndex = -1;
	/**
	 * Carries a ringtone-type request across permission prompts: type 1 ringtone, 2 notification,
	 * 3 alarm, with -1 meaning nothing pending; every outcome resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it differs
	 * from the codes 1 to 3 used for the storage permission request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	private PlayerType streamType = PlayerType.STREAM;

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Each receiver is created and registered in onStart only while its field is null, and nulled
     * after unregistering in onStop, so each start cycle registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
	
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    
    private int currentColor = -536870913;
    private int toolbarColor;
    private int toolbarTintColor = -536870913;
    
    /**
     * Taken from the binder's serviceRef when connected; null before that, and audioService is
     * nulled again in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    
	/**
	 * Feature switches checked both when a row menu is built and again when its items are handled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

    private boolean cacheBound;
    
    // Toggles visibility of the elapsed time while paused
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the UI thread, so runnables posted here from lookup callbacks
     * touch dialogs and toasts on that thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
   
    private int initialRotation = -1;
	
    /**
     * Each tick flips the elapsed-time view between visible and invisible; every place that stops
     * the blinker also forces the view visible so it never stays hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
            	timeCurrentView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
		        titleBlinkOn = !titleBlinkOn;
            }
        }
    });

	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * whichever of onServiceConnected and refreshPlaylistView first finds both playlist and player
	 * ready.
	 */
	private int autoPlayTrack = -1;
	
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The bound service is read from the binder's reference; the null checks that follow
            // cover an empty reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlayingOurPlaylist()) {
	        	if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
	        		if (titleBlinker != null) {
	        			titleBlinker.start();
	        		}
	        	}
            }
        	// An empty player receives our list without autoplay; a player holding a matching list
        	// lends us its instance so index and state are shared; a player on some other list is
        	// left alone.
        	if (playlist != null && audioService != null) {
        		Playlist serviceList = audioService.getPlaylist();
        		if ((serviceList == null) || (serviceList.size() == 0)) {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
        		} else {
        			// Sync with current service list
        			if (playlist.matches(serviceList)) {
        				// Adopting the service's instance also needs the adapter re-pointed, since
        				// it still holds the old list object.
        				playlist = serviceList;
        				audioService.playerType = 3;
        				audioService.setAutoPlay(false);
        				PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        				if (adapter != null) {
        					adapter.setPlaylist(serviceList);
        				}
        			}
        		}
				// An explicit track from the launching intent wins over playFirstOnConnect, and
				// both are cleared after one attempt.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
            		playTrack(0);
            		playFirstOnConnect = false;
				}
        	}
        }
        @Override
        public void onServiceDisconnected(final ComponentName name) {
        	serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache's current file is set first, then the station's saved cache state is
            // requested.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio93007_cache.dat");
        }
        @Override
        public void onServiceDisconnected(final ComponentName name) {
        	cacheBound = false;
        	cacheStatusTracker = null;
        }
    };

	// Updates seek bar and elapsed time while playing
	private Runnable progressUpdater = new Runnable() {
		
		// Refreshes seek bar and time, then reposts itself after 1000 ms while the player is
		// playing, so it stops on its own once playback ends; a position of -1 shows 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
	        		int position = audioService.getPosition();
		            if (position != -1) {
		    			seekBar.setProgress(position);
		    			setTimeText(TimeFormatter.format(position));
		            } else {
		    			seekBar.setProgress(position);
		    			setTimeText("0:00");
		            }
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
	        		int position = audioService.getPosition();
		            if (position != -1) {
		    			setTimeText(TimeFormatter.format(position));
		            } else {
		    			setTimeText("0:00");
		            }
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93007_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads the content ad into its layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Starts a ringtone-type change once storage can be written: with permission already granted
	 * it runs startSetRingtone at once and clears the pending pair; otherwise it requests
	 * permission with the type as request code, so onRequestPermissionsResult knows which sound to
	 * set.
	 */
	private void requestWriteStorageForSetting(int type, int trackIndex) {
    	pendingPermissionType = type;
    	pendingTrackIndex = trackIndex;
		
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    		// When a rationale is due, the request goes out only after the user confirms;
	    		// declining or cancelling clears the pending pair.
	    		showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						    ActivityCompat.requestPermissions(Radio93007.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						    		pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
				    		pendingPermissionType = -1;
				    		pendingTrackIndex = -1;
							break;
						}
					}
	    		}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
	    	    		pendingPermissionType = -1;
	    	    		pendingTrackIndex = -1;
					}
	    		});
	    	} else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(Radio93007.this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);
	    	}
	    } else {
			// Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm kinds;
			// any other type does nothing.
			switch (type) {
			case 1:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
    	    pendingPermissionType = -1;
    	    pendingTrackIndex = -1;
	    }
	}
	
    /**
     * Request codes 1 to 3 are the types passed by requestWriteStorageForSetting, and the track
     * comes from pendingTrackIndex; an empty grant array means the prompt was dismissed, and
     * nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    	// Cleared after every outcome, including codes passed to the superclass.
    	pendingPermissionType = -1;
    	pendingTrackIndex = -1;
    }
    
    /**
     * Builds the controls and list, restores saved dialog and title state, then either starts
     * getting the playlist or adopts a load already running; the player is bound later, in
     * onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Radio93007_activity_title);
        
        // Add station specific controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The station controls are inflated into the stub; NO_ID keeps whatever id the inflated
        // layout declares, and the stub is hidden if inflation yields nothing.
        if (controlsStub != null) {
	        controlsStub.setLayoutResource(R.layout.radio_controls);
	        controlsStub.setInflatedId(View.NO_ID);
	        View controls = controlsStub.inflate();
	        if (controls == null) {
	        	controlsStub.setVisibility(View.GONE);
	        }
        }
        
        // Buttons are looked up once and routed to onClick; a layout lacking one of them leaves it
        // unwired.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }
        
        
        // The list view and its layout manager are used unguarded by later code such as playTrack
        // and the state receiver, so they are set up before anything can touch them.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if (defaultThemeIndex == -1) {
            defaultThemeIndex = AppInfo.getAppId(this);
        }
        
        // isRecreating is true when the activity returns with the info dialog open or a lookup
        // pending; the saved playlist is then loaded with a maximum age of 0 instead of one day.
        boolean isRecreating = false;
        if (savedInstanceState != null) {
            // Check if we were in the midst of getting track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isRecreating = showingTrackInfo;
            lastLookupHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getSerializable("GettingTrackInfo");
            if (pendingTrack != null) {
            	isRecreating = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        
        // When the manager is idle, an expandable list is requested from its saved file with an
        // age limit of 86400000 ms, one day, while a fixed list is built from the resource arrays
        // and shown immediately.
        if (!Radio93007_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio93007_track_types, R.array.Radio93007_track_files);
	        if (playlistExpandable) {
	            needRefresh = true;
	            long maxAgeMillis = isRecreating ? 0 : 86400000;
	            loadPlaylist(maxAgeMillis);
	        } else {
	        	// Use static playlist we can't refresh dynamically
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			    expander.path = "Radio93007/radio_playlist_460951_260045_93007";
			    expander = expander.fromResources(this, R.array.Radio93007_track_files, R.array.Radio93007_track_titles, R.array.Radio93007_track_descriptions, R.array.Radio93007_track_types);
	    		// The built list takes the current shuffle mode, has repeat off, and is identified
	    		// by this class name.
	    		expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    		expander.shuffleMode = getPlaylistMode();
	    		expander.repeatMode = Playlist.RepeatMode.OFF;
			    expander.id = getClass().getName();
			    playlist = expander.build();
			    refreshPlaylistView();
	        }
        } else {
        	// Task running, set appropriate states
        	if (savedInstanceState == null) {
                // With a load or expansion already running, a fresh launch derives the refresh
                // flags itself while a recreated activity keeps the restored ones; the list then
                // arrives through PlaylistManagerReceiver.
                needRefresh = Playlist.isExpandable(this, R.array.Radio93007_track_types, R.array.Radio93007_track_files);
        		playlistExpandable = needRefresh;
        	}
        	
        	// Check task status
        	if (Radio93007_PlaylistManager.isExpanding(this)) {
        		// Shows the spinner for an expansion in progress, deferred through refreshPending
        		// if the menu is not built yet.
        		startRefreshAnimation();
        	}
        }
        
        // Use media volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	initialRotation = display.getRotation();
        }
		
        // -1 makes applyThemeColor derive the control color from the toolbar theme.
        applyThemeColor(-1);
    }


    // Load playlist via playlist manager service
    private void loadPlaylist(long maxAgeMillis) {
        // Requests the saved list from the manager; success arrives as PLAYLIST_LOADED, while
        // PLAYLIST_NOT_LOADED makes the receiver start a fresh expansion.
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.action.LOAD", null, this, Radio93007_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93007_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, 
    		DialogInterface.OnCancelListener cancelListener) {
    	// One listener serves both buttons and tells them apart by its which argument; the cancel
    	// listener covers dismissal by back or an outside touch.
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    
    /**
     * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog to fill;
     * dialog 3 is the indeterminate progress shown during a lookup. Closing dialog 2 either way
     * clears showingTrackInfo so a recreated activity does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        	case 2: {
		    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		    	LayoutInflater inflater = LayoutInflater.from(this);
		    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			    builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
			    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Just dismiss this one
						showingTrackInfo = false;
					}
			    });
			    
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface arg0) {
						// Just dismiss this one
						showingTrackInfo = false;
					}
				});
        		dialog = builder.create();
        		break;
        	}
	    	case 3:
	    	    ProgressDialog progressDialog = new ProgressDialog(this);
	    	    progressDialog.setMessage(getString(R.string.getting_track_info));
	    	    progressDialog.setIndeterminate(true);
	    	    // Cancelling the progress dialog cancels the lookup and forgets the pending track;
	    	    // removeDialog discards the managed dialog so the next showDialog(3) builds a
	    	    // fresh one.
	    	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancel the request
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
	    	    dialog = progressDialog;
	    	    break;
	        default:
	            dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}

	
	/**
	 * Posted when the info request had no track; closes the progress dialog and shows an error
	 * toast.
	 */
	class NoTrackRunnable implements Runnable {
		private Activity activity;
		
		NoTrackRunnable(final Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Posted when an asset lookup cannot open its file; closes the progress dialog and shows the
	 * same error toast.
	 */
	private class InfoErrorRunnable implements Runnable {
        private Activity activity;
        private AudioItem item;
        
        InfoErrorRunnable(final Activity activity, final AudioItem item) {
        	this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
        	removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * True only for a non-null URL that differs from lastLookupHtml, which it reads but never
	 * updates; with "a" stored, "b" gives true while "a" or null give false.
	 */
	private boolean isNewLookupUrl(final String url) {
		return ((url != null) && !url.equals(lastLookupHtml));
	}

	// True when the named file of the audio cache exists
	private boolean cacheFileExists(final String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise the
		// cache service turns the name into a full path before the disk is checked.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share prefers the player's now-playing text followed by the item's URI unless it is
            // an asset, otherwise describes our list's selected item; when both yield nothing it
            // shares the app name.
            case R.id.share:
                // Share now playing info
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && !playingItem.isAsset()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playingItem.uri;
                    }
                } else {
	                int selectedIndex = playlist != null ? playlist.getCurrentIndex() : -1;
	                if (selectedIndex != -1) {
		                AudioItem selectedItem = playlist.getCurrentItem();
		                nowPlaying = buildNowPlayingText(selectedItem);
	                }
                }
                if (nowPlaying.length() == 0) {
	            	nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, defaultThemeIndex));
                }
                
            	Intent sendIntent = new Intent(Intent.ACTION_SEND);
            	sendIntent.setType("text/plain");
            	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying );
            	startActivity(sendIntent);
                handled = true;
                break;
            // The scroll position is saved before expansion replaces the list, so
            // refreshPlaylistView can scroll back to it afterwards.
            case R.id.refresh:
            	savePlaylistState();
            	startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            	break;
            case R.id.goto_current_track:
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
            // The shuffle items leave handled false, so after updating list, player and
            // preferences the selection is also passed to the superclass.
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            	break;
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            	break;
            case R.id.repeat_mode_off:
            	if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
            	}
            	break;
            // Stop is sent as a service intent carrying the player's own stop action.
            case R.id.stop:
            	if (audioService != null) {
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            	handled = true;
            	break;
            default:
            	break;
        }

        // Handled items return true; the rest go to the superclass, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Builds "Title (artist, year, album)" from the non-empty parts, appends the URI for non-asset
     * items, and wraps the result in the listening_to string. For example title "Song", artist
     * "A", no year, album "B" on an asset item gives "Song (A, B)"; a null item, or one with no
     * title and no URI, gives an empty argument.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String musicInfo = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String year = item.year;
            String album = item.album;
            // A track without a title is described by its URI alone.
            if (title == null || title.length() == 0) {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    musicInfo = item.uri;
                }
            } else {
                boolean hasArtist = (artist != null) && (artist.length() > 0) ;
                boolean hasAlbum = (album != null) && (album.length() > 0) ;
                boolean hasYear = (year != null) && (year.length() > 0) ;
                if (hasArtist || hasAlbum || hasYear) {
                    String leftPart = title + " (";
	                if (hasArtist) {
	                    leftPart += artist;
	                    if (hasYear) {
	                        leftPart += ", " + year;
	                    }
	                    if (hasAlbum) {
	                        leftPart += ", " + album;
	                    }
	                } else if (hasYear) {
	                	leftPart += year;
	                	if (hasAlbum) {
	                		leftPart += ", " + album;
	                	}
	                } else if (hasAlbum) {
	                	leftPart += album;
	                }
                    title = leftPart + ")";
                }
                // Non-asset items also carry their URI so the shared text points at the stream or
                // file.
                if (!item.isAsset()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                musicInfo = title;
            }
        }

        return this.getString(R.string.listening_to, musicInfo);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
    	if ((text != null) && (text.length() > 0)) {
    		if (toast == null) {
    			toast = Toast.makeText(Radio93007.this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(text);
    			toast.show();
    		}
    	}
	}
    
    /**
     * Starts a refresh of the list from the resource arrays. The manager's static slot is seeded
     * with a list built from just path, source, modes and id before the service is started, and
     * the request asks for the result to be saved to the same JSON file that loadPlaylist reads.
     */
    private void startPlaylistExpansion() {
	    // Start expansion
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93007_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    expander.path = "Radio93007/radio_playlist_460951_260045_93007";
	    expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    expander.shuffleMode = getPlaylistMode();
	    expander.repeatMode = Playlist.RepeatMode.OFF;
	    expander.id = getClass().getName();
        Radio93007_PlaylistManager.setLoadedPlaylist(expander.build());
	    serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93007_track_files);
	    serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93007_track_titles);
	    serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93007_track_descriptions);
	    serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93007_track_types);
	    serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93007_playlist.json");
	    serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(serviceIntent);
	    
	    // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	    startRefreshAnimation();
    }

    // Refresh playlist view
    private void refreshPlaylistView() {
        // Creates the adapter once and afterwards only swaps its list, restores the saved scroll
        // position, and may then start autoplay when the player is bound.
        if (playlistView == null) {
        	return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93007));
        } else {
            // Reset adapter with new list
        	PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
        }

        // Restore selection
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is the first fully visible row stored by savePlaylistState, 0 if nothing was
        // saved.
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(first);
            }
        }
        
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
        		// Check if actively playing
        		boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
        		// Autoplay starts only when the player is stopped, or paused on another list, so
        		// it never interrupts playback; for example a player paused on our list with
        		// autoPlayTrack 2 plays nothing, yet autoPlayTrack is still reset.
        		if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
    				playTrack(autoPlayTrack);
        		}
    			autoPlayTrack = -1;
        	} else {
        		// Without an explicit track, autoplay runs only when playFirstOnConnect was set,
        		// and then starts track 0.
        		if (!playFirstOnConnect) {
        			return;
        		}
        		// Check if actively playing
        		boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
        			playTrack(0);
        		}
        	}
        	playFirstOnConnect = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Shuffle mode comes from our list first, then from the player, with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Writes the mode to our list, to the player's list and to preferences, where commit writes
	 * synchronously; a non-empty message is shown as a toast, which only the shuffle indicator
	 * passes.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    	}
    	if (audioService != null) {
    		Playlist list = audioService.getPlaylist();
    		if (list != null) {
    			list.shuffleMode = mode;
    		}
    	}
    	SharedPreferences prefs = getAudioPreferences();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
	}

	/**
	 * Like setShuffleMode, except that the player is updated through its own setRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	SharedPreferences prefs = getAudioPreferences();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
	}

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing our list, and exactly one of play and pause is visible
        // whenever both views exist.
        boolean showPause = playing && isPlayingOurPlaylist();
	
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setVisibility(showPause ? View.GONE: View.VISIBLE);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setVisibility(showPause ? View.VISIBLE: View.GONE);
        }
    }
    
    /**
     * The view is looked up on first use and again after onStop clears related fields.
     */
    private void setTimeText(final String text) {
    	if (timeCurrentView == null) {
	        timeCurrentView = (TextView)findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
	}
    
    private void setTrackTitle(final String text) {
    	String title = text;
    	// statusText is recorded before the view lookup, so it holds the title even when the view
    	// is absent.
    	statusText = title;
    	if (trackTitleView == null) {
	        trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
	}

    private void applyThemeColor(final int newColor) {
        // -1 means take the text color of the toolbar theme; if that theme attribute resolves to
        // 0, the previous color is kept.
        if (newColor == -1) {
	        int themeIndex = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	        if (themeIndex != 0) {
	            currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeIndex));
	        }
        } else {
	        currentColor = newColor;
        }
        
        // See if theme has alternate accent/tint color for associated color
        toolbarTintColor = currentColor;
        // The tint color starts as the control color and is replaced by the theme's tint when a
        // toolbar theme resolves.
        int themeIndex = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
		      toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeIndex), currentColor);
        }
        
        // The resolved color tints play, pause and stop and colors the title and time text.
        ImageView control = (ImageView)findViewById(R.id.play);
        if (control != null) {
        	control.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
        	control.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(currentColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(currentColor);
        }
        
        control = (ImageView)findViewById(R.id.stop);
        if (control != null) {
        	control.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(final int newToolbarColor, final int themeBackgroundColor) {
    	// A toolbar color of -1 leaves the controls background unchanged; the theme background
    	// color then goes to applyThemeColor, where -1 again means use the theme.
    	if (newToolbarColor != -1) {
	        toolbarColor = newToolbarColor;
	        LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
	        if (controlsLayout != null) {
	        	controlsLayout.setBackgroundColor(toolbarColor);
	        }
    	}
        applyThemeColor(themeBackgroundColor);
    }
    
    /**
     * Returns the display name used in ringtone error toasts; any type other than the three
     * RingtoneManager kinds throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int stringId = 0;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
        	stringId = R.string.ringtone;
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	stringId = R.string.notification_sound;
        	break;
        case RingtoneManager.TYPE_ALARM:
        	stringId = R.string.alarm_sound;
        	break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }
	
	@Override
	public void onClick(final View v) {
		if (v != null) {
	        int id = v.getId();
	        // Play hands our list to the player and starts the list's current index, or 0 without
	        // a list.
	        if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio93007.this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio93007.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio93007.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the player only while it holds our list; otherwise they
				// just move our list's selection and redraw, with a toast when there is no list.
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio93007.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
		            RecyclerView.Adapter adapter = playlistView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
				} else {
					Toast.makeText(Radio93007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio93007.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = playlistView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
				} else {
					Toast.makeText(Radio93007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with OFF assumed
				// when there is no list.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
    	    		case OFF:
    	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        	    		break;
    	    		case ONE_TRACK:
    	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        	    		break;
    	    		case ALL_TRACKS:
    	    			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        	    		break;
    	    		default:
    	    			break;
				}
			}
		}
	}

	/**
	 * Returning from the write-settings screen continues to the storage permission step when
	 * access was granted and a request is pending; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
	    		if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
	    			requestWriteStorageForSetting(pendingPermissionType, pendingTrackIndex);
	    		}
    		} else {
    			pendingPermissionType = -1;
    			pendingTrackIndex = -1;
    		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runtime write-settings checks exist only from Build.VERSION_CODES.M on; earlier versions
	 * count as allowed.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
        } else {
        	return true;
        }
	}

	/**
	 * Share is pinned to the action bar or removed, and the refresh item is kept only when
	 * needRefresh is set, picking up any spinner deferred in refreshPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (showShareAction) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (item != null) {
                	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	        }
        } else {
    		menu.removeItem(R.id.share);
        }
        
        if (needRefresh) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (refreshPending) {
	        	startRefreshAnimation();
    		}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
    	
    	return super.onCreateOptionsMenu(inflater, menu, /*forceMenuIcons*/ false);
    }
	
	@Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
	/**
	 * Saves scroll position and track state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Runs each time a managed dialog is shown: dialog 2 is filled from the stored track info, and
	 * dialog 3 starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
	        // Set text in track info view
			if (!showingTrackInfo) {
				return;
			}
			
			// Artist, album, year, shoutcast and description follow one rule: heading, divider
			// line and text are all shown when the text is non-empty and all hidden otherwise.
			if (trackInfoView != null) {

				TextView titleName = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleName != null) {
					// A missing or empty title falls back to the no-title string.
					titleName.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
									trackInfoTitle :
									getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistName = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistName != null) {
						artistName.setText(trackInfoArtist);
						artistName.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistName != null) {
						artistName.setVisibility(View.GONE);
					}
				}
		
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    	View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumName = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumName != null) {
						albumName.setText(trackInfoAlbum);
						albumName.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumName != null) {
						albumName.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    	View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearName = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearName != null) {
						yearName.setText(trackInfoYear);
						yearName.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearName != null) {
						yearName.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastName = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastName != null) {
						shoutcastName.setText(trackInfoShoutcast);
						shoutcastName.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastName != null) {
						shoutcastName.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out, restoring the offset saved across recreation.
							scrollView.post(new Runnable() {
				                @Override
				                public void run() {
				                	scrollView.scrollTo(0, trackInfoScrollY);
				                }
			                });
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			final AudioItem songItem = pendingTrack;
			if (songItem != null) {
				// Live streams get a StreamInfoTask2 lookup only when the URL differs from
				// lastLookupHtml; otherwise the info is shown at once with ShoutcastInfo.empty(),
				// which showTrackInfo treats as no stream data.
				if (songItem.type.isLiveStream()) {
					// Only look up the stream again when its URL changed
					boolean needNewD = isNewLookupUrl(songItem.uri);
					if (needNewD) {
						pendingTrack = songItem;
						Radio93007_StreamInfoListener resultListener = new Radio93007_StreamInfoListener(this, songItem);
						StreamInfoTask2 lookupTask = new StreamInfoTask2(resultListener);
				        trackInfoTask = lookupTask;
				        lookupTask.execute(new String[]{songItem.uri});
					} else {
						showTrackInfo(songItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = songItem;
					Radio93007_TrackInfoCallback resultHandler = new Radio93007_TrackInfoCallback(this, songItem);
					// Assets are opened from the app's assets, under the playlist folder when one
					// is set; for example folder "radio" and URI "a.mp3" open "radio/a.mp3".
					if (songItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
						trackInfoTask = assetTask;
				        // Get info using task, will call back when complete
				        try {
				        	String fullPath = songItem.uri;
							String audioFolder = (playlist != null) ? playlist.folder : null;
					        if ((audioFolder != null) && !"".equals(audioFolder)) {
					            fullPath = audioFolder + "/" + fullPath;
							}
					        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
				        } catch (IOException e) {
				            // A file that cannot be opened ends the lookup and posts the error
				            // runnable, which closes the progress dialog.
				            e.printStackTrace();
				        	trackInfoTask = null;
				        	pendingTrack = null;
							if (handler != null) {
								handler.post(new InfoErrorRunnable(Radio93007.this, songItem));
							}
				        }
					} else {
						// Non-asset tracks are looked up from their URI by StreamInfoTask.
						StreamInfoTask streamTask = new StreamInfoTask(resultHandler);
						trackInfoTask = streamTask;
				        streamTask.execute(new String[]{songItem.uri});
					}
				}
			} else if (handler != null) {
				// With no pending track, the progress dialog is closed and an error shown.
				handler.post(new NoTrackRunnable(Radio93007.this));
			}
		}
	}

	
	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Called when a lookup finishes; clears the task and pending track, then on the UI thread
     * closes the progress dialog, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            final ShoutcastInfo songInfo = info;
            final AudioItem songItem = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    
                    // ShoutcastInfo.empty() is compared by reference, so only that instance counts
                    // as having no stream data.
                    if (songInfo != null && songInfo != ShoutcastInfo.empty()) {
                        // Set information
                        String line = System.getProperty("line.separator");

                        // The stream's song title goes under the item title after a blank line,
                        // e.g. "Station" and "Song" give "Station", an empty line, then "Song"; an
                        // empty song title leaves the item title alone.
                        trackInfoTitle = songInfo.getSongTitle().length() > 0
                        		? songItem.title + line + line + songInfo.getSongTitle()
                        		: songItem.title;

			            StringBuilder sb = new StringBuilder();

                        // Five lines: online status, current and unique listeners, peak, maximum
                        // and bitrate, joined by the system line separator with none after the
                        // last.
                        String s = getString((songInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			            sb.append(s).append(line);
			            
                        s = getString(R.string.metadata_current_listeners, songInfo.currentListeners, songInfo.uniqueListeners);
			            sb.append(s).append(line);

			            s = getString(R.string.metadata_peak_listeners, songInfo.peakListeners);
			            sb.append(s).append(line);
			            
                        s = getString(R.string.metadata_max_listeners, songInfo.maxListeners);
			            sb.append(s).append(line);
			            
			            s = getString(R.string.metadata_bitrate, songInfo.bitrate);
			            sb.append(s);
			            
			            trackInfoShoutcast = sb.toString();
                    } else {
                    	trackInfoTitle = songItem.title;
                    	trackInfoShoutcast = "";
                    }
		            // Artist, album and year are cleared so the dialog hides them; the description
		            // comes from the playlist item and the scroll starts at the top.
		            trackInfoArtist = "";
		            trackInfoAlbum = "";
		            trackInfoYear = "";
		            trackInfoDescription = songItem.description;
		            trackInfoScrollY = 0;
		            
                    // Show in info dialog
		            showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills nothing while it
                    // is false.
                    showDialog(2);
			        isNewLookupUrl(songItem.uri);
                }
            });
        }
    }

	/**
	 * Selects the index in our list, looks the item up through the adapter and stops there if none
	 * exists; otherwise hands the list to the player and starts that index.
	 */
	private void playTrack(final int selectedIndex) {
		Playlist listToPlay = playlist;
		if (listToPlay != null) {
			listToPlay.setCurrentIndex(selectedIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem selectedItem = adapter == null ? null : (AudioItem)adapter.getItem(selectedIndex);
        if (selectedItem == null) {
        	return;
        }
        
		if (audioService != null) {
			// Play file (must set list first)
			audioService.setPlaylist(listToPlay);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			// The list had to be set on the player first because this intent carries only the
			// track index.
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio93007.this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", selectedIndex);
			startService(intent);
			
			// Clearing the field makes syncPlaybackUi fetch the title from the player again, since
			// it sets the title only while this field is null.
			trackTitleView = null;
			
        	// An unbound player is bound with the play intent, and onServiceConnected then syncs
        	// the controls.
        	if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
        	} else {
                syncPlaybackUi();
        	}
		}
	}

    @Override
    public void onItemClick(final int position) {
        // Negative positions come from the header row and are ignored.
        if (position < 0) {
            // Header view
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids of row-menu items; each item's id is the track position, so onContextItemSelected
     * gets the action from the group and the track from the id.
     */
    private final static int RINGTONE_MENU_GROUP = 1;
    private final static int NOTIFICATION_MENU_GROUP = 2;
    private final static int ALARM_MENU_GROUP = 3;
    private final static int SHARE_MENU_GROUP = 4;
    private final static int TRACK_INFO_MENU_GROUP = 6;
    private static final int PLAY_FROM_CACHE_MENU_GROUP = 11;
    private static final int DOWNLOAD_TO_CACHE_MENU_GROUP = 12;
    private static final int REMOVE_FROM_CACHE_MENU_GROUP = 13;
    private final static int PLAY_TRACK_MENU_GROUP = 14;
    private final static int PLAY_OR_CANCEL_MENU_GROUP = 15;
    private static final int CACHED_PAUSE_MENU_GROUP = 16;
    private static final int CACHED_STOP_MENU_GROUP = 17;
    private static final int RESET_PROGRESS_MENU_GROUP = 18;
    private static final int DELETE_FROM_DOWNLOAD_MENU_GROUP = 19;

    /**
     * Builds a row's menu from the feature switches; an invalid position gives no menu, and track
     * info is offered only when the item exists.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu menu, final int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
		}
		
		AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone
        if (ringtoneEnabled && hasTelephony()) {
            // Ringtone is offered only on devices with telephony.
            menu.add(RINGTONE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        // Notification sound
        if (notificationEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        // Alarm
        if (alarmEnabled) {
            menu.add(ALARM_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type; each failure shows its own toast, and success hands item,
     * folder and type to SetRingtoneService.
     */
    private void startSetRingtone(final int trackIndex, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
        }

		Playlist listToPlay = playlist;
    	AudioItem audioItem = null;
		if (listToPlay != null) {
			if (listToPlay.isValidIndex(trackIndex)) {
	    		audioItem = listToPlay.getItem(trackIndex);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

    	if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}

 		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
    	}
 		
 		if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
    	}
 		
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", listToPlay.folder);
        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
	}
    
    /**
     * True only when the player is bound, we have a list, and it matches the player's list.
     */
    private boolean isPlayingOurPlaylist() {
    	return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}
    
    private void savePlaylistState() {
    	if (layoutManager != null) {
	    	// NO_POSITION, e.g. for an empty list, is stored as 0.
	    	int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstVisible == RecyclerView.NO_POSITION) {
	    		firstVisible = 0;
	    	}
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
	        	SharedPreferences.Editor editor = prefs.edit();
	        	if (editor != null) {
	    	        // listIndex, playerState and currentTrack go to this activity's own
	    	        // preferences; refreshPlaylistView reads listIndex back.
	    	        editor.putInt("listIndex", firstVisible);
	    	        if (playlist != null) {
	    		        editor.putString("playerState", playlist.playerState.name());
	    		        editor.putInt("currentTrack", playlist.getCurrentIndex());
	    	        }
	    	        editor.commit();
	        	}
	    	}
    	}
    }

    /**
     * The list goes into the manager's static slot before the SAVE request, which names only the
     * file.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.action.SAVE", null, this, Radio93007_PlaylistManager.class);
		serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93007_playlist.json");
        Radio93007_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    // Hands the new playlist to the audio service, keeping the track it is playing selected
    private void syncPlaylistIntoService(final Playlist newList) {
    	// When the player holds a different list instance that matches the new one, the new list's
    	// index is set to the player's track: the player's index is kept if it still points at its
    	// current item, otherwise that item is searched by identity and then by URI. A player on a
    	// non-matching list is left untouched.
    	if ((audioService != null) && (newList != null)) {
    		Playlist serviceList = audioService.getPlaylist();
    		if (serviceList != null) {
    			if (serviceList != playlist) {
    				if (!serviceList.matches(newList)) {
    					return;
    				}
    				int index = serviceList.getCurrentIndex();
    				// Example: the player's list is at index 3 but its current item now sits at
    				// position 5 of the new list; areSame fails, indexOf finds 5, and 5 becomes
    				// current. An index outside the new list is not applied.
    				if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						index = newList.indexOf(currentItem);
    						if (index == -1) {
    							index = newList.indexOfUri(currentItem.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				if (newList.isValidIndex(index)) {
    					newList.setCurrentIndex(index);
    				}
    			}
    			// The player's state is copied onto the new list whenever the player has a list,
    			// then the player receives the new list.
    			newList.playerState = audioService.getPlayerState();
    		}
    		audioService.setPlaylist(newList);
    		audioService.playerType = 3;
    	}
    }


	@Override
	public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track position; items with id -1 belong to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
        	return super.onContextItemSelected(item);
        }
        
        boolean handled = true;

        int group = item.getGroupId();
        Intent intent;
        switch (group) {
        	case TRACK_INFO_MENU_GROUP: {
                Playlist listToPlay = playlist;
                AudioItem audioItem = null;
                if (listToPlay != null) {
                    audioItem = listToPlay.getItem(trackIndex);
                } else {
                	return true;
                }
                if (audioItem != null) {
                	audioItem.type.isLiveStream();
					// Storing the track before showDialog(3) lets onPrepareDialog start the lookup
					// for it.
					pendingTrack = audioItem;
					showDialog(3);
                }
                break;
            }
        	// Ringtone-type actions first send the user to the write-settings screen when that
        	// access is missing, then ask for storage permission.
        	case RINGTONE_MENU_GROUP:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWriteStorageForSetting(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
        		break;
        	case NOTIFICATION_MENU_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWriteStorageForSetting(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
        		break;
        	case ALARM_MENU_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWriteStorageForSetting(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
        		break;
        	// Shares the built text for that track, or shows an error toast when the list or item
        	// is missing.
        	case SHARE_MENU_GROUP:
				if (shareEnabled) {
					intent = null;
	
	                // Add selected track info
		            if (playlist != null) {
		                AudioItem selectedItem = playlist.getItem(trackIndex);
		                if (selectedItem != null) {
		        	        String trackInfo = buildNowPlayingText(selectedItem);
		        	        if (trackInfo.length() == 0) {
					            	trackInfo = this.getString(R.string.listening_to, AppInfo.getAppName(this, defaultThemeIndex));
		        	        }
		        	        intent = new Intent(Intent.ACTION_SEND);
		        	        intent.setType("text/plain");
		        	        intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
		                } else {
		            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                }
		            } else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
					if (intent != null) {
				        startActivity(intent);
					}
				}
        		break;
            case PLAY_TRACK_MENU_GROUP:
            case PLAY_OR_CANCEL_MENU_GROUP:
            	playTrack(trackIndex);
            	getEventName();
            	getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the player is on, and only while it holds our
            // list.
            case CACHED_PAUSE_MENU_GROUP:
            	if ((audioService != null) && (playlist != null)) {
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            			audioService.playerType = 3;
            			audioService.setAutoPlay(false);

            			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
            		}
            	}
            	break;
            case CACHED_STOP_MENU_GROUP:
            	if ((audioService != null) && (playlist != null)) {
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            			audioService.playerType = 3;
            			audioService.setAutoPlay(false);

            			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
            		}
            	}
            	break;
            // Resets saved progress: for the player's current track it also rewinds the player,
            // otherwise it clears only the cache entry's progress; the list is redrawn when
            // anything was reset.
            case RESET_PROGRESS_MENU_GROUP:
            	if ((audioService != null) && (playlist != null)) {
            		boolean reset = false;
            		boolean isPlayingList = playlist.matches(audioService.getPlaylist());
					if (isPlayingList && playlist.isCurrentIndex(trackIndex)) {
            			audioService.playerType = 3;
            			audioService.setAutoPlay(false);
						audioService.resetPosition();
		            	if (audioCacheService != null) {
			    			audioCacheService.setItemProgress(playlist.getItem(trackIndex).uri, 0);
		            	}
		            	reset = true;
					} else if (audioCacheService != null) {
		    			audioCacheService.setItemProgress(playlist.getItem(trackIndex).uri, 0);
		    			reset = true;
					}
					
					if (reset) {
		                RecyclerView.Adapter adapter = playlistView.getAdapter();
		                if (adapter != null) {
		                	adapter.notifyDataSetChanged();
		                }
					}
            	}
            	break;
            case REMOVE_FROM_CACHE_MENU_GROUP:
            	if ((playlist != null) && (audioCacheService != null)) {
		            AudioItem selectedItem = playlist.getItem(trackIndex);
		            if (selectedItem != null) {
		            	audioCacheService.deleteItem(selectedItem.uri);
		            }
            	}
            	break;
            // Download requests skip live streams and non-downloadable items, and go through a
            // DOWNLOAD intent when the cache service is unbound.
            case DOWNLOAD_TO_CACHE_MENU_GROUP:
            	if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
		            if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
		            	if (audioCacheService != null) {
			            	audioCacheService.downloadIfAbsent(selectedItem.uri);
		            	} else {
				            Intent cacheIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", selectedItem.uri);
				            cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
				            startService(cacheIntent);
		            	}
		            }
                }
            	break;
            // Removal goes straight to the bound cache service, or through a DELETE intent when it
            // is unbound.
            case DELETE_FROM_DOWNLOAD_MENU_GROUP:
            	if (playlist != null) {
            		AudioItem selectedItem = playlist.getItem(trackIndex);
            		if (selectedItem != null) {
            	    	if (audioCacheService != null) {
            	            audioCacheService.deleteItem(selectedItem.uri);
            	    	} else {
                    		Intent cacheIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
            	    	}
            		}
            	}
            	break;
            // Downloads the track with a PendingIntent that asks the player to play it afterwards;
            // that intent carries the index, player type, playlist id, manager prefix, title and a
            // pending load of the saved list.
            case PLAY_FROM_CACHE_MENU_GROUP:
            	if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
		            if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
		            	// If cache is working, have it start media player to avoid conflict
		            	int requestCode = RequestCodes.next();
		            	// The load and play PendingIntents get separate codes from
		            	// RequestCodes.next(), so neither replaces the other.
		            	Playlist list = playlist;
		            	String title = selectedItem.title;

	            		Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
	            		autoPlayIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", trackIndex);
	            		autoPlayIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);

	            		if (list != null) {
	                		autoPlayIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", list.id);
	            		}
	            		autoPlayIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX", Radio93007_PlaylistManager.getActionPrefix());
	            		if ((title != null) && !title.isEmpty()) {
	            			autoPlayIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
	            		}

	            		Intent loadIntent = Radio93007_PlaylistManager.createLoadIntent(this, "Radio93007_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        PendingIntent autoPlayPI = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
		            	// If the PendingIntent cannot be made, an error toast is shown and the
		            	// item still counts as handled.
		            	if (autoPlayPI != null) {
	    	            	if (audioCacheService != null) {
	    						audioCacheService.download(selectedItem.uri, false, true, autoPlayPI);
	    	            	} else {
		                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                        cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", selectedItem.uri);
		                        cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
		                        cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", autoPlayPI);
		                        startService(cacheIntent);
	    	            	}
		            	} else {
		            		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
		            	}
		            	
		            	getEventName();
		            	getActivityTitleForAnalytics();
		            }
            	}
            	break;
            default:
                handled = false;
                break;
        }
        
        // Unhandled groups go to the superclass.
        return handled ? true : super.onContextItemSelected(item);
	}

	/**
	 * Records the pending request and, after confirmation, opens the system write-settings screen
	 * for this package; the result comes back to onActivityResult with
	 * REQUEST_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		// Start permission approval
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
		        switch (which) {
	            case DialogInterface.BUTTON_POSITIVE:
		            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
			        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
	                break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        default:
		        	// Canceled, nothing pending
		    		pendingPermissionType = -1;
		    		pendingTrackIndex = -1;
		        	break;
		        }
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
	    		pendingPermissionType = -1;
	    		pendingTrackIndex = -1;
			}
		});
	}
    
    // Shows refresh progress now, or once the refresh menu item exists
    private void startRefreshAnimation() {
        // A ProgressBar replaces the refresh icon as its action view until stopRefreshAnimation
        // removes it.
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        	refreshPending = false;
        } else {
        	refreshPending = true;
        }
    }

	/**
	 * Also clears refreshPending, so a spinner deferred before the menu existed is not shown
	 * later.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
    	refreshPending = false;
	}

    
	/**
	 * Cancels any lookup and drops the player reference before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        // For expandable lists, a restart re-expands when the manager's last status is EXPANDED
        // and reloads the saved file with a one-day age limit when it is SAVED.
        if (playlistExpandable) {
        	AdManager.refresh();
        	
            // Check if playlist is loaded or needs to be refreshed
        	PlaylistStatus status = Radio93007_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
        	} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
        	}
        }
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * Marks the configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate; the dialog scroll offset is captured only while the info
	 * dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
        	// Remember that we were in the midst of getting track info
			outState.putSerializable("GettingTrackInfo", pendingTrack);
		}
		
        // Save last lookup URL and track info text
        outState.putString("LastBad7Html", lastLookupHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Load settings
        streamType = PodcastPreferences.getPlayerType(this);
       
        // Start and bind audio player service if not already bound
        if (!serviceBound && !bindRequested) {
            // Binds the player with a START intent; bindRequested prevents another bind before
            // onServiceConnected arrives.
            bindRequested = true;
	        Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
	        bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
			// Set up broadcast receiver to listen for player changes
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);                
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
		        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }
        
        if (setRingtoneReceiver == null) {
			// Set up broadcast receiver to listen for ringtone results
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);                
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
		        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        
        if (playlistManagerReceiver == null) {
			// Set up broadcast receiver for playlist manager
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);                
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
		        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
        }

		// Updates controls from a player that is still bound; on a first start audioService is
		// null here and onServiceConnected syncs instead.
		syncPlaybackUi();
	}
	
	/**
	 * Does nothing unless the player holds our list; then it sets the time from the position,
	 * starts progressUpdater while playing, and shows play or pause.
	 */
	private void syncPlaybackUi() {
		// Sync playback position and state only if playing this playlist
		if ((audioService != null) && isPlayingOurPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is refreshed only when the view field was cleared, as after onStop or
				// playTrack.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				
				// Scheduling only while playing keeps progressUpdater from running when the
				// position cannot change.
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
    			setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio93007_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The blinker is stopped and the time left visible, so the next start does not begin with
		// it hidden.
		if (titleBlinker != null) {
			titleBlinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// Stop receiving broadcasts from service
		if (serviceBound) {
	        // Unbinding resets both bind flags so the next onStart binds again.
	        unbindService(audioConnection);
	        serviceBound = false;
	        bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
		  localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		  audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
  		  localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
  		  setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
	    }
		
        // Can't restore these, so clear them
        trackTitleView = null;
        seekBar = null;

		stopRefreshAnimation();
	}
}
