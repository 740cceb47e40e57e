/*
 * Loads one saved cache file on the IntentService worker thread, one request at a time, and
 * reports the outcome by local broadcast. The action is BROADCAST plus LOADED, FILE_NOT_FOUND or
 * ERROR, so a receiver tells the cases apart by action alone and reads the file name and merge
 * flag back from the extras.
 */
package id.pritafen.laguakustikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with
 * AudioCacheService.registerCache before broadcasting LOADED. A missing file gives FILE_NOT_FOUND,
 * an unreadable one ERROR. Every answer carries FILENAME and MERGE_AND_DELETE as sent.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "id.pritafen.laguakustikoffline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "id.pritafen.laguakustikoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as LOADED and is only overwritten by a caught failure.
        String result = "LOADED";
        try {
            // registerCache is reached only when load succeeds; a failing load registers nothing.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The broadcast is sent in every case, so a waiting receiver always hears back. The merge
        // flag defaults to false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
