/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService, with AudioCacheService handling per-track downloads. The playlist is built
 * from resource arrays or, when those are expandable, loaded or expanded by
 * Radio93035_PlaylistManager, which returns it through a static shared playlist and a local
 * broadcast. The playlist field is kept in step with the service's playlist through matches(), and
 * most playback updates are ignored unless the two match. Binding and the three broadcast
 * receivers are set up in onStart and released in onStop, so service-dependent paths check
 * audioService for null.
 */
package net.mivorio.dev260045.app460951;

import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import net.mivorio.dev260045.app460951.AudioService.PlayerState;
import net.mivorio.dev260045.app460951.CacheItem.CacheState;
import net.mivorio.dev260045.app460951.Playlist.AdvanceReason;
import net.mivorio.dev260045.app460951.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app460951.Playlist.PlaylistSource;
import net.mivorio.dev260045.app460951.Playlist.RepeatMode;
import net.mivorio.dev260045.app460951.Playlist.ShuffleMode;

/**
 * Handles clicks on its own play, pause, stop, prev and next buttons, and row clicks and
 * context-menu creation from PlaylistAdapter.
 */
public class Radio93035 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener {
	
	/**
	 * Toolbar swatch color, painted behind the music controls once onToolbarSwatchReady reports a
	 * real color (anything but -1).
	 */
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private CacheBinding cacheBinding;
	/**
	 * Background cache reconciliation task; onStop cancels and drops it so it cannot report
	 * results to a stopped activity.
	 */
	private CacheSyncTask cacheSyncTask;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Last text put in the track title view; saved as StatusText, and compared with the no_track
   * string to decide whether a stop should blank the title.
   */
  private String statusText;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	/**
	 * Set when the refresh spinner is requested before the options menu exists, so
	 * onCreateOptionsMenu can start it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is true whenever the playlist is
	 * expandable, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and it names the app in the
	 * fallback share text.
	 */
	int appId = -1;
	/**
	 * Pending ringtone request carried across the write-settings screen and the storage permission
	 * dialog. The type is the menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
	 * permission request code; the index is the track; -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;
  private int pendingPermissionIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private AudioService audioService;
  private AudioCacheService cacheService;

	/**
	 * serviceBinding is raised when bindService is called and serviceBound when the connection
	 * arrives; together they stop onStart from binding a second time while a bind is in flight.
	 */
	private boolean cacheBound;
	private boolean serviceBound=false;
	private boolean serviceBinding=false;
	/**
	 * baseColor tints the control icons and texts; themedColor is the theme-blended variant
	 * computed alongside it. Both start as a translucent white until applyToolbarColor runs.
	 */
	private int baseColor=0xdfffffff;
	private int themedColor=0xdfffffff;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and whether the context-menu
	 * handlers act on them.
	 */
	private boolean ringtoneMenuEnabled=false;
	private boolean notificationMenuEnabled=false;
	private boolean alarmMenuEnabled=false;
	private boolean shareMenuEnabled=true;
	/**
	 * When true, the share item is pinned to the action bar; otherwise it is removed from the
	 * menu.
	 */
	private boolean shareActionVisible=true;
	/**
	 * True when the track resource arrays need expanding by the playlist manager; restored from
	 * saved state and checked in onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing the first track once both the playlist and the service are ready;
	 * updateList or the service connection clears it after acting on it.
	 */
	private boolean autoPlayFirst;

	/**
	 * Track-info dialog state. onPrepareDialog reads these fields, and onSaveInstanceState and
	 * onCreate carry them across recreation so the dialog comes back with the same text and
	 * scroll.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a stream whose info lookup is skipped: isNotLastBad compares against it, and a match
	 * sends the dialog straight to empty stream info. Declared volatile, so writes from any thread
	 * are visible to reads on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is on screen; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Visibility phase of the blinking elapsed-time view while playback is paused.
	 */
	private boolean blinkOn = false;
  private Playlist playlist;
  /**
   * Handler created with the activity on the UI thread; dialog work from lookup callbacks is
   * posted through it.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
	private static boolean enabled=true;
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	private boolean retainingInstance;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. updateList or
	 * the service connection consumes it once.
	 */
	private int autoPlayTrack=-1;

  /**
   * Each tick flips the elapsed-time view between visible and invisible, so the clock blinks while
   * paused. Callers stop the timer and force the view visible when playback resumes or stops.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

	/**
	 * Builds the share sentence for a track. It starts with the title, then a parenthesised list
	 * of the non-empty album, artist and station (taken from the year field), then the uri for
	 * anything that is not an asset. For example, title News, artist Ann, station FM and no album
	 * give "News (Ann, FM)", then a space and the uri. A track without a title falls back to its
	 * uri alone, and a null item yields listening_to formatted with an empty string.
	 */
	private String getListeningText(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String stationName = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveStation = stationName != null && stationName.length() > 0;
				if (haveAlbum || haveArtist || haveStation) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveStation) {
							title += ", " + stationName;
						}
					} else {
						if (haveArtist) {
							title += artist;
							if (haveStation) {
								title += ", " + stationName;
							}
						} else if (haveStation) {
							title += stationName;
						}
					}
					title += ")";
				}
				if (!item.isAsset()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				listeningTo = title;
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

  /**
   * A negative index, such as a row with no adapter position, is ignored; any other index starts
   * that row playing.
   */
  @Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		analyticsEventName();
    getActivityTitleForAnalytics();
	}

	/**
	 * Builds a track's context menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the track index, which
	 * onContextItemSelected reads back. An invalid index or a missing playlist produces no menu.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
    AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    } else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only on devices with telephony, the same check setRingtone repeats
		// later.
		if (ringtoneMenuEnabled && isPhoneCapable()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the menu group id, using the item id as the track index; an id of -1 goes to
	 * the superclass. Groups 1 to 3 start the ringtone chain: on Android M and later the
	 * write-settings grant comes first, then the storage permission, then setRingtone. Groups 11
	 * to 19 act on playback and the audio cache.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int audioIndex = item.getItemId();
		if (audioIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneMenuEnabled) {
				// Writing system sounds needs the write-settings grant from Android M on; without
				// it the request is parked and resumed from onActivityResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!canWriteSettings()) {
						requestWriteSettings(1, audioIndex);
						return true;
					}
				}
				requestAudioPermission(1, audioIndex);
				return true;
			}
			return true;
		case 2:
			if (notificationMenuEnabled) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!canWriteSettings()) {
						requestWriteSettings(2, audioIndex);
						return true;
					}
				}
				requestAudioPermission(2, audioIndex);
				return true;
			}
			return true;
		case 3:
			if (alarmMenuEnabled) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!canWriteSettings()) {
						requestWriteSettings(3, audioIndex);
						return true;
					}
				}
				requestAudioPermission(3, audioIndex);
				return true;
			}
			return true;
		case 4:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(audioIndex);
					if (shareItem != null) {
						String text = getListeningText(shareItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppInfo.getAppName(this, appId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			return true;
    // Track info: the item is stored in trackInfoItem and dialog 3, the progress dialog, is shown;
    // preparing that dialog starts the lookup.
    case 6:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(audioIndex);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					trackInfoItem = trackItem;
					showDialog(3);
				}
			}
			return true;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			// Group 11 downloads a track that is downloadable and not a live stream, and plays it
			// when the download finishes.
			if (item.getGroupId() == 11) {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(audioIndex);
					if (trackItem != null) {
						if (trackItem.isDownloadable()) {
							if (!trackItem.type.isLiveStream()) {
								// The download carries two PendingIntents: one starts AudioService
								// playing this index from this playlist, the other asks the
								// playlist manager to load the saved playlist file. Each gets its
								// own request code from RequestCodes.next(), so the two do not
								// resolve to the same PendingIntent.
								int itemCode = RequestCodes.next();
								Playlist localPlaylist = playlist;
								String trackTitle = trackItem.title;
								Intent nextTrackIntent = new Intent(
										"net.mivorio.dev260045.app460951.audio.action.PLAY", null,
										this, AudioService.class);
								nextTrackIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", audioIndex);
								nextTrackIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
								if (localPlaylist != null) {
									nextTrackIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID",
											localPlaylist.id);
								}
								nextTrackIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
										Radio93035_PlaylistManager.getPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									nextTrackIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", trackTitle);
								}
								Intent intent = Radio93035_PlaylistManager.createLoadIntent(this, "Radio93035_playlist.json");
								nextTrackIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), intent, 0));
								boolean started = false;
								PendingIntent pendingIntent = PendingIntent.getService(this, itemCode, nextTrackIntent, 0);
								if (pendingIntent != null) {
									// With the cache service bound the download is queued
									// directly; otherwise the same request goes out as a DOWNLOAD
									// intent that starts the cache service.
									if (cacheService != null) {
										cacheService.download(trackItem.uri, false, true, pendingIntent);
										started = true;
									} else {
										Intent serviceIntent = new Intent(
												"net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", trackItem.uri);
										serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
										serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(serviceIntent);
										started = true;
									}
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
								// A started download breaks out to the analytics calls at the end
								// of the method; every other outcome returns without them.
								if (started) {
									break;
								}
							}
						}
					}
				}
				return true;
			} else if (item.getGroupId() == 12) {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(audioIndex);
					if (trackItem != null) {
						if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadIfAbsent(trackItem.uri);
							} else {
								Intent downloadIntent = new Intent(
										"net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				return true;
			} else if (item.getGroupId() == 13) {
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(audioIndex);
					if (trackItem != null) {
            cacheService.cancelDownload(trackItem.uri);
					}
				}
				return true;
			} else if (item.getGroupId() == 15 ||
					item.getGroupId() == 14) {
				playTrack(audioIndex);
				break;
			} else if (item.getGroupId() == 16) {
				if (audioService != null && playlist != null) {
					Playlist musicPlaylist = audioService.getPlaylist();
					boolean playlistMatchOk = playlist.matches(musicPlaylist);
					boolean enableLoop = playlistMatchOk && playlist.isCurrentIndex(audioIndex);
					if (enableLoop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			} else if (item.getGroupId() == 17) {
				if (audioService != null && playlist != null) {
					Playlist musicPlaylist = audioService.getPlaylist();
					boolean playlistMatchOk = playlist.matches(musicPlaylist);
					boolean enableLoop = playlistMatchOk && playlist.isCurrentIndex(audioIndex);
					if (enableLoop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			} else if (item.getGroupId() == 18) {
				if (audioService != null && playlist != null) {
					Playlist musicPlaylist = audioService.getPlaylist();
					boolean playlistMatchOk = playlist.matches(musicPlaylist);
					boolean enableLoop = playlistMatchOk && playlist.isCurrentIndex(audioIndex);
					if (enableLoop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItem(audioIndex).uri, 0);
						}
						enableLoop = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItem(audioIndex).uri, 0);
							enableLoop = true;
						}
					}
					if (enableLoop) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			} else if (item.getGroupId() == 19) {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(audioIndex);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(trackItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"net.mivorio.dev260045.app460951.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Only group 14 and 15 playback and a started group 11 download arrive here.
		analyticsEventName();
    getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Second step of the ringtone chain. It records the request and asks for
	 * WRITE_EXTERNAL_STORAGE with the menu type as request code, after a rationale dialog when the
	 * system asks for one; declining or cancelling clears the pending request. If the permission
	 * is already held it calls setRingtone at once, mapping menu type 3 (alarm) to sound type 4,
	 * and then clears the pending request.
	 */
	private void requestAudioPermission(int ringtoneType, int index) {
		pendingPermissionType = ringtoneType;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending type, so
										// onRequestPermissionsResult can tell which sound was
										// asked for.
										ActivityCompat.requestPermissions(
												Radio93035.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
								}
							}},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					setRingtone(pendingPermissionIndex, 1);
					break;
				case 2:
					setRingtone(pendingPermissionIndex, 2);
					break;
				case 3:
					setRingtone(pendingPermissionIndex, 4);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtone menu types; a grant runs setRingtone with the stored
	 * index, and type 3 becomes sound type 4. The pending request is cleared afterwards whatever
	 * the result, and other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
  protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93035_activity_title);
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettings. If the grant now holds
	 * and a request is pending, the chain moves on to the storage permission; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 &&
						pendingPermissionIndex != -1) {
					requestAudioPermission(pendingPermissionType,
							pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
	 * when the playlist can be refreshed. A spinner requested earlier is started here, because
	 * only now does refreshItem exist.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
					shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
						R.drawable.ic_share_black_24dp);
        }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
    	refreshItem = menu.findItem(R.id.refresh);
    	if (startProgressWhenReady) {
    	  startRefreshAnimation();
    	}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Swaps the refresh item's icon for a progress bar. Before the menu exists it only records the
	 * request in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
  		MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
  		startProgressWhenReady = false;
		} else {
    	startProgressWhenReady = true;
		}
  }

  /**
   * Restores the refresh icon and drops any deferred spinner request, so a later menu creation
   * does not start one.
   */
  private void stopRefreshAnimation() {
  	if (refreshItem != null) {
    	MenuItemCompat.setActionView(refreshItem, null);
  	}
    startProgressWhenReady = false;
  }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

  /**
   * A color of -1 means no swatch and leaves the controls' background untouched; the text color is
   * applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
  	if (color != -1) {
  		toolbarColor = color;
  		LinearLayout controls = (LinearLayout)
  			findViewById(R.id.music_controls);
  		if (controls != null) {
  			controls.setBackgroundColor(toolbarColor);
  		}
  	}
		applyToolbarColor(textColor);
  }

	/**
	 * Tints the play, pause and stop icons and the title and time texts. With -1 the color comes
	 * from the toolbar_theme attribute; if that attribute does not resolve, baseColor keeps its
	 * previous value. SRC_IN draws each icon's shape entirely in the tint color.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int attrs[] = new int[] {R.attr.toolbar_theme};
    	int index = 0;
    	int textThemeResId = ThemeUtils.resolveAttr(this, attrs[index]);
    	if (textThemeResId != 0) {
				int textColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemeStyle(this, textThemeResId));
				baseColor = textColor;
			}
		} else {
			baseColor = color;
		}
		// themedColor starts as baseColor and is replaced by the theme's tint blend when the theme
		// resolves.
		themedColor = baseColor;
  	int attrs[] = new int[] {R.attr.toolbar_theme};
   	int index = 0;
   	int textThemeResId = ThemeUtils.resolveAttr(this, attrs[index]);
   	if (textThemeResId != 0) {
			int blendedColor = ThemeUtils.getTintColor(
					ThemeUtils.getThemeStyle(this, textThemeResId), baseColor);
			themedColor = blendedColor;
		}
		ImageView view = (ImageView)
				findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(baseColor,
				PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)
				findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(baseColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)
				findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(baseColor);
		}
		textView = (TextView)
				findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(baseColor);
		}
		view = (ImageView)
				findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(baseColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Handles the options menu. Items left unhandled, including both shuffle items, are also
	 * passed to the superclass, and false is returned only when the superclass declines too.
	 * Repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_on:
      setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
    		handled = true;
      	setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
      	setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
      	setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			handled = true;
			analyticsEventName();
      getActivityTitleForAnalytics();
			break;
    // Share prefers the service's now-playing text, skipping the no_track placeholder, plus the
    // uri of a non-asset playing item. Without a current service track it describes the playlist's
    // current item, and an empty result falls back to naming the app.
    case R.id.share:
      handled = true;
      String text = "";
      String title;
      if (audioService != null && audioService.hasCurrentTrack()) {
        title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem playingItem = audioService.getCurrentItem();
        if (playingItem != null) {
          if (!playingItem.isAsset()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += playingItem.uri;
          }
        }
      } else {
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						text = getListeningText(playlist.getCurrentItem());
					}
				}
			}
      if (text.length() == 0) {
        text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
      }
      Intent inviteIntent = new Intent(Intent.ACTION_SEND);
      inviteIntent.setType("text/plain");
      inviteIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(inviteIntent);
      break;
		}
  	if (!handled) {
  		if (!super.onOptionsItemSelected(item)) {
  			return false;
  		}
  	}
		return true;
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri counts as bad, so its
	 * stream info is never fetched.
	 */
	private boolean isNotLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Builds the controls and the list, restores dialog and menu state, then obtains the playlist.
	 * If the manager is not already loading, an expandable playlist is loaded from the saved JSON
	 * file, and a fixed one is built at once from resource arrays and shown. If the manager is
	 * mid-load, the playlist arrives later through PlaylistManagerReceiver, and only the refresh
	 * flags and spinner are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93035_activity_title);

		// Initialize the views
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
      // the stub's.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

		// Each button is looked up only if not already held; updatePlayPauseButtons uses the same
		// lazy lookup.
		if (playButton == null) {
    	playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
    	playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
    	pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
    	pauseButton.setOnClickListener(this);
    }
		if (stopButton == null) {
    	stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
    	stopButton.setOnClickListener(this);
    }

    // The layout must contain the recycler: it is used without a null check here and in later
    // adapter refreshes.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appId == -1) {
    	appId = AppInfo.getAppId(this);
    }
		boolean showingDialogOnLoad = false;
		// Either a visible info dialog or an unfinished info lookup marks a dialog as showing on
		// load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingDialogOnLoad = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingDialogOnLoad = true;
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
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read once per creation; updateList or the service connection plays
			// it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Radio93035_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio93035_track_types, 
				R.array.Radio93035_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; when a dialog is being restored, the age limit passed
				// to the loader is 0 instead.
				long startTimeout = showingDialogOnLoad ? 0 : 86400000;
				startPlaylistLoad(startTimeout);
			} else {
				// Non-expandable arrays become the playlist at once, with repeat off, the current
				// shuffle mode, and the class name as playlist id.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path =
					"Radio93035/" +
					"radio_playlist_460951_260045_93035";
				PlaylistExpander trackExpander = expander.fromResources(this,
					R.array.Radio93035_track_files, 
					R.array.Radio93035_track_titles,
					R.array.Radio93035_track_descriptions,
					R.array.Radio93035_track_types);
				trackExpander.source =
					PlaylistSource.AUTOMATIC;
				ShuffleMode shuffleMode = getShuffleMode();
				trackExpander.shuffleMode = shuffleMode;
				trackExpander.repeatMode = RepeatMode.OFF;
				trackExpander.id =
					getClass().getName();
				playlist = trackExpander.build();
				updateList();
			}
		} else {
			// On a fresh start while the manager is loading, the flags are recomputed; after
			// recreation the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio93035_track_types,
						R.array.Radio93035_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean isExpanding = Radio93035_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout = (LinearLayout)
        findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Applies the theme's text color now; onToolbarSwatchReady can replace it later.
		applyToolbarColor(-1);
	}

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED both adopt the shared playlist
   * with repeat forced off and the current shuffle mode, sync it with the service and redraw;
   * LOADED also saves it and restarts the pause blink, while EXPANDED stops the spinner.
   * NOT_LOADED falls back to expanding from resources. An ERROR carrying status ERROR_EXPANDING
   * stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean autoPlayItem = false;
			if ("net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked against the old playlist before it is replaced: the service gets the new
        // playlist only if it had none or was already playing this one. autoPlayItem can be true
        // only with a non-null service.
        if (audioService != null) {
          Playlist prev =
            audioService.getPlaylist();
          if (prev == null || prev.matches(playlist)) {
            autoPlayItem = true;
          }
        }
				// getShuffleMode still reads the old playlist here, so the user's shuffle mode
				// carries over to the new one.
				ShuffleMode shuffleMode = getShuffleMode();
				RepeatMode repeatMode = RepeatMode.OFF;
				Playlist updatedPlaylist = Radio93035_PlaylistManager.getSharedPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
          updateList();
          savePlaylist();
          if (autoPlayItem) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
					if (audioService != null) {
          	if (isPlaylistActive()) {
            	PlayerState mediaPlayerState = audioService.getPlayerState();
            	if (mediaPlayerState == PlayerState.Paused) {
              	if (blinkTimer != null) {
                	blinkTimer.start();
              	}
            	}
						}
        	}
				}
			} else if ("net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
          Playlist prev =
            audioService.getPlaylist();
          if (prev == null || prev.matches(playlist)) {
            autoPlayItem = true;
          }
        }
				ShuffleMode shuffleMode = getShuffleMode();
				RepeatMode repeatMode = RepeatMode.OFF;
				Playlist updatedPlaylist = Radio93035_PlaylistManager.getSharedPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					updateList();
					if (autoPlayItem) {
          	audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        	}
				}
				stopRefreshAnimation();
			} else if ("net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.broadcast.ERROR".
					equals(action)) {
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
	 * Hands newPlaylist to the service while keeping the service's current track. When the service
	 * holds a different but matching playlist, the current index is copied from it if it still
	 * points at the service's current item; otherwise the item is looked up in newPlaylist, first
	 * with indexOf and then by uri. For example, if the service's current item sits at index 5 of
	 * the new list, index 5 becomes current. A non-matching service playlist is left untouched.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist musicPlaylist = audioService.getPlaylist();
			if (musicPlaylist != null) {
				// Compared with the playlist field, which callers set to newPlaylist beforehand;
				// when the service already holds that object, the index transfer is skipped and
				// only the player state is copied.
				if (musicPlaylist != playlist) {
					if (!musicPlaylist.matches(newPlaylist)) {
						return;
					}
					int index = musicPlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(musicPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem musicTrack = audioService.getCurrentItem();
						if (musicTrack != null) {
							index = newPlaylist.indexOf(musicTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(musicTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while this activity's playlist is the
	 * one the service plays, so playback of another playlist leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
      if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra(
            "net.mivorio.dev260045.app460951.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
        // valueOf throws on a missing or unknown state name.
        PlayerState state = PlayerState.valueOf(stateName);
        switch (state) {
          // Preparing shows the new title, the pause button, and a zeroed seek bar and clock, and
          // stops any pause blink.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null &&
                currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Paused shows the play button and starts the clock blink.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          // Playing refreshes the title, clock and progress polling, shows pause, and stops the
          // blink with the clock left visible.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null &&
                currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Stopped resets the clock and seek bar; a real title is blanked, while the no_track
          // placeholder stays.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null &&
                currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Rows reflect playback state, so the list is redrawn after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
      	if (adapter != null) {
      		adapter.notifyDataSetChanged();
      	}
      } else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
          action)) {
        String text = intent.getStringExtra(
            "net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder. A real text arriving while stopped is
        // blanked if a real title is already shown, which matches the Stopped handling.
        if (text == null || text.length() == 0) {
        	text = getString(R.string.no_track);
        } else {
        	if (audioService != null) {
          	if (audioService.getPlayerState() ==
          			PlayerState.Stopped) {
            	if (statusText != null &&
                	!statusText.equals(getString(R.string.no_track))) {
            		text = "";
            	}
          	}
        	}
        }
        setTrackTitle(text);
      } else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a null message leaves the title as it is.
        String errorMessage = intent.getStringExtra(
            "net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Maps a sound type (1 ringtone, 2 notification, 4 alarm) to its label. Menu type 3 must
	 * already have been converted to 4, since any other value throws.
	 */
	private String getTypeLabel(int type) {
		int labelResId = 0;
		switch (type) {
		case 1:
			labelResId = R.string.ringtone;
			break;
		case 2:
			labelResId = R.string.notification_sound;
			break;
		case 4:
			labelResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelResId);
	}

	/**
	 * Final step of the ringtone chain. It checks that external storage is mounted and the index
	 * is valid, refuses live streams, and refuses ringtones on devices without telephony, then
	 * sends the item, the playlist folder and the type to SetRingtoneService. Each refusal shows a
	 * toast naming the sound type.
	 */
	private void setRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String folder = null;
			if (playlist != null) {
				folder = playlist.folder;
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String typeLabel = getTypeLabel(type);
					Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, typeLabel),
							Toast.LENGTH_LONG).show();
				} else {
					if (!isPhoneCapable() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent (this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", folder);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeLabel = getTypeLabel(type);
			Toast.makeText(this, getString(
						R.string.unable_to_set_no_external_storage, typeLabel),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

  /**
   * Control bar clicks. Play, pause and stop need a bound service; play first hands over this
   * playlist and starts at its current index, or 0 with no playlist. Prev and next go to the
   * service only while this playlist is active; otherwise they move the local selection and redraw
   * the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    Intent intent;
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
    	if (isPlaylistActive()) {
      	intent = new Intent(audioService.getPreviousAction(),
          	null, this, audioService.getClass());
      	startService(intent);
    	} else {
				if (playlist != null) {
					playlist.previous();
	      	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	      	if (adapter != null) {
	      		adapter.notifyDataSetChanged();
	      	}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
    } else if (id == R.id.next) {
      if (isPlaylistActive()) {
        intent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
	      	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	      	if (adapter != null) {
	      		adapter.notifyDataSetChanged();
	      	}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
    } else if (id == R.id.indicator_shuffle) {
      ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == ShuffleMode.SEQUENTIAL) {
        String message = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(ShuffleMode.SHUFFLE, message);
      } else {
        String message = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(ShuffleMode.SEQUENTIAL, message);
      }
    } else if (id == R.id.indicator_repeat) {
      RepeatMode mode =
        playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
      switch (mode) {
        case OFF:
          String message = getString(R.string.repeating_current_song);
          setRepeatMode(RepeatMode.ONE_TRACK, message);
          break;
        case ONE_TRACK:
          message = getString(R.string.repeating_all_songs);
          setRepeatMode(RepeatMode.ALL_TRACKS, message);
          break;
        case ALL_TRACKS:
          message = getString(R.string.repeat_is_off);
          setRepeatMode(RepeatMode.OFF, message);
          break;
      }
    }
  }

  /**
   * Looks the time view up lazily; while the view is absent the text is dropped.
   */
  private void setCurrentTime(String text) {
  	if (currentTimeView == null) {
  		currentTimeView = (TextView) findViewById(R.id.time_current);
  	}
  	if (currentTimeView != null) {
    	currentTimeView.setText(text);
  	}
  }

	/**
	 * Makes index current and, if the adapter has an item there and the service is set, hands this
	 * playlist to the service and starts it at that index. trackTitleView is cleared so that
	 * refreshPlaybackUi reads the now-playing title again. If the connection has been lost, the
	 * play intent is reused to bind again.
	 */
	private void playTrack(int index) {
    if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
  	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
  	AudioItem item = adapter != null ? (AudioItem)
  			adapter.getItem(index) : null;
    if (item != null) {
    	if (audioService != null) {
    		audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
					serviceBinding = true;
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
        	refreshPlaybackUi();
      	}
			}
		}
	}

	/**
	 * Stores the text for saving and later comparison, and shows it when the view exists.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
  		trackTitleView = (TextView) findViewById(R.id.track_title);
  	}
  	if (trackTitleView != null) {
    	trackTitleView.setText(statusText);
  	}
	}

	private ServiceConnection audioConnection =
  		new ServiceConnection() {
    // Takes the service from the binder's reference and refreshes the controls. A non-empty
    // service playlist that matches this one replaces the local copy, so both sides share one
    // object; otherwise this playlist is pushed to the service. A pending AutoPlayTrack or
    // first-track request then plays.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null) {
        if (isPlaylistActive()) {
					PlayerState mediaPlayerState = audioService.getPlayerState();
					if (mediaPlayerState == PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
      }
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist =
              audioService.getPlaylist();
          if (servicePlaylist != null &&
							servicePlaylist.size() != 0) {
            if (playlist.matches(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
							}
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          }
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
        }
      }
    }

    // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
	};

	private ServiceConnection cacheConnection =
      new ServiceConnection() {
    // Sets the cache service's current file and asks it to load this screen's cache file.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile(
          "audio_cache.dat");
      cacheService.requestLoad(
          "Radio93035_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheBinding = null;
    }
	};

	
  /**
   * Cancels a running info lookup so it cannot report to a destroyed activity, and drops the
   * service reference.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
      trackInfoItem = null;
      audioService = null;
    super.onDestroy();
  }

	/**
	 * Saves dialog, status and menu flags under the keys onCreate reads. The scroll offset is
	 * saved only while the info dialog is showing with its view.
	 */
	@Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
  	super.onSaveInstanceState(savedInstanceState);
    if (trackInfoItem != null) {
      savedInstanceState.putSerializable("GettingTrackInfo",
      		trackInfoItem);
    }
		savedInstanceState.putString("LastBad7Html",
				lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo",
    		showingTrackInfo);
    if (showingTrackInfo &&
    		trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(
              R.id.scrollview);
			if (scrollView != null) {
	      trackInfoScrollY =
	      	scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
    }
    savedInstanceState.putString("TrackInfoTitle",
    		trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum",
    		trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist",
    		trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear",
    		trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast",
    		trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription",
    		trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
			needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
			playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
  	super.onRestoreInstanceState(savedInstanceState);
  }

	/**
	 * Reads the player type preference, binds to AudioService with a START intent unless a bind is
	 * done or pending, and registers the three local receivers. Each receiver is created only when
	 * null, and onStop unregisters and nulls it, so each start is paired with one stop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
  		Intent intent = new Intent(
					"net.mivorio.dev260045.app460951.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(
            audioServiceReceiver, filter);
      }
		}
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
      filter.addAction(
          "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(
            ringtoneReceiver, filter);
      }
    }
		if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
      	"net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
	
    // Updates the controls at once, in case the service is already connected.
    refreshPlaybackUi();
	}

	/**
	 * When this playlist is active, updates the title (only if the view is not held yet), the
	 * clock and the buttons from the service. A position of -1 shows 0:00. While playing, it
	 * schedules progressUpdater one second later to keep the clock moving.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null) {
    	if (isPlaylistActive()) {
      	if (audioService.hasCurrentTrack()) {
        	if (trackTitleView == null) {
          	setTrackTitle(audioService.getNowPlayingText());
        	}
        	int position =
          		audioService.getPosition();
        	if (position != -1) {
          	setCurrentTime(TimeFormatter.format(position));
        	} else {
          	setCurrentTime("0:00");
        	}
        	if (audioService.isPlaying()) {
          	if (currentTimeView != null) {
            	currentTimeView.postDelayed(progressUpdater, 1000);
          	}
        	}
      	} else {
        	setCurrentTime("0:00");
      	}
      	updatePlayPauseButtons(audioService.isPlaying());
    	}
    }
	}

  /**
   * Polls the service position once a second and posts itself again while playing; the chain ends
   * once playback stops. The seek bar is the posting view when present, otherwise the time view.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position =
              audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
        	int position =
              	audioService.getPosition();
          	if (position != -1) {
            	setCurrentTime(TimeFormatter.format(position));
          	} else {
            	setCurrentTime("0:00");
          	}
          	if (audioService.isPlaying()) {
            	currentTimeView.postDelayed(progressUpdater, 1000);
          	}
        }
      }
    }
  };

  /**
   * Exactly one of play and pause is visible: pause only when playing and this playlist is the
   * active one.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playToPause = isPlaying &&
        isPlaylistActive();
    if (playButton == null) {
    	playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playToPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
    	pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playToPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

	/**
	 * True when the service is set and its playlist matches this one.
	 */
	private boolean isPlaylistActive() {
	  return audioService != null &&
        playlist != null &&
				playlist.matches(
        audioService.getPlaylist());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list scroll position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}
	
	/**
	 * Marks that the instance is being retained for a configuration change; onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age in
	 * milliseconds; the result comes back through PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
			"net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.action.LOAD",
			null, this, Radio93035_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
				"Radio93035_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to expand the resource arrays into the playlist file. A base
	 * playlist with this screen's path, modes and id goes into the shared slot first, the array
	 * resource ids travel in the intent, and the spinner runs until EXPANDED or an expanding error
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio93035_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio93035/radio_playlist_460951_260045_93035";
		expander.source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = getShuffleMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio93035_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio93035_track_files);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio93035_track_titles);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio93035_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio93035_track_types);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
				"Radio93035_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * saved listIndex. A pending autoplay runs only if the service is stopped, or paused on a
   * different playlist, so a track paused in this playlist is not restarted. Both autoplay
   * requests are cleared once the service is available, whether or not they played.
   */
  private void updateList() {
		if (recyclerView == null) {
			return;
		}
  	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
  		adapter = new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_radio93035);
  		recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex",
        	0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistMatch =
          playlist.matches(
          audioService.getPlaylist());
				if (audioService.isStopped() ||
            (audioService.isPaused() &&
						!isPlaylistMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isPlaylistMatch =
          playlist.matches(
          audioService.getPlaylist());
				if (audioService.isStopped() ||
            (audioService.isPaused() &&
						!isPlaylistMatch)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

  private SharedPreferences getAppPreferences() {
    return
      	getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity",
      	0);
  }
  
  /**
   * Precedence is the local playlist, then the service, then SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode;
		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			shuffleMode = audioService.getShuffleMode();
		} else {
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
  }

  /**
   * Applies the mode to both the local and the service playlist, persists it as PLAYLIST_MODE with
   * a synchronous commit, and toasts the message if there is one.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    if (playlist != null) {
    	playlist.shuffleMode = mode;
    }
    if (audioService != null) {
    	Playlist musicPlaylist = audioService.getPlaylist();
    	if (musicPlaylist != null) {
    		musicPlaylist.shuffleMode = mode;
    	}
    }
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE",
            mode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showMessage(message);
    }
  }

  /**
   * Reuses one Toast, so quick repeated taps replace its text instead of queueing several toasts.
   */
  private void showMessage(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Repeat mode goes through the service's setter but is written directly on the local playlist,
   * then saved as REPEAT_MODE.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", mode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showMessage(message);
    }
  }

  /**
   * Settings.System.canWrite exists only from Android M on; earlier versions always report true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * First step of the ringtone chain on M and later: it explains the need, then opens the system
   * write-settings screen for this package with request code 50. Declining or cancelling clears
   * the pending request.
   */
  private void requestWriteSettings(final int type, final int index) {
    pendingPermissionType = type;
    pendingPermissionIndex = index;
    showPermissionRationale(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
          }
        });
  }

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to cancelListener.
	 */
	private void showPermissionRationale(String message,
  		DialogInterface.OnClickListener listener,
  		DialogInterface.OnCancelListener cancelListener) {
  	AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

  /**
   * Saves an expandable playlist unless a save is already running, cancels cache sync, stops the
   * blink with the clock left visible, unbinds, unregisters the receivers, and forgets held views
   * so they are looked up again next time.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable &&
				!Radio93035_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (blinkTimer != null) {
      blinkTimer.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
			serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
		}
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

  	stopRefreshAnimation();
  }

	/**
	 * Fills the info dialog fields and shows dialog 2, posted to the UI handler so lookup
	 * callbacks can call it from any thread. Stream stats are added only when shoutcastInfo is not
	 * the empty instance, compared by reference. A song title follows after a blank line: station
	 * Jazz and song Tune give Jazz, an empty line, then Tune. Artist, album and year are cleared
	 * and the scroll is reset.
	 */
	void showTrackInfo(final AudioItem item,
			final ShoutcastInfo shoutcastInfo) {
		trackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing dialog 3 closes the progress dialog so the info dialog takes its
					// place.
					removeDialog(3);
					String shoutcast = "";
					final String n = "line.separator";
          final String lineSep =
              System.getProperty(n);
					if (shoutcastInfo == null ||
							shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep +
									shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast =
								getString(shoutcastInfo.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners,
										shoutcastInfo.currentListeners,
										shoutcastInfo.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners,
										shoutcastInfo.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners,
										shoutcastInfo.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate,
										shoutcastInfo.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad(item.uri);
				}});
		}
	}

	/**
	 * Dialog 2 fills each section, hides its heading, divider and text when the value is empty,
	 * and restores the scroll after layout. Preparing dialog 3 starts the lookup: live streams use
	 * StreamInfoTask2 unless their uri is lastBadHtml, assets are read through an
	 * AssetFileDescriptor, and anything else goes to StreamInfoTask. With no pending item the
	 * progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo &&
					trackInfoView != null) {
				TextView textView = (TextView)
						trackInfoView.findViewById(
						R.id.title_text);
				if (textView != null) {
					textView.setText(
							trackInfoTitle != null &&
							trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)
						trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)
						trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)
						trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)
						trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)
						trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNotLastBad(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoResultListener(this, item));
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					// A uri matching lastBadHtml skips the network lookup and shows the dialog
					// with empty stream info.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = item;
				final AudioItem finalItem = item;
				TrackInfoCallback callback = new TrackInfoResultHandler(this, item);
				if (item.isAsset()) {
          AssetInfoTask task =
		          new AssetInfoTask(callback);
					trackInfoTask = task;
					String from = item.uri;
					// Asset paths are relative to the playlist folder: folder Radio93035 and uri
					// a.mp3 open Radio93035/a.mp3.
					if (playlist != null && playlist.folder != null &&
							! "".equals(playlist.folder)) {
						from = playlist.folder + "/" + from;
					}
					try {
						task.execute(new AssetFileDescriptor[]{
								getAssets().openFd(from)
						});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new ResetTrackInfoRunnable(this, finalItem));
						}
					}
					return;
				}
				StreamInfoTask task = new StreamInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[] {
						item.uri
				});
				return;
			}
			// With nothing to look up, for example after a restore with no lookup pending, the
			// progress dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}});
			}
		}
	}

  /**
   * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and the scroll
   * save; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
   * cancel aborts the lookup and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
					null);
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}};
			builder.setPositiveButton(android.R.string.ok, listener);
			DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}};
			builder.setOnCancelListener(cancelListener);
			return builder.create();
		case 3:
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setMessage(
					getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			DialogInterface.OnCancelListener progressCancelListener =
					new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}};
			pdialog.setOnCancelListener(progressCancelListener);
			return pdialog;
		}
    return super.onCreateDialog(id);
  }

  @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)
				findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * On return to an expandable playlist, refreshes the ad and acts on the manager's last status:
	 * EXPANDED expands again, and SAVED reloads with a 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
				Radio93035_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000);
			}
		}
	}

	/**
	 * Puts the playlist in the manager's shared slot, then asks the manager to write it to the
	 * JSON file; the slot is filled before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.action.SAVE",
			null, this, Radio93035_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
				"Radio93035_playlist.json");
		Radio93035_PlaylistManager.setSharedPlaylist(
				playlist);
		startService(intent);
	}

  /**
   * Stores the first fully visible row (0 when none is) as listIndex, plus the player state name
   * and the current track, with a synchronous commit.
   */
  private void savePosition() {
  	if (layoutManager != null) {
  		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
  		if (index == RecyclerView.NO_POSITION) {
  			index = 0;
  		}
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
      	SharedPreferences.Editor edit = prefs.edit();
      	if (edit != null) {
        	edit.putInt("listIndex", index);
        	if (playlist != null) {
          	edit.putString("playerState", playlist.playerState.name());
          	edit.putInt("currentTrack", playlist.getCurrentIndex());
        	}
        	edit.commit();
      	}
    	}
  	}
  }

  @Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
  protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * True only when the cache service is bound and a file exists at its item path.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getItemPath(fileName)).exists();
	}
  
  /**
   * Reconciles cache entries with the files on disk and with the service's playback, in the
   * background. doInBackground dereferences the activity field, so it must be set before execute.
   * onPostExecute redraws the list if any entry changed and the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
  	Radio93035 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
    	boolean refresh = false;
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.cacheService != null) {
				// Flagged entries lose the flag when caching is off or the file is gone.
				// DOWNLOADED entries are flagged if the file is valid and reset to NONE otherwise.
				// With auto-download, QUEUED finite tracks are downloaded, and PLAYING or
				// STREAMING entries that are not the service's current track become STOPPED.
				boolean keepCache = CachePolicy.isCachingEnabled();
				boolean autoCache = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
          Playlist musicPlaylist =
              activity.audioService.getPlaylist();
          boolean isPlaylistMatch =
          		activity.playlist.matches(musicPlaylist);
          AudioItem musicTrack;
          // When another playlist is playing, rows are compared with AudioItem.empty() instead of
          // the service's current item.
          if (isPlaylistMatch) {
          	musicTrack = activity.audioService.getCurrentItem();
          } else {
          	musicTrack = AudioItem.empty();
          }
					int count = activity.playlist.size();
					for (int index = 0; index < count &&
							!isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
          		boolean itemIsMusicTrack =
          			item.matches(musicTrack);
          		if (activity.cacheService.hasItem(uri)) {
		            final CacheItem cacheItem =
		                activity.cacheService.getItem(uri);
	    	        if (cacheItem.pinned) {
	    	          boolean cacheValid = keepCache &&
	    	          		activity.cacheFileExists(uri);
	    	          if (!cacheValid) {
	    	            activity.cacheService.setItemFlag(uri,
	    	                false);
	    	            refresh = true;
	    	          }
	    	        } else if (cacheItem.state == CacheState.DOWNLOADED) {
		    	        boolean cacheValid = keepCache &&
		    	          	activity.cacheFileExists(uri);
		              if (cacheValid) {
	    	            activity.cacheService.setItemFlag(uri,
	    	                true);
	    	          } else {
	    	            activity.cacheService.setItemStatus(uri,
	    	                CacheState.NONE);
	    	          }
	    	          refresh = true;
								}
								CacheState state = cacheItem.state;
	    	        if (autoCache && state ==
											CacheState.QUEUED) {
                	if (item.isDownloadable() &&
                			!item.type.isLiveStream()) {
  									activity.cacheService.downloadIfAbsent(item.uri);
  								}
	    	        } else if ((
				              state == CacheState.PLAYING ||
				              state == CacheState.STREAMING) &&
	    	        		(!isPlaylistMatch || !itemIsMusicTrack)) {
	    	        	CacheState newState =
				                CacheState.STOPPED;
	    	          activity.cacheService.setItemStatus(uri,
	    	              newState);
		            	refresh = true;
								}
	    	      }
          		// The service's current track is marked STREAMING, PLAYING or PAUSED from the live
          		// service state.
          		if (isPlaylistMatch &&
          				itemIsMusicTrack) {
	              if (activity.audioService.isPlaying()) {
	              	if (activity.audioService.isStreaming()) {
	                  activity.cacheService.setItemStatus(uri,
	                  	CacheState.STREAMING);
	                	refresh = true;
		              } else {
	                	activity.cacheService.setItemStatus(uri,
	                  	CacheState.PLAYING);
		            		refresh = true;
	                }
	            	} else if (activity.audioService.isPaused()) {
	              	activity.cacheService.setItemStatus(uri,
	                  CacheState.PAUSED);
	                  refresh = true;
		          	}
	          	}
	          }
	      	}
				} else {
					// Without a bound audio service, only the flag and downloaded-file checks run.
					int count = activity.playlist.size();
					for (int index = 0; index < count &&
							!isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
            	if (activity.cacheService.hasItem(uri)) {
                	final CacheItem cacheItem =
                    		activity.cacheService.getItem(uri);
  	 							if (cacheItem.pinned) {
    		        		boolean cacheValid = keepCache &&
    		            		activity.cacheFileExists(uri);
                  if (!cacheValid) {
		              			activity.cacheService.setItemFlag(uri,
		                  		false);
            					refresh = true;
	            			}
		              } else if (cacheItem.state ==
		              		CacheState.DOWNLOADED) {
    		        		boolean cacheValid = keepCache &&
    		            		activity.cacheFileExists(uri);
                  if (cacheValid) {
		              		activity.cacheService.setItemFlag(uri,
		                		true);
							    	 } else {
	    	              activity.cacheService.setItemStatus(uri,
	    	                  CacheState.NONE);
	    	            }
           			refresh = true;
		            }
	            }
						}
					}
				}
      } else if (activity.playlist != null) {
      	AudioCacheService service = activity.cacheService;
      }
      // The result tells onPostExecute whether the list needs redrawing.
      return new Boolean(refresh);
    }

		@Override
    protected final void onCancelled() {
    }

		@Override
		protected final void onPostExecute(Object param) {
    	if (!isCancelled()) {
      	Boolean refresh = (Boolean) param;
      	if (refresh) {
        	if (activity.recyclerView != null) {
          	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          	if (adapter != null) {
            	adapter.notifyDataSetChanged();
          	}
        	}
      	}
    	}
    }
  }
  
  /**
   * Returns radio_event: the lowercased activity type followed by _event.
   */
  private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
}
