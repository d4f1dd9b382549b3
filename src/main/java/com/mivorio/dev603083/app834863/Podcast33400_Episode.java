/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * download, cancel or delete it. onStart binds to AudioService for playback and starts and binds
 * AudioCacheService for cached files and saved positions. It also registers three local broadcast
 * receivers, and onStop undoes all of this, so every path that uses a service must tolerate a null
 * reference. The shown episode is playlist item trackIndex: loadTrack fills the detail views, then
 * status text, seek bar and menu items are refreshed from whichever services are bound. Broadcasts
 * from the player, the downloader and the cache then keep that UI current, and each is ignored
 * unless it concerns the shown episode's URI or track.
 */
package com.mivorio.dev603083.app834863;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast33400_Episode extends MivorioActivity {

	/**
	 * Gates the download, cancel and delete menu items and the two download context items. Nothing
	 * in this class assigns it, so it stays true for every instance.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Built once in the static initializer below and shared by all instances; isParentReachable
	 * asks it whether the "material" parent can be navigated to.
	 */
	private static ParentChecker parentChecker;

    static {
        parentChecker = new ParentChecker();
    }

	/**
	 * Ids for the items added in onCreateContextMenu and matched in onContextItemSelected; they
	 * must stay distinct from one another or two actions would collide in that switch.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters it and clears it. This is what prevents
     * a double registration when onStart runs again.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast33400_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Background color from the toolbar swatch, reused for the controls bar and the episode
	 * header.
	 */
	private int swatchColor;
	/**
	 * Index of the podcast list's class (Podcast33400) in the activity class array, found once in
	 * onCreate; it stays -1 when the class is not listed.
	 */
	int appLabelId = -1;

    /**
     * True only after onServiceConnected received a live AudioService, and cleared on unbind or
     * disconnect.
     */
    private boolean audioServiceBound;

	/**
	 * cacheServiceStarted guards the start-and-bind in onStart until a connection arrives; onStop
	 * unbinds and clears both flags if either is set.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * -1 means no episode is loaded yet. onSaveInstanceState saves it under "Track", and
	 * getCurrentUri, the menus and every broadcast filter resolve the shown episode through it.
	 */
	private int trackIndex = -1;
	/**
	 * Set while a bindService call is pending, so that onStart does not issue a second bind before
	 * the connection callback arrives.
	 */
	private boolean audioServiceBinding;
	private boolean shareEnabled = true;
	/**
	 * Menu item references captured in onCreateOptionsMenu; they are null until the options menu
	 * exists, which is why every use checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Default play mode; onStart replaces it with the saved preference, and the play button and
	 * the Play context item pass it to startPlayback.
	 */
	private StreamMode streamMode = StreamMode.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
    /**
     * Fallback tint for the controls when neither the swatch text color nor a themed toolbar color
     * is available.
     */
    private int toolbarColor = -536870913;

    /**
     * View references are looked up lazily by the helper methods. onStop clears statusTextView and
     * seekBar so that they are fetched again after a restart.
     */
    private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Flipped on every tick of blinkTimer; it decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkVisible;

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no swatch background color was found, so the two panels keep their layout color
		// and only the text and icon tint is applied.
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}

			layout = findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(textColor);
    }

    /**
     * -1 asks for the color of the toolbar_theme attribute instead. If that attribute resolves to
     * 0, toolbarColor keeps its previous value. SRC_IN keeps each icon's shape but replaces its
     * pixels with the tint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = DisplayUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = DisplayUtils.getColorValue(DisplayUtils.getThemeValue(this, theme));
            }
        }
        else {
            toolbarColor = color;
        }

        ImageView control = findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        control = findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView field = findViewById(R.id.time_current);
        if (field != null) {
            field.setTextColor(toolbarColor);
        }

        field = findViewById(R.id.status_text);
        if (field != null) {
            field.setTextColor(toolbarColor);
        }

        field = findViewById(R.id.time_total);
        if (field != null) {
            field.setTextColor(toolbarColor);
        }

        field = findViewById(R.id.track_text);
        if (field != null) {
            field.setTextColor(toolbarColor);
        }

        field = findViewById(R.id.date_text);
        if (field != null) {
            field.setTextColor(toolbarColor);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast33400_activity_title);

        // Inflates the episode controls into the stub. An inflated id of View.NO_ID leaves
        // the inflated root with the id from its own layout. If inflation gives no view, the stub
        // is hidden.
        ViewStub music_controls = findViewById(R.id.music_controls);
		if ( music_controls != null ) {
			music_controls.setLayoutResource(R.layout.episode_controls);
            music_controls.setInflatedId(View.NO_ID);
			View v = music_controls.inflate();
			if (v == null) {
				music_controls.setVisibility(View.GONE);
			}
		}

        // The play, pause and button-area views get click listeners and are registered for a
        // context menu, so a long press on them builds the menu in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // position of the podcast list within the app's activity class list
        if (appLabelId == -1) {
            // Linear search over the activity class arrays, whose entries are relative to the
            // package name. For example, if the entry "Podcast33400" sits at index 2, the package
            // prefix plus that entry equals the full class name and appLabelId becomes 2. The
            // first match ends both loops.
            int[] classArrays = new int[] {
                R.array.activity_000_classes,
            };

            for (int classArray : classArrays) {
                String[] classes = getResources().getStringArray(classArray);
                String prefix = getPackageName() + ".";
                for (int index = 0; index < classes.length; index++) {
                    if ("com.mivorio.dev603083.app834863.Podcast33400".equals(prefix + classes[index])) {
                        appLabelId = index;
                        break;
                    }
                }
                if (appLabelId != -1) {
                    break;
                }
            }
        }

		// onSaveInstanceState always writes "Track", so the restored value can itself be -1. On a
		// new instance playlist has not been assigned yet at this point, so the track is actually
		// loaded in onStart, which reuses the restored trackIndex.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast33400_PlaylistManager.getPlaylist();
                loadTrack(trackIndex);
            }
        }

        // The same banner call is repeated in onDelayedAdLoad.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        // While this activity is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-derived tint right away; onToolbarSwatchReady can override it later.
        applyToolbarColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from Podcast33400_PlaylistManager and is shared with the list screen.
		// A restored trackIndex wins over the TRACK_INDEX extra of the launching intent, and -1 in
		// either place loads nothing.
		if (playlist == null) {
			playlist = Podcast33400_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

        // Read on every start, so a change made on the preferences screen takes effect when the
        // user comes back.
        streamMode = PodcastPreferences.getPlayMode(this);

		// The service is only bound here, not started; startAndBind starts it once playback is
		// requested. Player type 2 is the value this activity uses in every request and checks in
		// every broadcast and bind result.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev603083.app834863.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app834863.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it. If it is still bound from earlier, its cache files are reloaded directly, just as
		// onServiceConnected does after a fresh bind.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.select("Podcast33400_cache.dat");
		}

		// The filters list only the actions each receiver handles, and LocalBroadcastManager
		// delivers only broadcasts sent inside this process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app834863.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app834863.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app834863.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app834863.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app834863.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app834863.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app834863.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app834863.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev603083.app834863.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// The audio service is usually not connected yet at this point, so this only fetches the
		// seek bar; onServiceConnected calls it again once the service is available.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Replaces the stored intent so that later getIntent calls see the new TRACK_INDEX. The
	 * current playlist is kept if the manager returns none, and -1 leaves the shown episode
	 * unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast33400_PlaylistManager.getPlaylist();

			if (playlist != null) {
				this.playlist = playlist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved, if changed, before its binding is dropped below.
		AudioCacheService.saveCache(this, audioCacheService);

		// Clearing the bound and binding flags lets the next onStart bind again; without this,
		// onStart would skip binding and audioService would stay null.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropped so they are looked up again on restart; the other cached views are kept.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate, after which onStart reloads the same episode.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so that onPrepareOptionsMenu, updateGotoCurrentTrackItem and updateDownloadMenu can
		// toggle visibility without searching the menu again.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			}
			else {
				// Visible only when the service holds this same playlist, that playlist has a
				// current track, and that track is not the one shown. For example, showing track 3
				// while the service plays track 5 shows the item.
				boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				gotoCurrentTrackItem.setVisible(isMatch && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);

			// Download-related items apply only to remote items that are not already in the cache.
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isCancellable(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.share: {
				// Builds "title (artist, album, date) uri", leaving out parts that are empty. The
				// date is formatted as an abbreviated date and dropped when DateParser cannot
				// parse it. For example, title "Ep1" with only an album "Show" gives "Ep1 (Show) "
				// followed by the URI. The text is then wrapped in the listening_to string.
				String toShare = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						String episodeText = ai.title;
						String artist = ai.artist;
						String album = ai.album;
						String date = ai.year;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasArtist || hasAlbum || hasDate) {
							episodeText += " (";
							if (hasArtist) {
								episodeText += artist;
								if (hasAlbum) {
									episodeText += ", " +album;
								}

								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										episodeText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								episodeText += album;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										episodeText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									episodeText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							episodeText += ")";
						}

						episodeText += " ";
						episodeText += ai.uri;
						toShare = episodeText;
					}

					title = toShare;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			}
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				// Acts only when the service is playing this playlist. It seeks the service to 0
				// and saves 0 as the position of the playlist's current item. The seek bar is
				// reset only when the shown episode is the track being played.
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case R.id.stop: {
				if (isPlayingPlaylist()) {
					// Stopping is requested through a start intent, not a call on the binder.
					Intent intent = new Intent("com.mivorio.dev603083.app834863.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.download:
				// When the cache service is bound it is called directly. Otherwise a DOWNLOAD
				// intent carrying the URI and AUTOPLAY false starts the service to do the same
				// work.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.delete(getCurrentUri());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
		}

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Adds an item only if its id is not already in the menu, so repeated calls never create
	 * duplicate entries.
	 */
	private static void addContextItem(ContextMenu menu, int id, int titleId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without both the cache service and a playlist, the menu keeps only its header title.
		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);

		// The first branch covers a remote episode not yet in the cache; the branches below cover
		// local or already cached episodes, depending on whether the audio service is bound.
		if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
			if (downloadEnabled && isDownloadable(getCurrentUri())) {
				addContextItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addContextItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isCancellable(getCurrentUri())) {
				addContextItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			CacheItem.CacheState cacheState = getCacheState(getCurrentUri());
			// Streaming is offered only when the cache record is not already streaming,
			// downloading, downloaded, playing or paused.
			boolean canStream = cacheState != CacheItem.CacheState.STREAMING
				&& cacheState != CacheItem.CacheState.DOWNLOADING
				&& cacheState != CacheItem.CacheState.DOWNLOADED
				&& cacheState != CacheItem.CacheState.PLAYING
				&& cacheState != CacheItem.CacheState.PAUSED;

			if (canStream) {
				addContextItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addContextItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addContextItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService != null) {
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addContextItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
			}

			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addContextItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addContextItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
			}
		}
		else {
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addContextItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
			}
		}

		if (seekBar != null) {
			if (seekBar.getProgress() > 0) {
				addContextItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
			}
		}

		// audioCacheService cannot be null here because of the early return above.
		if (audioCacheService.isCached(getCurrentUri())) {
			addContextItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CONTEXT_PLAY:
				startPlayback(streamMode);
				return true;
			case CONTEXT_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						// Each download-and-play request gets a fresh request code. The pending
						// playback intent for this track is handed to the cache service, either
						// directly or through a DOWNLOAD intent that carries AUTOPLAY true.
						int requestCode = RequestCodes.next();

						PendingIntent pendingIntent = Podcast33400.createPlaybackPendingIntent(Podcast33400_Episode.this, playlist, trackIndex, ai.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.download(getCurrentUri(), false, true, pendingIntent);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

					}
				}
				return true;
			case CONTEXT_STREAM:
				startPlayback(StreamMode.STREAM);
				return true;
			case CONTEXT_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev603083.app834863.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case CONTEXT_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case CONTEXT_PAUSE:
				// pausePlayback repeats this check itself and also marks the cache record as
				// PAUSED.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case CONTEXT_STOP:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev603083.app834863.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case CONTEXT_REWIND:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case CONTEXT_DELETE:
				if (audioCacheService != null) {
					audioCacheService.delete(getCurrentUri());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app834863.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}

		return super.onContextItemSelected(item);
	}

	/**
	 * Caches the lookup, but onStop clears the field, so after a restart the view is fetched
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on. isCurrentTrackPlaying
	 * additionally requires the service's track to be the one shown, while isCurrentTrack looks
	 * only at the playlist's own current index and ignores the service.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
	}

	/**
	 * Any state other than queued, downloading, downloaded or playing counts as downloadable,
	 * including NONE for an unknown URI. Without a bound cache service the answer is always false.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState cacheState = audioCacheService.getState(uri);
		return cacheState != CacheItem.CacheState.QUEUED
			&& cacheState != CacheItem.CacheState.DOWNLOADING
			&& cacheState != CacheItem.CacheState.DOWNLOADED
			&& cacheState != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState cacheState = audioCacheService.getState(uri);
		return cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Only a queued or running download can be cancelled.
	 */
	private boolean isCancellable(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState cacheState = audioCacheService.getState(uri);
		return cacheState == CacheItem.CacheState.QUEUED
			|| cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * The cache record is marked PAUSED before the PAUSE action is sent, so cache status queries
	 * already report paused by the time the player changes state.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev603083.app834863.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

    /**
     * Returns the bar's progress in the same units as audioService.getPosition and the saved cache
     * positions; 0 when the bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

	/**
	 * Gives the service this playlist first, then chooses a path. Local or cached-file items play
	 * at once. Remote non-stream items play from the cache when cached; when not cached they
	 * stream in STREAM mode, or else start a download. Every PLAY request carries the track index,
	 * player type 2 and the seek bar position, and that position is also saved to the cache so a
	 * resume starts from it.
	 */
	private void startPlayback(StreamMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.reloadPlaylist(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isCachedFile()) {
					Intent intent = new Intent("com.mivorio.dev603083.app834863.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev603083.app834863.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev603083.app834863.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev603083.app834863.extra.SEEK_TO", seekPosition);
					// A local item needs no cache, so it plays before the cache service connects.
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}

					showCacheState(CacheItem.CacheState.PLAYING);
					startAndBind(intent);
				}
				else if (!item.isStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.uri)) {
							Intent intent = new Intent("com.mivorio.dev603083.app834863.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev603083.app834863.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev603083.app834863.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev603083.app834863.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);

							// The label shows streaming only if the service is already streaming
							// this exact URI; otherwise it shows playing.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								showCacheState(CacheItem.CacheState.STREAMING);
							}
							else {
								showCacheState(CacheItem.CacheState.PLAYING);
							}

							startAndBind(intent);
						}
						else {
							if (mode == StreamMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev603083.app834863.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev603083.app834863.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev603083.app834863.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev603083.app834863.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);

								// If the service is already playing this URI from a local file,
								// the label says playing; otherwise it says streaming.
								if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
									showCacheState(CacheItem.CacheState.PLAYING);
								}
								else {
									showCacheState(CacheItem.CacheState.STREAMING);
								}

								startAndBind(intent);
							}
							else {
								// A download is started only when the cache does not already have
								// one queued, running or finished, and the item has a non-empty
								// URI. The position is saved before the download starts. A false
								// result from download means the download could not be
								// started, and the user is told so.
								if (isDownloadable(item.uri)) {
									String uri = item.uri;
									if (uri != null && uri.length() > 0) {
										if (ConnectivityUtils.isOnline()) {
											audioCacheService.setProgress(item.uri, getSeekPosition());
											boolean result = audioCacheService.download(uri, false, true, Podcast33400.createPlaybackPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
											if (!result) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns an empty string when nothing is loaded. isCurrentUri and the receivers reject empty
	 * URIs, so a broadcast without a URI never matches.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	private boolean isCurrentUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void showCacheState(CacheItem.CacheState cacheState) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			}
			else {
				statusTextView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Reports NONE while the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(uri);
		}

		return CacheItem.CacheState.NONE;
	}

	private void setStatusText(String text) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			statusTextView.setText(text);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Indices with no item, such as -1, are ignored and trackIndex stays unchanged. The date is
	 * shown relative to now at minute resolution, and shown raw when it cannot be parsed. The
	 * track line is 1-based, so index 0 of a 12-item playlist shows as 1 of 12.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String artist = "";
				String date = "";

				if (item.year != null && item.year.length() > 0) {
					Date d = DateParser.parse(item.year);
					Date now = new Date();
					if (d != null) {
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.year;
					}
				}

				TextView field = findViewById(R.id.title_text);
				if (field != null) {
					field.setText(title);
				}

				String subTitle = "";
				field = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					subTitle = getString(R.string.x_of_y, trackIndex + 1, playlist.getSize());
					if (field != null) {
						field.setText(subTitle);
						field.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				field = findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (field != null) {
						field.setText(date);
						field.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				field = findViewById(R.id.description_text);
				if (field != null) {
					if (description != null) {
						field.setText(description);
					}
					else {
						field.setText(getString(R.string.no_description));
					}
				}

				TextView artist_heading = findViewById(R.id.artist_heading);
				View artist_line = findViewById(R.id.artist_line);
				field = findViewById(R.id.artist_text);
				// artist is never filled in this method, so this always takes the else branch and
				// hides the artist heading, line and text.
				if (artist.length() > 0) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(artist);
						field.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				// Order matters here. The status comes from the cache first, and the progress bar
				// is hidden unless a download is running. The saved position is restored, then the
				// duration sets the bar's maximum, for example 90 seconds gives 90000. Finally
				// syncWithService may overwrite the status and seek bar with the live player
				// state.
				updateCacheStatus(item.uri);
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreSeekPosition(item.uri);

				if (item.durationSeconds > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.durationSeconds));

					if (getSeekBar() != null) {
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				updateGotoCurrentTrackItem();
				updateDownloadMenu();

				syncWithService();
			}
		}
	}

	/**
	 * invalidateOptionsMenu is requested only when the visibility actually changes, which avoids
	 * rebuilding the menu on every track load or Playing broadcast.
	 */
	private void updateGotoCurrentTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();

			if (wasVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * changed records whether any of the three items changed, so the menu is invalidated at most
	 * once per call.
	 */
	private void updateDownloadMenu() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(uri);

			boolean showDownload;
			boolean showDownloading;
			boolean showDownloaded;

			if (downloadItem != null) {
				boolean downloadVisible = downloadItem.isVisible();
				showDownload = canDownload && isDownloadable(uri);

				if (downloadVisible != showDownload) {
					downloadItem.setVisible(showDownload);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean cancelVisible = cancelDownloadItem.isVisible();
				showDownloading = canDownload && isDownloading(uri);

				if (cancelVisible != showDownloading) {
					cancelDownloadItem.setVisible(showDownloading);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean deleteVisible = deleteItem.isVisible();
				showDownloaded = audioCacheService.isCached(getCurrentUri());

				if (deleteVisible != showDownloaded) {
					deleteItem.setVisible(showDownloaded);
					changed = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Uses the cache's state for the URI, or the fallback when the service is unbound or reports
	 * NONE. For example, a stream with no cache record shows PLAYING while it plays.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallbackState) {
		CacheItem.CacheState state;
		if (audioCacheService != null) {
			state = audioCacheService.getState(uri);
		}
		else {
			state = CacheItem.CacheState.NONE;
		}

		if (state == CacheItem.CacheState.NONE) {
			return fallbackState;
		}

		return state;
	}

	/**
	 * While the shown episode plays, its record follows the service as the list screen's cache
	 * sync has it: STREAMING or PLAYING, so a PAUSED left by pausePlayback does not stay.
	 */
	private void followPlayerState() {
		if (audioService != null && audioCacheService != null && isCurrentUri(audioService.getCurrentItem().uri)) {
			audioCacheService.setState(getCurrentUri(), audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		}
	}

	/**
	 * Maps the player state onto the buttons, the seek bar, the blinking time and the status line.
	 * Paused makes the current time blink. Preparing shows buffering only for remote items that
	 * are not cached, because cached files need no network buffering.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlayerState playerState = audioService.getState();
			if (playerState == AudioService.PlayerState.Playing) {
				updateSeekBar();
				stopBlink();

				followPlayerState();
				showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (playerState == AudioService.PlayerState.Paused) {
				startBlink();

				showCacheState(CacheItem.CacheState.PAUSED);
			} else if (playerState == AudioService.PlayerState.Stopped) {
				resetSeekBar();
				stopBlink();

				CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
				showCacheState(cacheState);
			} else if (playerState == AudioService.PlayerState.Preparing) {
				stopBlink();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getState(uri);
			showCacheState(cacheState);
		}
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the bar where it is.
	 */
	private void restoreSeekPosition(String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the bar up again. When the service is prepared and on this track, the live
	 * duration and position are shown, and seekBarUpdater is scheduled one second ahead if the
	 * service is playing. Otherwise the cache's saved position for the episode is shown. The
	 * change listener is reinstalled on every call.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);

		if ( seekBar != null && audioService != null) {
			boolean isSame = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isCurrentTrack = isSame && audioService.currentTrack == trackIndex;

			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
					// Only user drags are handled. The service seeks only when it is on this
					// track, but the position is always saved to the cache, so a later play of
					// this episode starts there.
					if( fromUser && audioService != null ) {
						boolean isSame = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentTrack = isSame && audioService.currentTrack == trackIndex;

						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar ) {
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar ) {
				}
			} );

			// The pause button shows only while the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// The button area's click action follows the state: pause while playing, play
			// otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Starting the service keeps it running after this activity unbinds. If it is not bound yet, a
	 * bind is started and onServiceConnected refreshes the UI; if it is already bound, the seek
	 * bar is refreshed now.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stopping only takes effect once currentTimeView has been looked up. The view is made visible
	 * again so the time is not left hidden halfway through a blink.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Play uses the preferred stream mode; the play button and the button area both use this
	 * listener.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(streamMode);
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * The binder holds the service in a weak reference; a null result leaves the activity unbound.
	 * The activity and the service then agree on a playlist. An empty service playlist receives
	 * this one. A matching one replaces this activity's copy, so current indices agree. A
	 * different one is replaced only if it is not preparing, playing or paused, so active playback
	 * elsewhere is not interrupted.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			if (audioService == null) {
				return;
			}

			audioServiceBound = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist bindPlaylist = audioService.getPlaylist();

				if (bindPlaylist == null || bindPlaylist.getSize() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSameAs(bindPlaylist)) {
						playlist = bindPlaylist;
					}
					else {
						// The state is taken from the service's playlist object, not from the
						// service itself.
						AudioService.PlayerState state = bindPlaylist.playerState;
						if (state != AudioService.PlayerState.Preparing && state != AudioService.PlayerState.Playing && state != AudioService.PlayerState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				supportInvalidateOptionsMenu();

				// If the service is paused on the shown track, the time starts blinking right away
				// instead of waiting for the next state broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						AudioItem playlistItem = playlist.getCurrentItem();
						AudioItem serviceItem = audioService.getCurrentItem();

						if (playlistItem != null && playlistItem.isSameAs(serviceItem)) {
							startBlink();
						}
					}
				}
			}
			else {
				// Without a playlist of its own, the activity takes the service's playlist. This
				// happens only when the service uses player type 2 and the playlist names this
				// activity's class, either exactly or by containing the stored class part. It then
				// shows the playlist's current track.
				Playlist bindPlaylist = audioService.getPlaylist();

				if (bindPlaylist != null && bindPlaylist.getSize() > 0) {
					int playerType = audioService.getPlayerType();
					if (playerType == 2) {
						String activityClassName = getClass().getName();
						if (activityClassName.equals(bindPlaylist.playlistId) || activityClassName.contains(bindPlaylist.activityClassPart)) {
							playlist = bindPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Reschedules itself every 1000 ms while the service plays. It stops once playback pauses or
	 * stops, or when onStop clears seekBar or unbinds the service, because the checks below then
	 * return early.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}

			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isSame = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = isSame && audioService.currentTrack == trackIndex;

				if (isCurrentTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Handles the playback broadcasts. STATE_CHANGED is applied only for player type 2 when the
	 * shown index is the playlist's current index and the broadcast item is that same track. Any
	 * other state change resets the controls to not-playing. The STATE extra must be the exact
	 * name of a PlayerState constant, or valueOf throws.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev603083.app834863.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev603083.app834863.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev603083.app834863.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && item != null) {
					if (playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
						AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
						updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);
						if (playerState == AudioService.PlayerState.Playing) {
							updateSeekBar();
							stopBlink();
							followPlayerState();
							showCacheState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
						}
						else if (playerState == AudioService.PlayerState.Paused) {
							startBlink();
							showCacheState(CacheItem.CacheState.PAUSED);
						}
						else if (playerState == AudioService.PlayerState.Stopped) {
							resetSeekBar();
							stopBlink();
							CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
							showCacheState(cacheState);
						}
						else if (playerState == AudioService.PlayerState.Preparing) {
							stopBlink();

							if (playlist != null) {
								item = playlist.getItem(trackIndex);
								if (item != null && item.isRemote()) {
									if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}

						// The go-to-current-track item is re-evaluated only when playback starts.
						if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
							updateGotoCurrentTrackItem();
						}
					}
					else {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.mivorio.dev603083.app834863.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are matched by the URI in the FILE extra. Each one is also
				// saved to the cache, so the episode resumes there later.
				String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILE");
				if (isCurrentUri(uri)) {
					int position = intent.getIntExtra("com.mivorio.dev603083.app834863.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, position);
					}
				}
			}
			else if ("com.mivorio.dev603083.app834863.broadcast.TRACK_CHANGED".equals(action)) {
				// A TRACK_CHANGED of this list and player type to another index moves this screen
				// to that episode; -1 has no item, so loadTrack ignores it.
				int currentTrack = intent.getIntExtra("com.mivorio.dev603083.app834863.extra.TRACK_INDEX", -1);
				if (currentTrack != trackIndex && isPlayingPlaylist() && audioService.getPlayerType() == 2) {
					loadTrack(currentTrack);
				}
			}
			else if ("com.mivorio.dev603083.app834863.broadcast.ERROR".equals(action)) {
				// A player error is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts for the shown episode's URI only. When the total size is
	 * known, the status shows progress out of total, and the bar is set from
	 * TimeFormatter.toProgress values and hidden once progress reaches the total. When the total
	 * is 0, meaning unknown, only the byte count is shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev603083.app834863.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						long progress;
						long total;

						progress = intent.getLongExtra("com.mivorio.dev603083.app834863.extra.PROGRESS_BYTES", 0);
						total = intent.getLongExtra("com.mivorio.dev603083.app834863.extra.TOTAL_BYTES", 0);

						if (total > 0) {
							setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

							int progressInKb;
							int totalInKb;
							progressInKb = TimeFormatter.toProgress(progress);
							totalInKb = TimeFormatter.toProgress(total);

							if (downloadProgress == null) {
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalInKb);
								downloadProgress.setProgress(progressInKb);
								downloadProgress.setVisibility(progressInKb < totalInKb ? View.VISIBLE : View.GONE);
							}
						}
						else {
							setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev603083.app834863.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						showCacheState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev603083.app834863.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String error = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							setStatusText(context.getString(R.string.error_message, error));
						}
						else {
							showCacheState(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts, each matched against the shown episode's URI; the LOADED
	 * branch instead matches the two cache files loaded by this activity. STATUS_CHANGE carries a
	 * state name that must match a CacheState constant exactly.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String statusString = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.STATUS");
						if (statusString != null) {
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusString);
							showCacheState(cacheState);
							updateDownloadMenu();
						}
					}
				}
			}
			else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						updateDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev603083.app834863.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateDownloadMenu();
						showCacheState(CacheItem.CacheState.DOWNLOADED);

						if (audioCacheService != null && playlist != null) {
							// When the audio service is bound and on this episode, its current
							// position is stored together with the DOWNLOADED state; otherwise only
							// the state is recorded.
							int position = audioService != null && isCurrentUri(audioService.getCurrentItem().uri) ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCacheService.setState(uri, position, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						showCacheState(CacheItem.CacheState.CANCELLED);
						updateDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						// The deleted notice stays for 4500 ms. After that the status is rebuilt
						// from the player state if the service is bound, or from the cache record
						// otherwise, and the menu is refreshed.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheState(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											showCacheState(CacheItem.CacheState.PAUSED);
										}
										else if (audioCacheService != null) {
											showCacheState(audioCacheService.getState(getCurrentUri()));
										}
									}
									else if (audioCacheService != null) {
										showCacheState(audioCacheService.getState(getCurrentUri()));
									}
									updateDownloadMenu();
								}
							}, 4500);
						}
						Toast.makeText(Podcast33400_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String error = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							setStatusText(context.getString(R.string.error_message, error));
						}
						else {
							showCacheState(CacheItem.CacheState.ERROR);
						}
						updateDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev603083.app834863.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast33400_cache.dat")) {
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Loads the shared and podcast cache files on every bind, then shows the shown episode's cache
	 * status. The saved position is restored only when the service is not already on this track,
	 * because then the live position from updateSeekBar takes priority.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.select("Podcast33400_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						boolean needRestore = true;
						if (audioService != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (audioService.currentTrack == trackIndex) {
									needRestore = false;
								}
							}
						}

						if (needRestore) {
							restoreSeekPosition(item.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick shows or hides the current-time text according to blinkVisible, then flips the
	 * flag; stopBlink stops the timer and makes the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
}
