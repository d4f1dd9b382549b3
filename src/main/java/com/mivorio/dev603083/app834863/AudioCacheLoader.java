package com.mivorio.dev603083.app834863;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap of the app-private file named by FILENAME on a worker thread and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME and
 * MERGE_AND_DELETE among them). The entries go into the map AudioCacheService.getCache already
 * holds for the file (the empty one AudioCacheService.select made current, which the service may
 * hand on while the file is read); only when there is none is a new map given to putCache.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev603083.app834863.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultSize(), null);
                cache.load(this, fileName);
                AudioCacheService.putCache(fileName, cache);
            } else {
                cache.load(this, fileName);
            }
            sendResult("LOADED", intent);
        } catch (FileNotFoundException e) {
            sendResult("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendResult("ERROR", intent);
        }
    }

    private void sendResult(String result, Intent request) {
        Intent intent = new Intent("com.mivorio.dev603083.app834863.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        localBroadcastManager.sendBroadcast(intent);
    }
}
