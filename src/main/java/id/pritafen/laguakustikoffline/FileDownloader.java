/*
 * An IntentService runs download requests one at a time on its worker thread, while cancels are
 * recorded on the main thread in a map that the worker checks before each read. A download checks
 * the status code and content type, streams the body into a .part file and renames it into place.
 * Each outcome goes out as a local broadcast built by reply(), which copies all of the request's
 * extras so receivers can tell requests apart.
 */
package id.pritafen.laguakustikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another. Every broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, TIMESTAMP, ...):
 * DOWNLOADING once the answer is accepted, PROGRESS while it arrives, then DOWNLOADED, CANCELLED
 * or ERROR. An answer whose Content-Type is in UNACCEPTABLE_MIME_TYPES is refused. The file is
 * written beside TO_PATH and moved there only when complete, so no partial file is left behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a start intent that carries FROM_URI and, optionally, TIMESTAMP; it cancels
     * downloads of that URI.
     */
    static final String ACTION_CANCEL = "id.pritafen.laguakustikoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "id.pritafen.laguakustikoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "id.pritafen.laguakustikoffline.extra.";
    /**
     * Minimum elapsed time between PROGRESS broadcasts, so a fast download does not flood
     * receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * URI to the TIMESTAMP of its last CANCEL. A request made at or before that time stops.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is noted here, on the main thread, so that the download running on the worker thread
     * sees it. It is still queued, so that the service stops once the queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP gets the current time, so it stops every request for that
            // URI made up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels also come through the queue to here; they carry no work.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing target is reported as DOWNLOADED and no connection is
        // made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }

        // For a TO_PATH of /x/a.mp3, the body goes to /x/a.mp3.part.
        final File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any code but 200, such as 206 or 404, ends in ERROR before any file is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + fromUri);
                return;
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, "Unacceptable content type " + type + " " + fromUri);
                return;
            }
            send(reply(intent, "DOWNLOADING"));

            // This is -1 when the server gives no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            final byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int n;
                // Checked before each read, so a cancel takes effect within one 8192-byte read;
                // the flag is kept for use after the loop.
                while (!(cancelled = isCancelled(intent, fromUri)) && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    final long now = SystemClock.elapsedRealtime();
                    // lastProgress starts at 0, so the first chunk usually sends PROGRESS at once;
                    // the last bytes may go unreported, with DOWNLOADED following instead.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(reply(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(reply(intent, "CANCELLED"));
            } else if (part.renameTo(file)) {
                send(reply(intent, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            part.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request, String fromUri) {
        final Long cancelTime = cancelTimes.get(fromUri);
        // A request without TIMESTAMP counts as made at 0. Example: a cancel at 1000 stops
        // requests stamped 900 or 1000, but not one stamped 1100.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    private Intent reply(Intent request, String event) {
        return new Intent(BROADCAST + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void sendError(Intent request, String message) {
        send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
