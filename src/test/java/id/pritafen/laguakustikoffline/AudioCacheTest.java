/*
 * Exercises AudioCacheService end to end under Robolectric. Each test builds a fresh AppHarness
 * after clearing the static cacheRegistry. It then drives the service with DOWNLOAD, DELETE or
 * SAVE_CACHE intents whose extras share the X prefix, and checks cache items, files in the cache
 * directory, the broadcasts collected in heard, and notifications. A loopback HttpServer on a free
 * port serves three paths: a full audio body, an HTML page, and a body that stalls halfway until
 * release is counted down. Some tests call onStartCommand directly instead of settling, because
 * settle would block on a stalled download or hide the ordering the test sets up.
 */
package id.pritafen.laguakustikoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import id.pritafen.laguakustikoffline.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The download cache: AudioCacheService driven by its intents and by the screens, with a loopback
 * HTTP server serving the files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra the service reads and sends; cacheIntent and heard build extra names
     * from it.
     */
    private static final String X = "id.pritafen.laguakustikoffline.extra.";
    /**
     * 40000 bytes, filled in setUp from a fixed seed, so every test serves the same body and
     * compares it byte for byte.
     */
    private static final byte[] SONG = new byte[40000];
    private static final List<Class<? extends AndromoActivity>> SCREENS =
            Arrays.asList(Audio442723.class, Audio442749.class);

    private HttpServer server;
    /**
     * Counts requests to /song.mp3 only, showing whether a repeated DOWNLOAD reached the network.
     */
    private final AtomicInteger songHits = new AtomicInteger();
    /**
     * A test counts this down to let /slow.mp3 finish. tearDown counts it down too, so a stalled
     * handler thread ends before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Broadcasts caught by listen, in arrival order, appended on the main looper.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(SONG);
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> {
            songHits.incrementAndGet();
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declaring the exact length makes a fixed-length response, so the client learns the
            // 40000-byte total up front.
            ex.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/page.mp3", ex -> {
            // A 200 response whose Content-Type is not audio. The service must refuse it and leave
            // no file.
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            byte[] page = "<html><body>not audio</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
        // Sends half the song, then waits until the test releases it.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = ex.getResponseBody()) {
                // 20000 bytes are flushed so the client reports progress, then the handler blocks
                // for up to 10 s before sending the rest.
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(SONG, SONG.length / 2, SONG.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        // A delay of 0 stops the server at once, closing any exchange still open.
        server.stop(0);
    }

    @Test
    public void downloadKeepsServedFileAutoplaysAnswersAlreadyInCacheAndDeletes() throws Exception {
        AppHarness h = fresh();
        AudioCacheService cache = h.service(AudioCacheService.class);
        listen(h, "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED");
        String uri = url("/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(h.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        // AUTOPLAY is given an immutable broadcast PendingIntent, and the test checks that
        // test.PLAY is broadcast after the download.
        h.app.startService(cacheIntent(h, "DOWNLOAD", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        h.settle();
        File file = new File(cache.getFilePath(uri));
        // The file must sit directly in the service's cache directory, not in a subfolder.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(uri).downloaded);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(file.getPath(), heard("DOWNLOADED", uri).getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(h.app).getBroadcastIntents().stream()
                .anyMatch(i -> "test.PLAY".equals(i.getAction())));

        h.app.startService(cacheIntent(h, "DOWNLOAD", uri));
        h.settle();
        heard("ALREADY_IN_CACHE", uri);
        // Still one request: the second DOWNLOAD was answered from the cache.
        assertEquals(1, songHits.get());
        assertTrue(shadowOf(cache).isForegroundStopped()); // no download notification left

        h.app.startService(cacheIntent(h, "DELETE", uri));
        // DELETE is checked through the predicate, because its background work may start after
        // settle returns.
        settle(h, () -> !cache.getItem(uri).downloaded);
        heard("DELETED", uri);
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).downloaded);
    }

    @Test
    public void htmlIsRefusedAndOfflineNothingIsQueued() {
        AppHarness h = fresh();
        AudioCacheService cache = h.service(AudioCacheService.class);
        listen(h, "ERROR");
        String page = url("/page.mp3");

        h.app.startService(cacheIntent(h, "DOWNLOAD", page));
        h.settle();
        assertEquals(CacheState.ERROR, cache.getItem(page).state);
        // heard listens only for ERROR, so a size of 1 means exactly one ERROR broadcast for the
        // refused page.
        assertEquals(1, heard.size());
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);

        shadowOf((ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        String song = url("/song.mp3");
        h.app.startService(cacheIntent(h, "DOWNLOAD", song));
        h.settle();
        assertFalse(cache.isRegistered(song));
        assertEquals(0, songHits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadShowsProgressAndCancelEndsItCancelled() {
        AppHarness h = fresh();
        AudioCacheService cache = h.service(AudioCacheService.class);
        FileDownloader downloader = h.service(FileDownloader.class);
        // The clock starts near 0; a device's has run longer than one progress interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String uri = url("/slow.mp3");

        // Handed on by hand: the download blocks until released, so settle() would wait for it.
        cache.onStartCommand(cacheIntent(h, "DOWNLOAD", uri), 0, 1);
        // The cache service forwards the download as a started FileDownloader intent, which is
        // taken from the queue here and delivered by hand.
        downloader.onStartCommand(shadowOf(h.app).getNextStartedService(), 0, 1);
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Polls for up to 10 s, idling the main looper every 20 ms, until the download
        // notification reports progress above 0.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; AppHarness.sleep(20)) {
            ShadowLooper.idleMainLooper();
            shown = shadowOf(nm).getNotification(R.id.audio_download_notification);
            if (shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0) {
                break;
            }
        }
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The maximum equals the 40000 bytes the server declared as the length.
        assertEquals(SONG.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheState.DOWNLOADING, cache.getItem(uri).state);

        // The cancel queues another FileDownloader intent. It is delivered before release, so the
        // cancel arrives while the body is still stalled.
        cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(h.app).getNextStartedService(), 0, 2);
        release.countDown();
        h.settle();
        assertEquals(CacheState.CANCELLED, cache.getItem(uri).state);
        // A cancelled download leaves no partial file behind.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void screenSelectsAudioCacheDatWhoseRecordsComeBackInANewService() throws Exception {
        AppHarness h = fresh();
        ActivityController<Audio442723> screen = h.launch(Audio442723.class);
        String uri = url("/song.mp3");
        h.app.startService(cacheIntent(h, "DOWNLOAD", uri));
        h.settle();
        assertTrue(h.app.getFileStreamPath("audio_cache.dat").exists());

        screen.pause().stop().destroy();
        // Destroying both services and then building a fresh harness with a cleared registry acts
        // as a new process. The record must come back from audio_cache.dat, and the file must
        // still match.
        h.service(AudioCacheService.class).onDestroy();
        h.service(AudioService.class).onDestroy();
        h.settle();
        AppHarness again = fresh();
        again.launch(Audio442723.class);
        AudioCacheService cache = again.service(AudioCacheService.class);
        assertTrue(cache.getItem(uri).downloaded);
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
    }

    @Test
    public void leftoverScreenCacheFileIsMergedOnceAndDeleted() throws Exception {
        for (Class<? extends AndromoActivity> screenClass : SCREENS) {
            AppHarness h = fresh();
            // Named after the screen class, in the form <simple name>_cache.dat.
            File leftover = h.app.getFileStreamPath(screenClass.getSimpleName() + "_cache.dat");
            writeCacheFile(h, leftover.getName(), url("/one.mp3"));
            ActivityController<? extends AndromoActivity> screen = h.launch(screenClass);
            AudioCacheService cache = h.service(AudioCacheService.class);
            settle(h, () -> !leftover.exists());
            assertTrue(cache.getItem(url("/one.mp3")).downloaded);
            assertFalse(leftover.exists());

            // A second leftover written after the merge must be ignored when the screen restarts.
            // It stays on disk and its uri is not registered, which shows the merge ran once.
            writeCacheFile(h, leftover.getName(), url("/two.mp3"));
            screen.pause().stop().restart().resume();
            h.settle();
            assertFalse(cache.isRegistered(url("/two.mp3")));
            assertTrue(leftover.exists());
        }
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedInThatFile() {
        AppHarness h = fresh();
        AudioCacheService cache = h.service(AudioCacheService.class);
        // other.dat is selected when DOWNLOAD arrives, so the record must land there even though
        // audio_cache.dat is selected before the download completes.
        cache.selectFile("other.dat");
        h.settle();
        String uri = url("/song.mp3");
        cache.onStartCommand(cacheIntent(h, "DOWNLOAD", uri), 0, 1);
        cache.selectFile("audio_cache.dat");
        h.settle();
        assertFalse(cache.getItem(uri).downloaded);

        // Clearing the registry forces other.dat to be read from disk, which proves the record was
        // saved to that file.
        resetStatic(AudioCacheService.class, "cacheRegistry");
        cache.selectFile("other.dat");
        h.settle();
        assertTrue(cache.getItem(uri).downloaded);
        assertTrue(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cacheSyncResetsMissingFilesAndFollowsThePlayer() {
        for (Class<? extends AndromoActivity> screenClass : SCREENS) {
            AppHarness h = fresh();
            ActivityController<? extends AndromoActivity> screen = h.launch(screenClass);
            AudioService player = h.service(AudioService.class);
            AudioCacheService cache = h.service(AudioCacheService.class);
            // A screen may start playing on launch; the click is only needed when it did not.
            if (!player.isPlaying()) {
                screen.get().findViewById(R.id.play).performClick();
                h.settle();
            }
            assertTrue(player.isPlaying());
            String playing = player.getCurrentItem().uri;
            // The track at index 1 is pinned with no file on disk, so the sync after restart must
            // mark it not downloaded while marking the playing uri PLAYING.
            String gone = player.getPlaylist().getUri(1);
            cache.setItemPinned(gone, true);

            screen.pause().stop().restart().resume();
            settle(h, () -> !cache.getItem(gone).downloaded && cache.getItem(playing).state == CacheState.PLAYING);
            assertFalse(cache.getItem(gone).downloaded);
            assertEquals(CacheState.PLAYING, cache.getItem(playing).state);

            screen.get().findViewById(R.id.pause).performClick();
            h.settle();
            assertTrue(player.isPaused());
            screen.pause().stop().restart().resume();
            // After the pause, the next sync must move the playing item to PAUSED.
            settle(h, () -> cache.getItem(playing).state == CacheState.PAUSED);
            assertEquals(screenClass.getSimpleName(), CacheState.PAUSED, cache.getItem(playing).state);
        }
    }

    @Test
    public void downloadMadeBeforeAnyScreenIsKeptWhenTheScreenSelectsItsFile() {
        AppHarness h = fresh();
        AudioCacheService cache = h.service(AudioCacheService.class);
        String uri = url("/song.mp3");
        h.app.startService(cacheIntent(h, "DOWNLOAD", uri));
        h.settle();
        h.launch(Audio442723.class);
        // Selecting the screen's file must not drop a record made before any file was selected.
        assertTrue(cache.getItem(uri).downloaded);
    }

    @Test
    public void changeMadeWhileASaveEndsIsSavedNextTime() throws Exception {
        AppHarness h = fresh();
        h.launch(Audio442723.class);
        AudioCacheService cache = h.service(AudioCacheService.class);
        String uri = url("/song.mp3");
        // The cache service only queues the saver's start here. The saver is run by hand below so
        // the test controls when SAVED arrives.
        cache.onStartCommand(cacheIntent(h, "SAVE_CACHE", null), 0, 1);
        AppHarness.sleep(5); // the change below comes after the save's start
        // The saver writes the file; its SAVED waits on the main looper while the record changes.
        h.service(AudioCacheSaver.class).onStartCommand(shadowOf(h.app).getNextStartedService(), 0, 1);
        // Waits up to 10 s until the saver's SAVED result is queued on the main looper but not yet
        // run.
        for (long end = System.currentTimeMillis() + 10000;
                shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            AppHarness.sleep(5);
        }
        // This change falls after the save started but before its SAVED is handled, so the later
        // ONLY_IF_CHANGED save must still treat it as unsaved and write it.
        cache.setItemPinned(uri, true);
        h.settle();
        cache.onStartCommand(cacheIntent(h, "SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
        h.settle();
        // Loads the file straight from disk rather than asking the service's in-memory map.
        assertTrue(AudioCacheMap.load(h.app, "audio_cache.dat").isDownloaded(uri));
    }

    /** A harness without the cache maps a new process would not have. */
    private static AppHarness fresh() {
        // cacheRegistry is static and would otherwise carry maps from earlier tests into this one.
        resetStatic(AudioCacheService.class, "cacheRegistry");
        return new AppHarness();
    }

    /** settle() can return before a just-queued AsyncTask has started: waits (bounded) for its outcome too. */
    private static void settle(AppHarness h, BooleanSupplier outcome) {
        // The limit is taken before the first settle, so the whole wait, settles included, stays
        // within about 10 s.
        long end = System.currentTimeMillis() + 10000;
        h.settle();
        while (!outcome.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHarness.sleep(20);
            h.settle();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent cacheIntent(AppHarness h, String action, String uri) {
        // The full action is the AudioCache action prefix plus the short name. FROM_URI may be
        // null, as it is for SAVE_CACHE.
        return new Intent("id.pritafen.laguakustikoffline.AudioCache.action." + action, null, h.app,
                AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    /** Records the service's broadcasts of these kinds. */
    private void listen(AppHarness h, String... kinds) {
        IntentFilter filter = new IntentFilter();
        for (String kind : kinds) {
            filter.addAction("id.pritafen.laguakustikoffline.AudioCache.broadcast." + kind);
        }
        // An intent's categories must all appear in the filter, so DEFAULT is added to let
        // broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private Intent heard(String kind, String uri) {
        for (Intent intent : heard) {
            // Matches on the action's suffix and on the FROM_URI extra; the first match in arrival
            // order wins.
            if (intent.getAction().endsWith("." + kind) && uri.equals(intent.getStringExtra(X + "FROM_URI"))) {
                return intent;
            }
        }
        throw new AssertionError("no " + kind + " for " + uri + " in " + heard);
    }

    /** A cache file as an earlier version left it: one downloaded record. */
    private static void writeCacheFile(AppHarness h, String name, String uri) throws Exception {
        // Uses AudioCacheMap's own path scheme and saves the file under the given name in app
        // files, where the screens look for leftovers.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(uri, map.createPath(uri));
        map.setDownloaded(uri, true);
        map.save(h.app, name);
    }

    private static void resetStatic(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // The field is static, so the receiver is null. Nulling it leaves the service to
            // rebuild the registry on next use.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
