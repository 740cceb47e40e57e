/*
 * Opens "Track info" from a row's context menu and follows the progress dialog through to the info
 * dialog, checking title, description, file metadata and a live stream's status text. A local HTTP
 * server on a free port answers /7.html from the page field and counts hits. A latch can hold its
 * response back so that a cancel lands mid-fetch. Bundled files are keyed for the metadata
 * retriever as "asset@" plus their offset in the package, built the same way in setUp and key().
 * launchWith seeds a screen's playlist before launching it, and the ManagedDialogs shadow lets
 * dialogs survive a recreate.
 */
package id.pritafen.laguakustikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A row's "Track info" on both screens: the progress dialog, then the info dialog with what the
 * bundled file or the live stream's status page gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio442723.class, Audio442749.class);
    /**
     * Expected multi-line texts are joined with the platform separator.
     */
    private static final String NL = System.lineSeparator();

    private AppHarness h;
    private HttpServer server;
    private String base;
    /** Body of the status page; null answers 404. */
    private volatile String page;
    /**
     * A zero count makes await return at once. A test swaps in a count of 1 to hold the response
     * until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Atomic because the handler thread increments it and the test reads it.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        h = new AppHarness();
        // The retriever tells asset files apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // Waits at most 10 seconds. On timeout the response goes out anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            // Read once, so the status code and the body agree even if the test changes page
            // meanwhile.
            String body = page;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no response body. Example: a null page sends 404 with no body,
            // and "abc" sends 200 with length 3.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases a handler still blocked on the gate before the server stops.
        gate.countDown();
        server.stop(0);
        // Clears the descriptor transform so it does not leak into other tests.
        DataSource.reset();
    }

    @Test
    public void bundledTrackShowsTitleDescriptionAndMetadata() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = h.launch(screen).get();
            String prefix = screen.getSimpleName() + "_track_";
            // The first bundled file of the screen's resource array, turned into the key the
            // retriever will see.
            String file = key(a, array(a, prefix + "files")[0]);
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pritafen");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Akustik");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

            Dialog info = trackInfo(a, 0);
            assertEquals(array(a, prefix + "titles")[0], text(info, R.id.title_text));
            assertEquals(array(a, prefix + "descriptions")[0], text(info, R.id.description_text));
            // Audio442723's dialog leaves the file's metadata out; Audio442749 shows it.
            boolean withMetadata = screen == Audio442749.class;
            assertEquals(withMetadata ? "Pritafen" : null, text(info, R.id.artist_text));
            assertEquals(withMetadata ? "Akustik" : null, text(info, R.id.album_text));
            assertEquals(withMetadata ? "2021" : null, text(info, R.id.year_text));
            // A section with nothing in it stays hidden, heading and all.
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
            // Closes the dialog before the next screen opens its own.
            info.cancel();
        }
    }

    @Test
    public void liveStreamShowsItsStatusAndAnUnreadablePageIsNotAskedAgain() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            // Two stream tracks, /live and /down, with no descriptions.
            Activity a = launchWith(screen, new String[]{base + "/live", base + "/down"},
                    new String[]{"Radio Pantai", "Radio Kota"}, null, "stream").get();

            // Going by the expectations below, field 1 (12) gives the current listeners, field 2
            // (1) Online, field 3 (30) peak, field 4 (100) max and field 6 (128) the bitrate.
            // Everything after the sixth comma, commas included, is appended to the title, and the
            // HTML tags do not show.
            page = "<html><body>12,1,30,100,9,128,Artist - Song, Live</body></html>";
            Dialog info = trackInfo(a, 0);
            assertEquals("Radio Pantai" + NL + NL + "Artist - Song, Live", text(info, R.id.title_text));
            assertEquals(String.join(NL, "Online", "Listeners: 12 of 100", "Peak listeners: 30",
                    "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
            info.cancel();
            // A 0 in the second field gives Offline. An empty song part leaves the title as it is.
            page = "0,0,30,100,9,128,";
            info = trackInfo(a, 0);
            assertEquals("Radio Pantai", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Offline" + NL + "Listeners: 0 of 100"));
            info.cancel();

            // A null page makes the server answer 404, which the screen cannot read.
            page = null;
            // Reset so the count covers only row 1's opens.
            hits.set(0);
            for (int i = 0; i < 2; i++) {
                info = trackInfo(a, 1);
                assertEquals("Radio Kota", text(info, R.id.title_text));
                assertNull(text(info, R.id.shoutcast_text));
                info.cancel();
            }
            // Two opens but one request: after the unreadable page the screen does not ask again.
            assertEquals(1, hits.get());
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = launchWith(screen, new String[]{base + "/live"},
                    new String[]{"Radio Pantai"}, null, "stream").get();
            // A bare body without HTML tags.
            page = "12,1,30,100,9,128,Song";
            // Holds the server's answer until after the cancel.
            gate = new CountDownLatch(1);

            // Only selects, so the progress dialog stays open while the fetch is held back.
            select(a, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // Runs the main looper so the cancel is handled before any response arrives.
            ShadowLooper.idleMainLooper();
            gate.countDown();
            h.settle();
            assertFalse(progress.isShowing());
            // The latest dialog is still the progress dialog, so no info dialog followed the
            // released response.
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void bundledFileThatCannotBeOpenedOrReadOrHasNoTitle() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            String[] files = array(h.app, screen.getSimpleName() + "_track_files");
            // Row 0 is a file missing from the package, row 1 is files[0] with an empty title, and
            // row 2 is files[1] titled "Rusak".
            Activity a = launchWith(screen, new String[]{screen.getSimpleName() + "/hilang.mp3",
                    files[0], files[1]}, new String[]{"Hilang", "", "Rusak"}, null, "asset").get();
            // Makes reading files[1] through the retriever throw, so row 2 opens but cannot be
            // read.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(key(a, files[1])),
                    new IllegalArgumentException("not audio"));
            boolean screen49 = screen == Audio442749.class;

            Dialog info = trackInfo(a, 1);
            // The empty title of row 1 is shown as "Untitled".
            assertEquals("Untitled", text(info, R.id.title_text));
            info.cancel();

            // Missing from the package: the progress dialog just closes.
            closesWithout(a, 0, screen49 ? "Could not get the selected track." : null);
            // Opens but can't be read: Audio442723 shows what the item has, Audio442749 says so.
            if (screen49) {
                // Audio442749 closes the progress dialog and reports the unreadable file in a
                // toast.
                closesWithout(a, 2, "Unable to get track info.");
            } else {
                // Audio442723 still shows the item's own title for the unreadable file.
                assertEquals("Rusak", text(trackInfo(a, 2), R.id.title_text));
            }
        }
    }

    @Test
    public void recreateKeepsTheDialogContentsAndScrollPosition() throws IOException {
        StringBuilder longText = new StringBuilder();
        // 200 lines make the description taller than the scroll view, so scrolling to 300 is
        // possible.
        for (int i = 0; i < 200; i++) {
            longText.append("Baris ").append(i).append('\n');
        }
        for (Class<? extends Activity> screen : SCREENS) {
            String file = array(h.app, screen.getSimpleName() + "_track_files")[0];
            ActivityController<? extends Activity> controller = launchWith(screen,
                    new String[]{file}, new String[]{"Panjang"},
                    new String[]{longText.toString()}, "asset");
            Dialog info = trackInfo(controller.get(), 0);
            ScrollView scroll = info.findViewById(R.id.scrollview);
            scroll.scrollTo(0, 300);
            assertEquals(300, scroll.getScrollY());

            // Destroys and rebuilds the activity. The shown managed dialog must come back with its
            // state.
            controller.recreate();
            h.settle();
            Dialog restored = ShadowDialog.getLatestDialog();
            // A new dialog instance, so its text and scroll offset came from the saved state, not
            // from the old view.
            assertNotSame(info, restored);
            assertTrue(restored.isShowing());
            assertEquals("Panjang", text(restored, R.id.title_text));
            assertEquals(longText.toString(), text(restored, R.id.description_text));
            assertEquals(300, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
            restored.cancel();
        }
    }

    @Test
    public void recreatedWhileFetchingBeforeItsPlaylistIsLoadedAgain() throws IOException {
        // Launched without launchWith, so the screen loads its own playlist, whose first row is
        // "Angin Pantai".
        ActivityController<Audio442749> controller = h.launch(Audio442749.class);
        // Only selects, so the track-info fetch is still pending when the recreate happens.
        select(controller.get(), 0);
        controller.recreate();
        h.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The info dialog still appears after the recreate, once the playlist is loaded again.
        assertEquals("Angin Pantai", text(info, R.id.title_text));
    }

    /**
     * Starts a screen whose playlist holds these tracks, handed over as the app does: Audio442723
     * takes the same playlist the service already holds, Audio442749 loads its stored playlist.
     */
    private ActivityController<? extends Activity> launchWith(Class<? extends Activity> screen,
            String[] files, String[] titles, String[] descriptions, String type) throws IOException {
        String[] types = new String[files.length];
        // Every track gets the same type, for example "stream" for all of them or "asset" for all
        // of them.
        Arrays.fill(types, type);
        Playlist.Builder builder = new Playlist.Builder(h.app);
        builder.name = screen == Audio442723.class ? "Audio442723/playlist_0" : "Audio442749/playlist_1";
        builder.ownerClassName = screen.getName();
        // Descriptions may be null, as the live-stream tests pass.
        Playlist playlist = builder.addTracks(files, titles, descriptions, types).build();
        if (screen == Audio442723.class) {
            h.service(AudioService.class).setPlaylist(playlist);
        } else {
            // Saved before the launch below, so the screen finds it when it starts.
            new Playlist.PlaylistLoader(playlist).save(h.app, "Audio442749_playlist.json");
        }
        return h.launch(screen);
    }

    /** Picks "Track info" from the row's context menu, as a long press on it offers. */
    private static void select(Activity a, int index) {
        RecyclerView list = a.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // findViewByPosition returns null for a row that is not laid out, which would fail here.
        list.getLayoutManager().findViewByPosition(index).createContextMenu(menu);
        // Looks the entry up by an item id equal to the row index. The title check confirms it is
        // "Track info".
        MenuItem item = menu.findItem(index);
        assertEquals(a.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        a.onContextItemSelected(item);
    }

    /** Opens a row's track info: the progress dialog shows, then the info dialog replaces it. */
    private Dialog trackInfo(Activity a, int index) {
        select(a, index);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing before the fetch has been let finish.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(a.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) progress).getMessage().toString());
        // Lets the fetch finish so the info dialog can replace the progress dialog.
        h.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(info.isShowing());
        return info;
    }

    /** Opens a row's track info that ends with the progress dialog closed and no info shown. */
    private void closesWithout(Activity a, int index, String toast) {
        select(a, index);
        Dialog progress = ShadowDialog.getLatestDialog();
        h.settle();
        assertFalse(progress.isShowing());
        // No newer dialog was made, so no info dialog was shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
        // A null toast skips the check, as for Audio442723's missing file.
        if (toast != null) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    /** The text of a dialog section, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertNotNull(view);
        // The view must exist. A hidden section gives null, and a visible one gives its text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The retriever's name for a bundled file, as the transform set in setUp gives it. */
    private static String key(android.content.Context c, String asset) throws IOException {
        try (AssetFileDescriptor fd = c.getAssets().openFd(asset)) {
            // Example: an asset starting at offset 4096 becomes "asset@4096", matching what the
            // transform set in setUp produces.
            return "asset@" + fd.getStartOffset();
        }
    }

    private static String[] array(android.content.Context c, String name) {
        // getIdentifier returns 0 for an unknown name, and getStringArray then throws
        // Resources.NotFoundException.
        return c.getResources().getStringArray(
                c.getResources().getIdentifier(name, "array", c.getPackageName()));
    }

    /**
     * Android's own managed dialogs for the screens: showDialog prepares the dialog each time,
     * removeDialog dismisses it, and shown dialogs come back after a recreate. Robolectric's
     * ShadowActivity does none of the three. Shadowing the screens' base class (not Activity)
     * also gives these tests a sandbox of their own, so no other test's shadows mix in.
     */
    @Implements(AndromoActivity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct call runs Activity's real showDialog instead of ShadowActivity's
            // version.
            return Reflector.reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Likewise runs Activity's real removeDialog.
            Reflector.reflector(Real.class, realActivity).removeDialog(id);
        }

        /**
         * Binds the interface's methods to those declared on Activity, the real class being
         * called.
         */
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
