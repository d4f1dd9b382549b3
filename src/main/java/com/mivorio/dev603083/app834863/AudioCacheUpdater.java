package com.mivorio.dev603083.app834863;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one: the map AudioCacheService.getCache holds for it, or else the one read from its file, is
 * updated and saved. Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started with startForegroundService, so every start goes to the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultSize(), null);
                try {
                    cache.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet: the entry starts a new one.
                }
            }
            cache.setPath(key, path);
            cache.setKeep(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev603083.app834863.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
