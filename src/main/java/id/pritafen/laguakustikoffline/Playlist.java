/*
 * Holds an ordered track list with a current index and, in shuffle mode, a separate play order
 * that next() and previous() walk through via positionOf() and indexAt(). Builder gathers tracks
 * from string arrays, expanding .m3u entries in place, and build() publishes the result under
 * LOCK. PlaylistLoader writes the same fields as JSON with a timestamp and reads them back. A
 * static application context is taken from whichever call last supplied one, so a Builder made
 * without a Context can still read assets once some other call has run.
 */
package id.pritafen.laguakustikoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a current index and a play order. The screens, the
 * PlaylistManagers and AudioService share instances; Builder makes them, PlaylistLoader saves and
 * loads them.
 */
public class Playlist {

    /**
     * ALL_TRACKS wraps in both directions; ONE_TRACK repeats a completed track and lets a manual
     * next() wrap; OFF stops at either end.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /**
     * COMPLETED: the track played to its end. MANUAL: the user asked for the next one.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Playlists are built and loaded on a manager's worker thread and used on the main thread.
     * They are published under this lock, and sync() takes it to see them whole.
     */
    private static final Object LOCK = new Object();

    /**
     * The application context, kept from every call that is handed one. A Builder made by a
     * manager with (id, title) has no context of its own and reads "playlist" assets through it.
     */
    private static Context appContext;

    public String id;
    public String title;
    public String description;
    public String author;
    public String album;
    public String artwork;
    public String category;
    /** Asset folder the item uris are relative to; null when they are full asset paths. */
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * A private copy of the constructor's list, so later changes to a Builder's list do not reach
     * the playlist.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex() keeps the value in range or -1.
     */
    private int currentIndex = -1;
    /** Item indexes in shuffled play order; null until shuffle() runs. */
    private int[] order;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
    }

    private static void remember(Context c) {
        // A null context is ignored and the last one kept; when getApplicationContext() gives
        // null, the given context itself is stored.
        if (c != null) {
            Context app = c.getApplicationContext();
            appContext = app != null ? app : c;
        }
    }

    /**
     * Makes playlists published by another thread visible to the caller.
     */
    public static void sync() {
        // Entering and leaving the monitor pairs with build() and load(), which publish under the
        // same lock, so the fields they set are seen by the caller.
        synchronized (LOCK) {
            // the lock itself is the point
        }
    }

    /**
     * True when the arrays hold a "playlist" entry with a file, which the manager must expand.
     */
    public static boolean isExpandable(Context c, int typesArr, int filesArr) {
        remember(c);
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesArr);
        String[] files = res.getStringArray(filesArr);
        // Entries are paired by position, and the loop stops at the shorter array, so a type
        // without a file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PLAYLIST
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist p) {
        // Matches by identity or by an equal non-null id; two distinct playlists with null ids
        // never match.
        return p != null && (p == this || (id != null && id.equals(p.id)));
    }

    /**
     * Same items in the same order.
     */
    public boolean hasSameTracks(Playlist p) {
        // Sizes are checked first, so the loop can index both lists.
        if (p == null || p.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameItem(p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same id, title, folder, tracks and current index.
     */
    public boolean contentEquals(Object o) {
        // Separate from equals(), which stays identity. Play order, modes and metadata other than
        // title and folder are not compared.
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        return TextUtils.equals(id, p.id) && TextUtils.equals(title, p.title)
                && TextUtils.equals(folder, p.folder) && hasSameTracks(p)
                && currentIndex == p.currentIndex;
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so the others all
     * play after it.
     */
    public void shuffle() {
        // Builds 0..size-1, shuffles it and, when a track is current, moves that track to the
        // front. Example: size 4, current 2, shuffled [3,2,0,1]; removing 2 and inserting it at 0
        // gives [2,3,0,1].
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            l.add(i);
        }
        Collections.shuffle(l);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object); remove(int) would drop the element at that
            // position instead.
            l.remove(Integer.valueOf(currentIndex));
            l.add(0, currentIndex);
        }
        order = new int[l.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = l.get(i);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentIndex is -1 when no track is set.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared with isSameItem, so among duplicates the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Rebuilds the order when it is missing or was made for a different track count, so
        // indexAt() and positionOf() always see an order whose length is size().
        if (order == null || order.length != size()) {
            shuffle();
        }
        return true;
    }

    /** Item index at a position of the play order. */
    private int indexAt(int position) {
        // position must be in 0..size()-1; in sequential mode a position and an index are the
        // same.
        return shuffled() ? order[position] : position;
    }

    /** Position of an item index in the play order, -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // A linear search, because order maps positions to indexes and not the other way round.
        if (shuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    /**
     * Moves to the next track in play order; with none current, to the first. A COMPLETED track
     * on ONE_TRACK stays. After the last track COMPLETED wraps only on ALL_TRACKS, MANUAL on any
     * repeat mode but OFF. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return false;
        }
        // Repeats by leaving currentIndex unchanged and returning true; with no current track it
        // falls through to normal advancing.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, position is -1, so position + 1 = 0 moves to the first track in
        // play order.
        int position = positionOf(currentIndex);
        if (position + 1 < n) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        // Reached at the end of the order, e.g. position 4 of 5 tracks. Without a wrap,
        // currentIndex stays on the last track and false is returned.
        boolean wrap = reason == AdvanceReason.COMPLETED ?
                repeatMode == RepeatMode.ALL_TRACKS : repeatMode != RepeatMode.OFF;
        if (wrap) {
            currentIndex = indexAt(0);
        }
        return wrap;
    }

    /**
     * Moves to the previous track in play order; with none current, to the first. At the first it
     * wraps to the last only on ALL_TRACKS, else returns false.
     */
    public boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        // No current track goes to the first track rather than the last.
        if (position == -1) {
            currentIndex = indexAt(0);
        } else if (position > 0) {
            currentIndex = indexAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps to the last position in play order: with 5 tracks, indexAt(4).
            currentIndex = indexAt(n - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Collects tracks and makes a Playlist. A "playlist" entry is expanded in place into the
     * tracks its .m3u file lists. cancel() stops an expansion between lines and entries.
     */
    public static class Builder {
        /**
         * PENDING between calls, RUNNING inside addTracks(), DONE after build(); a cancel makes
         * isPending() and isRunning() false whatever the state.
         */
        private enum State { PENDING, RUNNING, DONE }

        /** The playlist id. */
        public String name;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String album;
        public String artwork;
        public String category;

        /**
         * Null for a Builder made from a Context; only the (id, title) constructor sets it.
         */
        private final String title;
        /**
         * Null for the (id, title) constructor, which then reads assets through the shared
         * appContext.
         */
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        /**
         * volatile, so a cancel() from another thread is seen by the loops in addTracks() and
         * expand().
         */
        private volatile boolean cancelled;

        public Builder(Context context) {
            this.context = context;
            this.title = null;
            remember(context);
        }

        /**
         * Does not touch appContext, so asset reading depends on an earlier call having supplied
         * one.
         */
        public Builder(String id, String title) {
            this.context = null;
            this.name = id;
            this.title = title;
        }

        public boolean isPending() {
            return !cancelled && state == State.PENDING;
        }

        public boolean isRunning() {
            return !cancelled && state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Adds the tracks named by four string-array resources.
         */
        public Builder addTracks(Context c, int files, int titles, int descriptions, int types) {
            remember(c);
            Resources res = c.getResources();
            return addTracks(c, res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Adds one track per file. Titles, descriptions and types may be shorter than files; a
         * missing type is an asset.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                                 String[] types) {
            // Falls back to the shared appContext. If none was ever recorded, asset .m3u lists
            // cannot be opened and add nothing, while plain tracks need no context.
            return addTracks(context != null ? context : appContext, files, titles, descriptions,
                    types);
        }

        private Builder addTracks(Context c, String[] files, String[] titles,
                                  String[] descriptions, String[] types) {
            // State goes back to PENDING at the end even after a cancel, but isPending() then
            // reports false through the cancelled flag.
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.fromString(at(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    // The entry's own title is not used; expanded tracks take their titles from
                    // #EXTINF lines and share the entry's description.
                    expand(c, files[i], at(descriptions, i));
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            state = State.PENDING;
            return this;
        }

        private static String at(String[] a, int i) {
            // A null array, or an index past its end, gives null, so shorter optional arrays act
            // as padded with nulls.
            return a != null && i < a.length ? a[i] : null;
        }

        /**
         * Reads an .m3u list (an asset path, or an http(s) address) and adds the tracks it names:
         * "#EXTINF:secs,title" gives the next track's title, other "#" lines are skipped, a web
         * address is a web file and any other path a full asset path. Each track gets the
         * entry's description. A list that cannot be read adds nothing.
         */
        private void expand(Context c, String path, String description) {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(open(c, path), StandardCharsets.UTF_8))) {
                // Holds the latest #EXTINF title; it is cleared after each track, so it applies to
                // one track only.
                String title = null;
                String line;
                while (!cancelled && (line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: '#EXTINF:215,Song A' gives the title 'Song A'; with no comma
                        // the title is null.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(line, title, description,
                                AudioItem.isWebUrl(line) ? AudioItem.Type.WEB_FILE
                                        : AudioItem.Type.ASSET));
                        title = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private static InputStream open(Context c, String path) throws IOException {
            if (AudioItem.isWebUrl(path)) {
                // Web lists are fetched on the calling thread with URL.openStream(), with no
                // timeouts set here.
                return new URL(path).openStream();
            }
            // With no context, an asset path fails as a FileNotFoundException, which expand()
            // catches.
            if (c == null) {
                throw new FileNotFoundException(path);
            }
            return c.getAssets().open(path);
        }

        public Playlist build() {
            Playlist p;
            // Creation and field setup happen under LOCK and pair with sync() on the reading
            // thread.
            synchronized (LOCK) {
                p = new Playlist(name, title, items);
                p.loadMode = loadMode;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                p.ownerClassName = ownerClassName;
                p.description = description;
                p.author = author;
                p.album = album;
                p.artwork = artwork;
                p.category = category;
            }
            // Set outside the lock; neither isPending() nor isRunning() reports true once it is
            // DONE.
            state = State.DONE;
            return p;
        }
    }

    /**
     * Saves a playlist with its timestamp as JSON in a file of the app's files dir, and loads it
     * back. Setting state to CANCELLED stops a load or save that has not written its result yet.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so another thread can set CANCELLED and have load() and save() see it at their
         * checks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in System.currentTimeMillis() terms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void finish() {
            // Only RUNNING becomes DONE, so a CANCELLED set by another thread during the work is
            // kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, one that cannot be read or
         * parsed an IOException.
         */
        public void load(Context c, String filename) throws IOException {
            remember(c);
            // A loader that is already cancelled does nothing and throws nothing, and its state
            // stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        c.openFileInput(filename), StandardCharsets.UTF_8))) {
                    String line;
                    // Cancellation is checked between lines; lines are rejoined with '\n', which
                    // the JSON parser accepts as whitespace.
                    while (!isCancelled() && (line = r.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                }
                // Returns before parsing, so the previous playlist and timestamp stay unchanged.
                if (isCancelled()) {
                    return;
                }
                JSONObject o = new JSONObject(sb.toString());
                Playlist p = fromJson(o);
                // timestamp and playlist are set together under LOCK, so a reader using sync()
                // sees a matching pair.
                synchronized (LOCK) {
                    // A file without a numeric timestamp throws JSONException here, after the
                    // playlist has parsed, and the load ends FAILED.
                    timestamp = o.getLong("timestamp");
                    playlist = p;
                }
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context c, String filename) throws IOException {
            remember(c);
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // The time is taken before serialising, but it is stored only after the write
                // succeeds.
                long now = System.currentTimeMillis();
                // Needs a playlist, either from the constructor or from an earlier load; with
                // none, toJson throws a NullPointerException.
                JSONObject o = toJson(playlist);
                o.put("timestamp", now);
                byte[] data = o.toString().getBytes(StandardCharsets.UTF_8);
                // Last cancel check; once writing starts, the file is written in full.
                if (isCancelled()) {
                    return;
                }
                // MODE_PRIVATE replaces any earlier file of that name in the app's files dir.
                try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                // Set only after the bytes are written, so a failed write keeps the old value.
                timestamp = now;
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /**
         * The loaded playlist (or the one handed to the constructor); null before a load.
         */
        public Playlist getPlaylist(Context c) {
            remember(c);
            return playlist;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are absent from the
            // file and come back as null through optString(key, null).
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("author", p.author);
            o.put("album", p.album);
            o.put("artwork", p.artwork);
            o.put("category", p.category);
            o.put("folder", p.folder);
            o.put("ownerClassName", p.ownerClassName);
            // Modes are stored by name, not ordinal, so reordering the constants keeps old files
            // readable but renaming one does not.
            o.put("loadMode", p.loadMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            JSONArray tracks = new JSONArray();
            // Reads p's private items directly; the current index, play order and playerState are
            // not saved.
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("album", item.album);
                t.put("artist", item.artist);
                t.put("year", item.year);
                t.put("type", item.type.name());
                tracks.put(t);
            }
            o.put("tracks", tracks);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            // A loaded playlist starts with no current track, no play order and playerState
            // Stopped.
            Playlist p = new Playlist(o.optString("id", null), o.optString("title", null), items);
            p.description = o.optString("description", null);
            p.author = o.optString("author", null);
            p.album = o.optString("album", null);
            p.artwork = o.optString("artwork", null);
            p.category = o.optString("category", null);
            p.folder = o.optString("folder", null);
            p.ownerClassName = o.optString("ownerClassName", null);
            // The three modes are required; a missing or unknown name fails the load.
            p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            return p;
        }
    }
}
