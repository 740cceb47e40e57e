/*
 * Holds cache records in an access-ordered LinkedHashMap capped at maxSize. Each setter writes
 * through to the record and reports a real change to statusListener. On overflow, the least
 * recently used record is evicted and its file deleted through a FileDeleteTask. load and save
 * share one binary layout: a record count, then per record the URI, file name ("" for none),
 * downloaded flag, state name and progress. getItem returns live records, so changes made to them
 * directly bypass the listener.
 */
package id.pritafen.laguakustikoffline;

import android.content.Context;
import android.net.Uri;

import id.pritafen.laguakustikoffline.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The records of one cache file: track URI to CacheItem. It holds at most the number of records
 * it is given; a record added beyond that drops the least recently used one, whose downloaded file
 * is deleted and reported to the delete listener. Every change to a record is reported to the
 * status listener. Downloads live in one directory, each in a file named after its URI's key.
 * The records are read and written by the cache services on their own threads, so every access
 * is synchronized.
 */
public class AudioCacheMap {

    /**
     * Called from the FileDeleteTask result callback, after the record itself is already gone from
     * the map.
     */
    public interface DeleteListener {
        /**
         * @param fileName the URI of the dropped record
         * @param from     the path of the file
         */
        void onDeleted(String fileName, String from, boolean success);
    }

    /**
     * Stands for "no map yet"; compared by identity.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set by the owner after construction; null means changes are not reported.
     */
    PendingLoader.StatusListener statusListener;
    /**
     * Null means evicted files are still deleted, but nobody is told.
     */
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. For example, with maxSize 2, adding a third URI makes the
                // size 3, so the eldest record goes. With maxSize 0, every record is removed as
                // soon as it is added.
                if (size() <= maxSize) {
                    return false;
                }
                // A record that was never downloaded, or has no file name, loses only its entry;
                // no file is touched.
                if (eldest.getValue().downloaded && eldest.getValue().fileName != null) {
                    // The delete runs on its own task, so the listener hears about it later, not
                    // during this put.
                    deleteFile(eldest.getKey(), pathOf(eldest.getValue()));
                }
                return true;
            }
        };
    }

    // ------------------------------------------ Records ---------------------------------------------

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The live record, or an empty one when the URI has none.
     */
    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // The empty record is not stored, so reads never grow the map and changes made to it are
        // lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * The full path of the record's file, or "" when it has none.
     */
    public synchronized String getPath(String uri) {
        return pathOf(getItem(uri));
    }

    public synchronized void setStatus(String uri, CacheState state) {
        // record() creates and stores a missing record first, which can evict the least recently
        // used one.
        final CacheItem item = record(uri);
        // Only a real change is reported; setting the same state twice notifies once.
        if (item.state != state) {
            item.state = state;
            changed(uri, item);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        final CacheItem item = record(uri);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(uri, item);
        }
    }

    /**
     * Only the file's name is kept; the path must lie in getDirectory().
     */
    public synchronized void setPath(String uri, String path) {
        final CacheItem item = record(uri);
        // For example, a path ending in cache/audio/abc.mp3 stores abc.mp3; pathOf later rebuilds
        // the full path from getDirectory().
        final String name = new File(path).getName();
        // Calling equals on the new name handles a null stored name.
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(uri, item);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        final CacheItem item = record(uri);
        if (item.progress != progress) {
            item.progress = progress;
            changed(uri, item);
        }
    }

    public synchronized void setProgressAndStatus(String uri, int progress, CacheState state) {
        final CacheItem item = record(uri);
        // A single notification covers a change to either field or both.
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(uri, item);
        }
    }

    /**
     * Copies the other map's records into this one; where both hold a URI, the other's record wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks the other map so it can't change mid-copy. putAll moves each copied key to the
        // most recent end and can evict this map's oldest records, deleting their files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    // ------------------------------------------ Files -----------------------------------------------

    /**
     * The name a download of the URI gets: a key made from the URI.
     */
    public String getKey(String uri) {
        // nameUUIDFromBytes gives a name-based (version 3) UUID, so the same URI always maps to
        // the same key, across runs too.
        return UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
    }

    /**
     * The directory that holds the downloads, in the app's cache directory.
     */
    public String getDirectory() {
        // CachePrefs.appContext must be set before any method that builds a path runs.
        return new File(CachePrefs.appContext.getCacheDir(), "audio").getPath();
    }

    /**
     * The path for a new download of the URI: its key plus the extension of the URI's file name.
     */
    public String createPath(String uri) {
        // For example, a URI whose last segment is song.mp3 has its dot at 4 and gets "<key>.mp3".
        // A segment like .hidden, with its dot at 0, or a URI with no segment, gets no extension.
        final String name = Uri.parse(uri).getLastPathSegment();
        final int dot = name != null ? name.lastIndexOf('.') : -1;
        return new File(getDirectory(), getKey(uri) + (dot > 0 ? name.substring(dot) : "")).getPath();
    }

    /**
     * Reads the map saved under the name in the app's files. FileNotFoundException means there is
     * no such file; IllegalArgumentException means a damaged one.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        // The loaded map gets the default size and no delete listener; the caller attaches
        // listeners.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(name)) {
            final DataInputStream data = new DataInputStream(new BufferedInputStream(in));
            // A count of 0 or less reads no records.
            for (int count = data.readInt(); count > 0; count--) {
                final String uri = data.readUTF();
                final CacheItem item = new CacheItem();
                final String fileName = data.readUTF();
                // An empty string on disk stands for no file name, matching what save writes.
                item.fileName = fileName.length() > 0 ? fileName : null;
                item.downloaded = data.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown state name, while a short
                // file makes readUTF or readInt throw EOFException, an IOException.
                item.state = CacheState.valueOf(data.readUTF());
                item.progress = data.readInt();
                // Going straight to items skips the setters, so nothing is reported. A file with
                // more records than the default size keeps the last ones read, evicting earlier
                // ones as it goes.
                map.items.put(uri, item);
            }
        }
        return map;
    }

    /**
     * Writes the records under the name in the app's files, replacing what was there.
     */
    synchronized void save(Context context, String name) throws IOException {
        // MODE_PRIVATE replaces the file's contents. The method's lock keeps the records from
        // changing during the write.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            // Iteration follows access order, least recently used first, so load rebuilds the same
            // eviction order.
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.fileName != null ? item.fileName : "");
                data.writeBoolean(item.downloaded);
                data.writeUTF(item.state.name());
                data.writeInt(item.progress);
            }
            // The flush is needed because try-with-resources closes only the underlying stream,
            // not the buffered wrappers holding the bytes.
            data.flush();
        }
    }

    // ------------------------------------------ Internals -------------------------------------------

    private CacheItem record(String uri) {
        // Callers already hold the map's lock; this get also marks the record as recently used.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        // Returns "" when there is no file name, so callers always get a string, never null.
        return item.fileName != null ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    private void changed(String uri, CacheItem item) {
        if (statusListener != null) {
            // Runs under the map's lock, on whichever thread made the change.
            statusListener.onStatusChanged(uri, item.state);
        }
    }

    private void deleteFile(final String uri, final String path) {
        // uri and path are captured so the callback can still report them after the record is
        // gone.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDeleted(uri, path, success);
                }
            }
        }).execute(path);
    }
}
