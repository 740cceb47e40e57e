package id.pritafen.laguakustikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * On each screen: the shuffle and repeat buttons, the options menu (share, go to current track,
 * stop, the mode submenus), the modes kept across a reopen and a row's "Share".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModesAndShareTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio442723.class}, {Audio442749.class}});
    }

    private final Class<? extends Activity> screen;
    private AppHarness h;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ModesAndShareTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        h = new AppHarness();
    }

    /**
     * Stops the screen and the services, so that their local receivers (LocalBroadcastManager is
     * one instance for all tests) hear no later test.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (Service s : h.services.values()) {
            s.onDestroy();
        }
    }

    @Test
    public void shuffleButtonTogglesAndNextVisitsEveryTrackOnce() {
        open(false);
        ColorFilter sequential = filter(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        assertEquals(R.drawable.ic_shuffle_black_24dp, icon(R.id.indicator_shuffle));
        assertNotEquals(sequential, filter(R.id.indicator_shuffle));

        AudioService service = h.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        int n = service.getPlaylist().size();
        Set<String> visited = new HashSet<>();
        visited.add(service.getCurrentItem().uri);
        for (int i = 1; i < n; i++) {
            click(R.id.next);
            assertTrue(visited.add(service.getCurrentItem().uri));
        }
        assertEquals(n, visited.size());

        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_off);
        assertEquals(sequential, filter(R.id.indicator_shuffle));
    }

    @Test
    public void repeatButtonCyclesAndModesSurviveReopen() {
        open(false);
        AudioService service = h.service(AudioService.class);
        ColorFilter off = filter(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertToast(R.string.repeating_current_song);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertNotEquals(off, filter(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertToast(R.string.repeating_all_songs);
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertNotEquals(off, filter(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertToast(R.string.repeat_is_off);
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(off, filter(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        // The submenus set the modes; a new launch of the screen reads them back.
        ColorFilter sequential = filter(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        controller = null;
        open(false);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertNotEquals(sequential, filter(R.id.indicator_shuffle));
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() {
        open(true);
        AudioService service = h.service(AudioService.class);
        menu(R.id.share);
        assertEquals(listeningTo(activity.getString(R.string.app_name)), sharedText());

        AudioItem item = track(1);
        item.uri = "http://127.0.0.1/track.mp3";
        item.type = AudioItem.Type.WEB_FILE;
        row(1).performClick();
        h.settle();
        assertTrue(service.isPlaying());
        menu(R.id.share);
        assertEquals(listeningTo(item.title) + " " + item.uri, sharedText());

        menu(R.id.goto_current_track);
        assertToast(R.string.no_current_track);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        item.year = "2001";
        menu(R.id.share);
        assertEquals(listeningTo(item.title + " (2001) " + item.uri), sharedText());
    }

    @Test
    public void rowShareSendsTheTrackDescription() throws Exception {
        open(false);
        AudioItem item = track(1);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2001";
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        row(1).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(share);
        assertEquals(listeningTo(item.title + (screen == Audio442723.class ?
                " (Album, Artist, 2001)" : " (Artist, Album, 2001)")), sharedText());
    }

    private void open(boolean fromNotification) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(h.app, screen.getName()).putExtra("fromNotification", fromNotification);
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        h.settle();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        h.settle();
    }

    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private String listeningTo(String what) {
        return activity.getString(R.string.listening_to, what);
    }

    private String sharedText() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem track(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return (AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        h.settle();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ColorFilter filter(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }
}
