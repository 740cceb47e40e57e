/*
 * Runs playlist jobs one at a time on a background worker: loading a saved playlist file,
 * expanding the current playlist with tracks read from string-array resources, and saving the
 * current playlist to a file. Each job moves a status through PlaylistStatus values, keeps it in a
 * field and writes it to shared preferences, so the static helpers can report it from any context.
 * Results go out as local broadcasts carrying the file name, playlist id or status name. The last
 * loaded or expanded playlist is held in a static field, and AudioService is also told about it. A
 * cancel request takes effect as soon as it arrives, flagging the loader and expander, instead of
 * waiting its turn in the queue.
 */
package id.pritafen.laguakustikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442749_PlaylistManager extends IntentService {
    /**
     * Actions this service accepts, matched in onHandleIntent and onStartCommand.
     */
    private static final String action_load = "id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.action.LOAD";
    private static final String action_expand = "id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.action.EXPAND";
    private static final String action_save = "id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.action.SAVE";
    private static final String action_cancel = "id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.action.CANCEL";
    /**
     * The shared preferences file holding the status under the key below, so readStatus can read
     * it without a running instance.
     */
    private static final String prefs_name = "id.pritafen.laguakustikoffline.Audio442749.PlaylistManager";
    private static final String pref_status = "STATUS";
    private static final String extra_filename = "id.pritafen.laguakustikoffline.PlaylistManager.extra.FILENAME";
    private static final String extra_file_resource_id = "id.pritafen.laguakustikoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_title_resource_id = "id.pritafen.laguakustikoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_description_resource_id = "id.pritafen.laguakustikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_track_type_resource_id = "id.pritafen.laguakustikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_max_age_millisecs = "id.pritafen.laguakustikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_save_after_expanding = "id.pritafen.laguakustikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extra_status = "id.pritafen.laguakustikoffline.PlaylistManager.extra.STATUS";
    private static final String extra_playlist_id = "id.pritafen.laguakustikoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcast actions, all built on getActionPrefix; they are sent through the local
     * broadcaster, so only receivers in this app see them.
     */
    private static final String action_playlist_loaded = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String action_playlist_could_not_be_loaded = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String action_playlist_error = getActionPrefix() + "broadcast.ERROR";
    private static final String action_playlist_expanded = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String action_playlist_saved = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Set in onCreate; every broadcast helper relies on it being non-null.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread in onHandleIntent assigns these, while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistLoader loader;
    // Reference to the current playlist.
    private static Playlist currentPlaylist;
    // Current manager status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Track whether we've been cancelled so we can check and cancel at various stages.
    private volatile boolean cancelled;

    public Audio442749_PlaylistManager() {
        super("Audio442749_PlaylistManager");
    }
    
    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so a load intent
     * built here accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(action_load, null, context, Audio442749_PlaylistManager.class);
        intent.putExtra(extra_filename, filename);
        intent.putExtra(extra_max_age_millisecs, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist, or null when the file is stale, missing, unreadable, cancelled or
     * failed; the status is set to say which, except on cancel or failure, where it stays as the
     * caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time the load itself takes is not counted in the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled or failed load, no status is set and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the saved timestamp is later than now and is treated as
                    // stale too. Example: maxAge 86,400,000 and a file saved 90,000,000 ms ago
                    // gives STALE and null.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the last status any instance wrote, or UNKNOWN if none was stored. A stored string
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(pref_status)) {
            status = PlaylistStatus.valueOf(prefs.getString(pref_status, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return "id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null or empty file name skips saving and ends with ERROR_SAVING plus an error broadcast; a
     * successful save returns early so that error path is not reached.
     */
    private void savePlaylist(Playlist list, String fname) {
        if (list != null && fname != null && !"".equals(fname)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            
            try {
                // An IOException from here falls through to the same ERROR_SAVING path as a bad
                // name.
                loader.save(this, fname);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fname);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fname, null);
    }
    
    /**
     * Keeps the field and the stored copy in step, so readStatus and the status field agree after
     * each call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Also save the current status in the shared preferences.
        writeStatus(pref_status, status);
    }
    
    private void broadcastSaved(String fname) {
        Intent intent = new Intent();
        intent.setAction(action_playlist_saved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_filename, fname);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously on the calling thread, so a readStatus call made after setStatus
     * returns sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the status name current at the time of the call, so callers set the error or cancel
     * status first; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fname, String id) {
        Intent intent = new Intent();
        intent.setAction(action_playlist_error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_status, status.name());
        if (fname != null) {
            intent.putExtra(extra_filename, fname);
        }
        if (id != null) {
            intent.putExtra(extra_playlist_id, id);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks use the stored status, so they reflect the last value written rather than
     * whether a job is running right now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A loader running a save is not cancelled here while the status is SAVING; other pending
        // or running loads are flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one after another on a single worker thread, so a load,
     * expand and save never overlap.
     */
    @Override protected void onHandleIntent(Intent intent) {
        String fileToSave;
        if (intent != null) {
            String action = intent.getAction();
            if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fname = intent.getStringExtra(extra_filename);
                // When no max age extra is present the default is one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms; intents from createLoadIntent pass 0 instead.
                long maxAge = intent.getLongExtra(extra_max_age_millisecs, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (fname != null && !"".equals(fname)) {
                    playlist = loadPlaylist(fname, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fname, null);
                    return;
                }
                
                // A cancel in onStartCommand may set any of these flags while the load runs, so
                // all are checked before a success or failure result is announced.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(action_playlist_loaded);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the current one, which the expand and save
                        // actions later use.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(extra_filename, fname);
                        loadedIntent.putExtra(extra_playlist_id, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(action_playlist_could_not_be_loaded);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell the reasons apart.
                        loadedIntent.putExtra(extra_status, status.name());
                        loadedIntent.putExtra(extra_filename, fname);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fname, null);
                }
            } else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds on the current playlist; with none set it ends at once with
                // ERROR_EXPANDING.
                Playlist parentPlaylist = currentPlaylist;
                String parent;
                int fileRsId;
                int titleRsId;
                int descRsId;
                int typeRsId;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                boolean saveAfterExpanding;
                if (parentPlaylist != null) {
                    parent = parentPlaylist.id;
                    // Missing resource ids arrive as 0 and are passed unchanged to getStringArray
                    // below.
                    fileRsId = intent.getIntExtra(extra_file_resource_id, 0);
                    titleRsId = intent.getIntExtra(extra_title_resource_id, 0);
                    descRsId = intent.getIntExtra(extra_description_resource_id, 0);
                    typeRsId = intent.getIntExtra(extra_track_type_resource_id, 0);
                    fileToSave = intent.getStringExtra(extra_filename);
                    // Only an empty name turns saving off here; a null name with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileToSave) && intent.getBooleanExtra(extra_save_after_expanding, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // parentPlaylist is non-null at this point, so the else branch runs only when a
                // cancel has already arrived.
                if (!cancelled && parentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the parent's id and title and copies its
                        // category, album, author, artwork and owner class, then gets the resource
                        // tracks added.
                        expander = new Playlist.Builder(parentPlaylist.id, parentPlaylist.title);
                        if (expander != null) {
                            files = res.getStringArray(fileRsId);
                            titles = res.getStringArray(titleRsId);
                            descriptions = res.getStringArray(descRsId);
                            trackTypes = res.getStringArray(typeRsId);
                            expander.category = parentPlaylist.category;
                            expander.album = parentPlaylist.album;
                            expander.author = parentPlaylist.author;
                            expander.artwork = parentPlaylist.artwork;
                            expander.ownerClassName = parentPlaylist.ownerClassName;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylist.id);
                    return;
                }
                
                // Checks the builder's own cancel flag, which onStartCommand or onDestroy may set
                // while addTracks runs.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the static field
                        // changes and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(action_playlist_expanded);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(extra_playlist_id, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);

                        // Saving runs after the expanded broadcast, so receivers may see EXPANDED
                        // followed by a saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parent);
                }
            } else if (action_save.equals(action)) {
                // Saves whatever playlist is current; if none was loaded or expanded yet,
                // savePlaylist gets null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(extra_filename));
            } else if (action_cancel.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, which lets a cancel reach a job the worker is still running.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Sets the flag checked in onHandleIntent, flags any loader and cancels any expander,
            // then asks the service to stop.
            if (action_cancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
