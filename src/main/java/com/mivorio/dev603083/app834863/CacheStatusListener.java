package com.mivorio.dev603083.app834863;

/**
 * Told of every state change in an AudioCacheMap.
 */
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
