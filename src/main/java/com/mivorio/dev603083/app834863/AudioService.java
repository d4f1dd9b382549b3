package com.mivorio.dev603083.app834863;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given, one episode at a time, with MediaPlayer: an asset item from the
 * app's assets, the download cache's copy when the bound AudioCacheService holds the episode, or
 * else the episode's URI streamed. The podcast screens start it with the actions below, bind it,
 * and follow it through local broadcasts. Positions and durations are in milliseconds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION_PLAY = "com.mivorio.dev603083.app834863.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev603083.app834863.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev603083.app834863.audio.action.STOP";
    private static final String ACTION_PREV = "com.mivorio.dev603083.app834863.audio.action.PREV";
    private static final String ACTION_NEXT = "com.mivorio.dev603083.app834863.audio.action.NEXT";
    private static final String EXTRA_PREFIX = "com.mivorio.dev603083.app834863.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev603083.app834863.broadcast.";

    /**
     * The running instance, which the playlist manager's static hand-over reaches on the main thread.
     */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public int playerType;
    /**
     * Index in the playlist of the track loaded last; -1 before the first one.
     */
    public int currentTrack = -1;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean startOnReady = true;
    /**
     * Set by reloadPlaylist: the next PLAY prepares its track again even when it is the one loaded.
     */
    private boolean reload;
    private AudioItem currentItem;
    /**
     * Where the track being prepared starts; 0 or less starts at the beginning.
     */
    private int seekPosition;
    /**
     * A PLAY that arrived without its playlist waits here until the playlist manager hands it over.
     */
    private int pendingTrack = -1;
    private int pendingSeek;
    private String pendingPlaylistId;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    private final Handler handler = new Handler();

    /**
     * Reports the position once a second while playing; the screens show it and save it in the cache.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache service is asked, at each track, whether it holds a downloaded copy.
        Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCache.action.START", null, this, AudioCacheService.class);
        cacheServiceBound = bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int track = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", currentTrack);
            int seekTo = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlist == null || (playlistId != null && !playlistId.equals(playlist.playlistId))) {
                // Started without the list (the download cache's auto-play): the playlist manager is
                // asked to load it, and onPlaylistLoaded plays the track once it has.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    pendingTrack = track;
                    pendingSeek = seekTo;
                    pendingPlaylistId = playlistId;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingTrack = -1;
                    }
                }
            } else {
                play(track, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                load(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                load(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager on its worker thread; the list is taken on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.onPlaylistReady(loaded);
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * Plays the waiting PLAY's track when the handed list is the one it named.
     */
    private void onPlaylistReady(Playlist loaded) {
        if (pendingTrack != -1 && loaded != null && loaded.isValidIndex(pendingTrack)
                && (pendingPlaylistId == null || pendingPlaylistId.equals(loaded.playlistId))) {
            playlist = loaded;
            int track = pendingTrack;
            pendingTrack = -1;
            load(track, pendingSeek);
        }
    }

    /**
     * The track already loaded resumes where it is; any other track, or any track after
     * reloadPlaylist, is prepared from its source and started at seekTo.
     */
    private void play(int track, int seekTo) {
        if (!reload && player != null && track == currentTrack && AudioItem.isSameItem(currentItem, playlist.getItem(track))) {
            if (prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Preparing);
            }
        } else {
            load(track, seekTo);
        }
    }

    private void load(int track, int seekTo) {
        AudioItem item = playlist.getItem(track);
        if (item == null) {
            return;
        }
        reload = false;
        playlist.setCurrentIndex(track);
        if (track != currentTrack) {
            currentTrack = track;
            Intent intent = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", track);
            send(intent);
        }
        releasePlayer();
        currentItem = item;
        seekPosition = seekTo;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "TITLE", getCurrentTitle()));
        try {
            String cachedPath = (cacheService != null && cacheService.isCached(item.uri)) ? cacheService.getFilePath(item.uri) : null;
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                streaming = item.isRemote();
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            broadcastPosition(getPosition());
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekPosition > 0) {
            mp.seekTo(seekPosition);
        }
        // A pause that came while preparing leaves the track paused.
        if (startOnReady && state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished episode's saved position goes back to its start.
        broadcastPosition(0);
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            load(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
        send(intent);
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        handler.removeCallbacks(positionTicker);
        if (newState == PlayerState.Playing) {
            handler.postDelayed(positionTicker, 1000);
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        send(intent);
    }

    private void broadcastPosition(int position) {
        if (currentItem != null) {
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "FILE", currentItem.uri);
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            send(intent);
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setStartOnReady(boolean startOnReady) {
        this.startOnReady = startOnReady;
    }

    public void reloadPlaylist(boolean startOnReady) {
        reload = true;
        this.startOnReady = startOnReady;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before the track is prepared, the position is kept for when it is.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            seekPosition = position;
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isActive() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingLocal() {
        return player != null && !streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * The item loaded last, or an empty item when none has been.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getCurrentTitle() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
