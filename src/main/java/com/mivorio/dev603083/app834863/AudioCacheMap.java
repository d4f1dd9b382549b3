package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The table of one cache file, from episode uri to CacheItem. Every method using the entries locks
 * the map, so AudioCacheSaver may write it out on its own thread while the service goes on using
 * it. Past the size given to the constructor, the oldest entry is dropped and its file deleted,
 * which is reported to deleteListener. Every state change is reported to statusListener.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder of the downloaded files, shared by all maps; AudioCacheService.onCreate sets it. A
     * file is downloaded straight to its final name there (see getTempPath), so nothing is moved
     * when the download ends: DOWNLOADED and keepOffline mark it complete.
     */
    static String directory = "";

    public interface FileDeleteListener {
        void onFileDeleted(String item, String filePath, boolean deleted);
    }

    volatile CacheStatusListener statusListener;
    volatile FileDeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) {
                return false;
            }
            String path = eldest.getValue().filePath;
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                FileDeleteListener l = deleteListener;
                if (l != null) {
                    l.onFileDeleted(eldest.getKey(), path, deleted);
                }
            }
            return true;
        }
    };

    AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    /** The entry for uri, added when missing. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem.CacheState state) {
        CacheStatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(uri, state);
        }
    }

    /** Copies every entry of other into this map, replacing entries for the same uri. */
    void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                items.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
    }

    /** True when the file of uri is downloaded and kept. */
    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.keepOffline;
    }

    synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** The file path of a tracked uri; "" for any other. */
    synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.filePath : "";
    }

    /** Where the file of uri is downloaded to: the cache folder, under a name made from the uri. */
    String getTempPath(String uri) {
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * getTempPath, with any file left there by an unfinished download removed, since
     * FileDownloader reports an existing file as downloaded.
     */
    String createTempPath(String uri) {
        String path = getTempPath(uri);
        new File(path).delete();
        return path;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).filePath = path;
    }

    String getDirectory() {
        return directory;
    }

    /** A copy of the entry of uri, or an empty item. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        changed(uri, state);
    }

    void setState(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.position = progress;
            item.state = state;
        }
        changed(uri, state);
    }

    synchronized void setKeep(String uri, boolean keep) {
        item(uri).keepOffline = keep;
    }

    /** The saved playback position of uri; -1 when none is stored. */
    synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.position : -1;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).position = progress;
    }

    /**
     * Writes the entries to the app-private file fileName: their count, then per entry uri, state
     * name, keepOffline, filePath and position.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.keepOffline);
                out.writeUTF(item.filePath);
                out.writeInt(item.position);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries saved in the app-private file fileName, keeping any entry the map already
     * holds for a uri, as that one is newer. A missing file throws FileNotFoundException.
     */
    synchronized void load(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.keepOffline = in.readBoolean();
                item.filePath = in.readUTF();
                item.position = in.readInt();
                if (!items.containsKey(uri)) {
                    items.put(uri, item);
                }
            }
        } finally {
            in.close();
        }
    }
}
