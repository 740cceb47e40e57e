/*
 * Keeps a map of audio download entries (AudioCacheMap) for whichever cache file is selected, and
 * runs the downloader, loader, saver and updater services by starting them with intents. It
 * follows their progress through four receivers registered on LocalBroadcastManager. Results are
 * re-sent as this service's own local broadcasts, and status changes also go to an optional
 * external listener. Shared state ties the steps together. currentFile and currentCache name the
 * selected map. loadingFile and savingFile block duplicate requests and match result broadcasts.
 * pendingDownloads and activeDownloads keep the service in the foreground while downloads run.
 * lastChangeTime, lastSaveTime and savingTime decide whether a save is due. The static
 * cacheRegistry keeps maps reachable by file name across service instances.
 */
package id.pritafen.laguakustikoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import id.pritafen.laguakustikoffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it in two ways: through the binder from onBind, which calls the public methods
 * directly, and through onStartCommand actions, which route to the same methods.
 */
public class AudioCacheService extends Service implements PendingLoader {

    // --------------------------------------------- Public Methods ------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder wrapping this same instance, so all clients share
        // one currentCache.
        return new ServiceBinder<>(this);
    }

    /**
     * Android runs onCreate before any onStartCommand or onBind, so CachePrefs is initialised
     * before startDownload reads CachePrefs.isConnected. localBroadcast is also set before any
     * receiver or broadcast helper uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        CachePrefs.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is needed only on Android O and later. It is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration, so download progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // currentCache already gets a map from its field initialiser. A fresh map replaces it only
        // when it is null or the shared EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // statusListener is declared after currentCache, so the initialiser could not attach it.
        // It is set here so every status change marks the cache changed and is broadcast.
        currentCache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, which keeps it from being
        // registered twice. onDestroy nulls the fields again after unregistering.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("id.pritafen.laguakustikoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.pritafen.laguakustikoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.pritafen.laguakustikoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.pritafen.laguakustikoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguakustikoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("id.pritafen.laguakustikoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.pritafen.laguakustikoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguakustikoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // savingFile starts empty, so a SAVED broadcast left over from an earlier instance
                // matches nothing.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("id.pritafen.laguakustikoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.pritafen.laguakustikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.pritafen.laguakustikoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguakustikoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // loadingFile starts empty for the same reason: only a load this instance
                // requested is acted on.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("id.pritafen.laguakustikoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.pritafen.laguakustikoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguakustikoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first, so no broadcast runs against a half-torn-down service. savingFile is
     * cleared before saveIfChanged, so a save still running for currentFile does not block this
     * final save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run while currentCache is still set, because saveCache registers that map
        // under currentFile and keeps it reachable after the field is nulled.
        saveIfChanged();
        // The map may stay in the registry. Its listeners are detached so it no longer calls into
        // this destroyed service; switchCache and mergeCache attach them again later.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The service does all work on the main thread by starting helper services. Results come back
     * through the receivers, not through this return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // ACTION_START and ACTION_SET_ITEM only make sure the service is running.
        if (action.equals(ACTION_START)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
            // ignores the empty name and nothing is saved.
            if (cacheFileName == null || cacheFileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    cacheFileName = currentFile;
                }
            }
            // extra = onlyIfChanged
            if (!intent.getBooleanExtra("id.pritafen.laguakustikoffline.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCurrent(cacheFileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            if (cacheFileName == null || cacheFileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    cacheFileName = currentFile;
                }
            }
            // loadFile does nothing when the name is empty or already loading.
            loadFile(cacheFileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.FROM_URI");
            // extra = overwrite
            final boolean overwrite =  intent.getBooleanExtra("id.pritafen.laguakustikoffline.extra.OVERWRITE", false);
            // extra = autoplay
            final boolean autoplay = intent.getBooleanExtra("id.pritafen.laguakustikoffline.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.laguakustikoffline.extra.AUTOPLAY_INTENT");
            // The PendingIntent rides along with the download and is sent when the download
            // finishes with AUTOPLAY set.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(uri);
        }

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all had unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    // ---------------------------------------- AudioCacheService Values for Intents -------------------------------------------

    public final static String ACTION_START = "id.pritafen.laguakustikoffline.AudioCache.action.START";
    /**
     * These are the actions onStartCommand dispatches on. An action not listed here is ignored.
     */
    public final static String ACTION_LOAD_CACHE = "id.pritafen.laguakustikoffline.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SAVE_CACHE = "id.pritafen.laguakustikoffline.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_SET_ITEM = "id.pritafen.laguakustikoffline.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "id.pritafen.laguakustikoffline.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "id.pritafen.laguakustikoffline.AudioCache.action.DELETE";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers in this app's process
     * see them.
     */
    public final static String BROADCAST_LOADED = "id.pritafen.laguakustikoffline.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_SAVED = "id.pritafen.laguakustikoffline.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_DOWNLOADING = "id.pritafen.laguakustikoffline.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "id.pritafen.laguakustikoffline.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DELETED = "id.pritafen.laguakustikoffline.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_STATUS_CHANGED = "id.pritafen.laguakustikoffline.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_ALREADY_IN_CACHE = "id.pritafen.laguakustikoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_CANCELLED = "id.pritafen.laguakustikoffline.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "id.pritafen.laguakustikoffline.AudioCache.broadcast.ERROR";

    /**
     * FILENAME names a cache file. FROM_URI is the download source and also the key of its entry
     * in the map. TO_PATH is the local file path.
     */
    public final static String EXTRA_FILENAME = "id.pritafen.laguakustikoffline.extra.FILENAME";

    public final static String EXTRA_FROM_URI = "id.pritafen.laguakustikoffline.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "id.pritafen.laguakustikoffline.extra.TO_PATH";
    public final static String EXTRA_STATUS = "id.pritafen.laguakustikoffline.extra.STATUS";
    public final static String EXTRA_ERROR_MESSAGE = "id.pritafen.laguakustikoffline.extra.ERROR_MESSAGE";

    /**
     * Name of the SharedPreferences file and the key prefix for names flagged as not found. For
     * example, name a.cache gives key notfound_a.cache.
     */
    protected final static String SHARED_PREF_KEY = "AudioCacheService";
    protected final static String NOT_FOUND_KEY_PREFIX = "notfound_";
    protected final static String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Tags each download with the cache file it was started for, so FileDownloaderReceiver can
     * tell current results from results that belong to another file.
     */
    protected final static String EXTRA_AUDIO_CACHE_FILENAME = "id.pritafen.laguakustikoffline.extra.AUDIO_CACHE_FILENAME";

    // ------------------------------------------------- Data -----------------------------------------

    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the file whose entries currentCache holds. An empty string means none has been
     * selected yet.
     */
    private String currentFile = "";
    /**
     * Name of the load in progress. It blocks a second request for the same name, and load results
     * are matched against it.
     */
    private String loadingFile;
    /**
     * Name of the save in progress, used the same way for saver results.
     */
    private String savingFile;
    /**
     * A load to run once the current save ends. Saver results load it when non-empty, and a load
     * of the same name clears it.
     */
    private String queuedFile = "";

    /**
     * Turns the map's delete callbacks into broadcasts. fileName goes out as FROM_URI and from as
     * TO_PATH on DELETED; a failure becomes an ERROR naming from.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fileName, String from, boolean success) {
            if (success) {
                broadcastDeleted(fileName, from);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, from));
            }
        }
    };


    /**
     * Field initialisers run in textual order. deleteListener is declared above, so it is already
     * non-null when this map is built.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Every status change updates lastChangeTime so the next save check sees it. The change is
     * then broadcast with the enum name and the URI, and finally passed to externalListener if one
     * is set.
     */
    private PendingLoader.StatusListener statusListener = new PendingLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheState status) {
            markChanged();
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra("id.pritafen.laguakustikoffline.extra.FILE", filename);
            localBroadcast.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * The same size is passed to every new AudioCacheMap, both here and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles loader results for two kinds of load. Plain loads must match currentFile or
     * loadingFile. Loads flagged MERGE_AND_DELETE come from mergeAndDelete and go to mergeCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("id.pritafen.laguakustikoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // A merge load does not touch loadingFile, so it can run beside a plain load.
                    if (intent.getBooleanExtra("id.pritafen.laguakustikoffline.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // Here loadingFile still equals fileName. If no map is registered under
                        // the name, the loadFile call inside switchCache is skipped, and a fresh
                        // map with the gathered entries is used.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        markChanged();
                        broadcastLoaded(fileName);
                        // Clearing this afterwards allows the same name to be loaded again later.
                        loadingFile = "";
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("id.pritafen.laguakustikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that cannot be found is flagged in preferences, so mergeAndDelete
                // skips that name from then on.
                if (intent.getBooleanExtra("id.pritafen.laguakustikoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("id.pritafen.laguakustikoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped silently. Only the plain load in progress
                // reports one.
                if (!intent.getBooleanExtra("id.pritafen.laguakustikoffline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * An event is handled when its tag equals currentFile or its URI is already in currentCache. A
     * missing tag never counts as current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String eventCurrentFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isForCurrentFile =
                    eventCurrentFile != null && eventCurrentFile.equals(AudioCacheService.this.currentFile);

            if ("id.pritafen.laguakustikoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI is added to pendingDownloads here too, so a download started before
                    // the service restarted still ends with finishDownload.
                    if (isForCurrentFile || currentCache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setStatus(fromUri, CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    final boolean shouldProcess = isForCurrentFile || currentCache.contains(fromUri);
                    if (shouldProcess) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status, so a status listener
                        // already sees the entry as downloaded.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("id.pritafen.laguakustikoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.laguakustikoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // don't care if it was cancelled
                                }
                            }
                        }

                        // wasPending must be read before removePending, because removal makes
                        // isPendingDownload false. finishDownload then balances the foreground
                        // start counted for this download.
                        boolean wasPending = isForCurrentFile || isPendingDownload(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) finishDownload();
                    }
                    // This runs even when the event was also handled above. requestSetDownloaded
                    // returns early for a missing tag, so only tagged downloads of another file
                    // reach the updater.
                    if (!isForCurrentFile) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        requestSetDownloaded(eventCurrentFile, fromUri, path, intent);
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    final boolean shouldProcess = isForCurrentFile || currentCache.contains(fromUri);
                    if (shouldProcess) {
                        // Byte counts are narrowed to int for setProgress, and both default to 0
                        // when absent. For example, 5,000,000 of 10,000,000 fits an int and shows
                        // half done.
                        final long progressBytes = intent.getLongExtra("id.pritafen.laguakustikoffline.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("id.pritafen.laguakustikoffline.extra.TOTAL_BYTES", 0L);

                        String content = "";
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            // The notification shows only the last path segment. For example,
                            // /x/song.mp3 shows song.mp3.
                            content = fileNameOf(path);
                        }
                        // The builder is shared, so the content text set here stays on it until
                        // startDownload resets it.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(content)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The same id as startForeground, so each update replaces the foreground
                        // notification and adds no new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    final boolean shouldProcess = isForCurrentFile || currentCache.contains(fromUri);
                    if (shouldProcess) {
                        // Only the status changes. The downloaded flag and path are left as they
                        // were.
                        currentCache.setStatus(fromUri, CacheState.CANCELLED);
                        boolean wasPending = isForCurrentFile || isPendingDownload(fromUri);
                        removePending(fromUri);
                        if (wasPending) finishDownload();
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    final boolean shouldProcess = isForCurrentFile || currentCache.contains(fromUri);
                    if (shouldProcess) {
                        currentCache.setStatus(fromUri, CacheState.ERROR);
                        // A non-empty message is sent with the URI. Without one, broadcastError
                        // sends a generic error with an empty FILE.
                        final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            errorIntent.putExtra("id.pritafen.laguakustikoffline.extra.FILE", fromUri);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = isForCurrentFile || isPendingDownload(fromUri);
                        removePending(fromUri);
                        if (wasPending) finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose name equals savingFile. After any outcome the slot is freed and a
     * queued load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("id.pritafen.laguakustikoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR the
                    // changes still count as unsaved, and the next saveIfChanged tries again.
                    markSaved();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcast.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // The queued load starts only after the save ends, so it cannot race the
                        // save of the map being replaced.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED requests sent by requestSetDownloaded. KEY carries the
     * download URI and PATH its file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("id.pritafen.laguakustikoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String cacheKey = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    final String cachePath = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("id.pritafen.laguakustikoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.laguakustikoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // don't care if it was cancelled
                            }
                        }
                    }
                    // If this service counted the URI as pending, the foreground count is
                    // released. DOWNLOADED is broadcast in both branches.
                    if (isPendingDownload(cacheKey)) {
                        removePending(cacheKey);
                        broadcastDownloaded(cacheKey, cachePath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(cacheKey, cachePath);
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String cacheKey = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    // A failed or cancelled update still releases a pending URI, so the foreground
                    // count cannot stay raised.
                    if (isPendingDownload(cacheKey)) {
                        removePending(cacheKey);
                        finishDownload();
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String cacheKey = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (isPendingDownload(cacheKey)) {
                        removePending(cacheKey);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Each call raises activeDownloads by one and must be matched by exactly one finishDownload;
     * otherwise the service stays in the foreground.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Needs a non-empty tag, URI and path. All extras of the downloader intent are copied,
     * including AUTOPLAY and AUTOPLAY_INTENT, so the updater's SAVED broadcast can carry them
     * back. The tag, KEY and PATH are then set explicitly.
     */
    private void requestSetDownloaded(String fileName, String fromUri, String path, Intent intent) {
        if (fileName == null || fileName.isEmpty() || fromUri == null || fromUri.isEmpty()
                || path == null || path.isEmpty()) {
            return;
        }

        final Intent updaterIntent = new Intent("id.pritafen.laguakustikoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        updaterIntent.putExtra("id.pritafen.laguakustikoffline.extra.KEY", fromUri);
        updaterIntent.putExtra("id.pritafen.laguakustikoffline.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * The registry is static, so entries outlive a service instance. A null cache removes the
     * name, a second put for a name replaces the first, and an empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name never registered.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * apply writes in the background. isMarkedNotFound reads the same preferences and returns true
     * for the name right away.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_KEY_PREFIX.concat(fileName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only one save per name runs at a time. Saving a different name replaces savingFile, so the
     * earlier save's result no longer matches. The map is registered first so it is reachable by
     * name through findCache while the save runs.
     */
    private void saveCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFile)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.registerCache(fileName, map);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    savingFile = fileName;
                    // The start time, not the finish time, becomes lastSaveTime in markSaved.
                    savingTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * With merge true, entries from the in-memory map are copied into the target map. With merge
     * false, the in-memory map is simply dropped, so callers save it first. An unregistered name
     * starts from a new map, holding the in-memory entries when merging, and a load request, and
     * the LOADED broadcast later merges the loaded entries in. currentFile changes last.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        if (cache == null) {
            // The old map is kept so its entries can be merged into the fresh map when merge is
            // true.
            final AudioCacheMap gathered = currentCache;
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            if (merge && gathered != null) {
                currentCache.merge(gathered);
            }
            currentCache.statusListener = statusListener;
            // Registered before loadFile, so findCache can find this map under the name while the
            // load runs.
            AudioCacheService.registerCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            // onDestroy nulls the listeners of a map that may still be registered, so they are
            // attached again whenever a registered map is adopted.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself.
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFile = fileName;
    }

    /**
     * An empty name returns false without reading preferences.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                result = sharedPreferences.getBoolean(NOT_FOUND_KEY_PREFIX.concat(fileName), false);
            }
        }
        return result;
    }

    /**
     * Returns true only when a map is registered under a name other than currentFile. Example:
     * with currentFile b, merging a gives a's map b's entries. It then becomes currentCache under
     * b, a's file is deleted, a is flagged not found, and a leaves the registry.
     */
    private boolean mergeCache(String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFile)) {
                AudioCacheMap map = AudioCacheService.findCache(fileName);
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;
                    if (map != currentCache && currentCache != null) {
                        map.merge(currentCache);
                    }
                    currentCache = map;
                    AudioCacheService.registerCache(currentFile, currentCache);
                    // getFileStreamPath resolves the name in the app's private files directory.
                    File cacheFile = getFileStreamPath(fileName);
                    final String cacheAbsPath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        // The delete runs in the background and its outcome is not used. The
                        // merged entries already live in currentCache.
                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                            }
                        });
                        // is fire and forget, ok.
                        task.execute(cacheAbsPath);
                    }
                    // The flag is set even if the delete fails, so mergeAndDelete never asks for
                    // this name again.
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    if (cacheRegistry != null) {
                        cacheRegistry.remove(fileName);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Saves under currentFile. Nothing is written when that name is empty or a save of it is
     * already running.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFile, currentCache);
        }
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Registers the map and then saves it. selectFile calls this before switching, so the map can
     * be found by name later.
     */
    private void saveCurrentCache() {
        AudioCacheService.registerCache(currentFile, currentCache);
        saveCurrent(currentFile);
    }

    /**
     * A save holds the changes made before it started; later ones still count as unsaved.
     */
    private void markSaved() {
        // Example: a save starts at 2000, a status change follows at 2500, then SAVED arrives.
        // lastSaveTime becomes 2000, which is below 2500, so the change still counts as unsaved.
        lastSaveTime = savingTime;
    }

    /**
     * One builder is built lazily and reused for every download notification. Callers set content
     * text each time, because earlier text stays on it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set goes back to null when it empties. isPendingDownload and addPendingDownload both
     * handle null.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads leave activeDownloads at 2. The first finish leaves 1 and the
     * notification stays. The second reaches 0, saves if changed and leaves the foreground,
     * removing the notification. Clamping at 0 keeps extra calls from going negative.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Backslash is tried only when there is no slash. A path with neither separator comes back
     * whole.
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int n = path.lastIndexOf('/');
        if (n < 0) {
            n = path.lastIndexOf('\\');
        }
        return (n >= 0) ? path.substring(n + 1) : path;
    }

    private void saveCurrent(String fileName) {
        saveCache(fileName, currentCache);
    }

    /**
     * When non-null, it gets every status change after the local broadcast has gone out.
     */
    private PendingLoader.StatusListener externalListener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download this service started or saw start. Null while empty.
     */
    private Set<String> pendingDownloads;
    /**
     * The number of foreground starts not yet matched by finishDownload.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate and used by every broadcast helper and receiver registration.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * These are System.currentTimeMillis readings and all start at 0. savingTime is the start of
     * the latest save request.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingTime;

    /**
     * The set is created lazily. Adding a URI twice leaves a single entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Starts the loader with no merge flag, so its result goes to the plain path of
     * AudioCacheLoaderReceiver. Asking again for the name already loading does nothing.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * FILE is empty, so receivers cannot tell which file failed. Use broadcastErrorMessage when a
     * name and text are known.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.laguakustikoffline.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sends BROADCAST_ERROR with the message and the name or URI under FILE.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("id.pritafen.laguakustikoffline.extra.FILE", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, and both carry the name as FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent for downloader results and for updater results alike.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent by deleteCached and by the map's delete listener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the URI. A null URI is never pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // --------------------------------- PublicService Interface --------------------------------------

    public final boolean download(String fromUri) {
        // Downloads without overwrite or autoplay. See startDownload for the returned value.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * fileName must not be null. Nothing happens for an empty name, a name flagged not found, or
     * the current file. Otherwise the loader starts with MERGE_AND_DELETE, and mergeCache folds
     * the result in later.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !AudioCacheService.isMarkedNotFound(this, fileName)) {
            if (!fileName.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra("id.pritafen.laguakustikoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * fileName must not be null. Picking the current name does nothing. On the first pick,
     * currentFile is empty, so the in-memory entries move into the chosen file's map without a
     * save. Later picks save the old map under its own name first, then switch without merging.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Without a map, returns CacheItem.empty(), not null.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * True when the URI has an entry in the current map, whether downloaded or not.
     */
    public final boolean isRegistered(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    /**
     * Reads the map's downloaded flag only. It does not check that the file exists.
     */
    public final boolean hasCachedFile(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    public final String getCacheKey(String fromUri) {
        if (currentCache != null) {
            return currentCache.getKey(fromUri);
        }
        return "";
    }

    /**
     * Joins the current map's directory with the given name.
     */
    public final String getCachePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * If the URI is already pending, returns true without a second foreground start. Otherwise
     * foreground starts before any check, and ends again at once when no download follows.
     * Returns true when the file is already cached and present, or when a download was requested.
     * Returns false when offline, for an empty URI, or without a map.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A duplicate request for a pending URI is accepted without counting a second foreground
        // start.
        if (isPendingDownload(fromUri)) return true;
        // Foreground starts before any check, so every exit below except the pending one must call
        // finishDownload.
        startDownloadForeground(getNotificationBuilder()
                .setContentText("")
                .build());
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Overwrite skips this branch. A missing file falls through and is downloaded
                // again.
                if (!overwrite && currentCache.isDownloaded(fromUri)) {
                    final String toPath = currentCache.getPath(fromUri);
                    final File file = new File(toPath);
                    if (file.exists()) {
                        currentCache.setStatus(fromUri, CacheState.READY);
                        broadcastAlreadyCached(fromUri, toPath);
                        finishDownload();
                        return true;
                    }
                }
                // When offline, nothing is queued and the code falls through to the final
                // finishDownload.
                if (CachePrefs.isConnected()) {
                    // The QUEUED status goes through statusListener, marking the map changed. The
                    // directory is created and the path stored before the intent reads it back.
                    currentCache.setStatus(fromUri, CacheState.QUEUED);
                    new File(currentCache.getDirectory()).mkdirs();
                    final String toPath = currentCache.createPath(fromUri);
                    currentCache.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
                    intent.putExtra("id.pritafen.laguakustikoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("id.pritafen.laguakustikoffline.extra.AUTOPLAY", autoplay);
                    // currentFile tags the download so results can still be routed to the right
                    // map after a file switch.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    intent.putExtra("id.pritafen.laguakustikoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("id.pritafen.laguakustikoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("id.pritafen.laguakustikoffline.extra.OVERWRITE", overwrite);
                    final ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("id.pritafen.laguakustikoffline.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptable);
                    startService(intent);
                    // The foreground count raised above stays until a downloader or updater result
                    // calls finishDownload for this URI.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Returns true whenever the entry was downloaded, even before the background delete ends or
     * when its path is empty. A missing file resets the entry at once. The callback uses
     * currentCache as it is when the callback runs.
     */
    public final boolean deleteCached(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (currentCache.isDownloaded(fromUri)) {
                final String filePath = currentCache.getPath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        // is fire and forget, ok.
                        task.execute(filePath);
                    } else {
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Pinning is stored as the map's downloaded flag, the same flag hasCachedFile and deleteCached
     * read.
     */
    public final void setItemPinned(String fromUri, boolean pinned) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, pinned);
        }
    }

    /**
     * Each setter below changes nothing without a map. Status changes still go through
     * statusListener and so count as unsaved changes.
     */
    public final void setItemProgressStatus(String fromUri, int progress, CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request. The status and pending count change
     * only when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                final CacheState status = currentCache.getStatus(fromUri);
                if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("id.pritafen.laguakustikoffline.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra("id.pritafen.laguakustikoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Both values are System.currentTimeMillis readings. A change in the same millisecond as a
     * save's start counts as saved, for example a change and a save both at 1000 gives false.
     */
    private boolean hasChangedSinceSave() {
        // Both start at 0, so a new service reports no change until markChanged runs, and
        // onDestroy then saves nothing.
        return lastChangeTime > lastSaveTime;
    }

}
