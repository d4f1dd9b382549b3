package com.mivorio.dev603083.app834863;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the download state of an episode uri, whether its file is kept
 * offline, the file's path and the saved playback position.
 */
public class CacheItem {
    public CacheState state = CacheState.NONE;
    public boolean keepOffline;
    public String filePath = "";
    /** Saved playback position; -1 when none is stored. */
    public int position = -1;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        state = other.state;
        keepOffline = other.keepOffline;
        filePath = other.filePath;
        position = other.position;
    }

    static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STREAMING(R.string.cache_state_streaming),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /** The status text shown for this state. */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }
}
