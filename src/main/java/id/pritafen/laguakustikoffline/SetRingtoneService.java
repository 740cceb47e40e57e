/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * extras and calls setRingtone, which copies the track and registers it. The outcome goes back as
 * a local broadcast with the default category, so the caller can tell success from failure.
 */
package id.pritafen.laguakustikoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound. The track is
 * copied into the shared storage folder for that kind of sound, registered with the media store
 * and set through RingtoneManager. Answers with a local RINGTONE_SET broadcast, or ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * Prefix for both the extra keys and the two broadcast actions, so senders and receivers must
     * build exactly the same strings.
     */
    private static final String PREFIX = "id.pritafen.laguakustikoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when any exception escapes setRingtone, so every failure ends in the ERROR
        // broadcast. This includes a missing item, whose null uri access throws.
        boolean set = false;

        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // RINGTONE_TYPE falls back to TYPE_RINGTONE when absent. AUDIO_FOLDER may be null,
            // which means the asset sits at the assets root.
            set = setRingtone(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }

        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when the media store does not register the copy.
     */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, TYPE_RINGTONE included, is copied into the
        // ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // When the folder can't be made, opening the output stream below throws IOException, and
        // the request ends in the ERROR broadcast.
        dir.mkdirs();
        // Only the last path segment of item.uri names the copy. For example, "songs/a.mp3"
        // becomes "a.mp3", so two tracks with the same file name share one copy.
        File file = new File(dir, new File(item.uri).getName());

        // A bundled file lives in the assets, under the playlist's folder when it has one. Anything
        // else the screens let through is a web file.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;

            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is looked up from the copy's file extension; an extension the map doesn't
        // know gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // The three flags follow type, so a type other than ringtone, notification or alarm sets
        // none of them while still using the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // An earlier copy at the same path is registered again, not twice.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = getContentResolver().insert(contentUri, values);

        // A null uri means the insert failed. The copied file stays on storage and the caller
        // broadcasts ERROR.
        if (uri == null) {
            return false;
        }
        // Sets the default for the same type that chose the folder and the flags.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
