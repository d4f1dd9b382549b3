package com.mivorio.dev603083.app834863;

/**
 * Read access to the download cache, as the podcast list shows it.
 */
public interface CacheSource {
    /** The saved playback position of uri; -1 when none is stored. */
    int getProgress(String uri);

    CacheItem.CacheState getState(String uri);
}
