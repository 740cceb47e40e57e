/*
 * Marks one key as downloaded in a chosen cache file's map and saves that file, on the
 * IntentService worker thread. It reuses AudioCacheSaver.startInForeground with its own
 * notification id. The answer goes out as a local broadcast that carries all the request's extras
 * back.
 */
package id.pritafen.laguakustikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import id.pritafen.laguakustikoffline.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED marks
 * KEY downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the file's
 * saved one, else a new one) and saves that file. It answers SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). Started as a foreground service, it shows
 * its notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "id.pritafen.laguakustikoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "id.pritafen.laguakustikoffline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "id.pritafen.laguakustikoffline.extra.";
    private static final int NOTIFICATION_ID = 4402;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing and sends no answer.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // The registered map is preferred, so the change reaches both the map in use and the
            // file.
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new map; a damaged one throws
                    // IllegalArgumentException and the answer is ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path first, then the downloaded flag, then the state; each step can notify the map's
            // status listener.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            // Saved even when the map is registered, so the file matches memory.
            map.save(this, fileName);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // Copying every extra of the request lets the receiver match the answer to its key, path
        // and autoplay request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
