package id.pritafen.laguakustikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Playback through AudioService, driven from each screen's own views.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio442723.class}, {Audio442749.class}});
    }

    private final Class<? extends AppCompatActivity> screen;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AppHarness h;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;
    private AudioService service;

    public PlaybackTest(Class<? extends AppCompatActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        h = new AppHarness();
        // An asset's data source is named by its offset in the package, so it tells the files apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    @Test
    public void freshLaunchPlaysFirstTrackOnceAndRecreatingKeepsIt() throws IOException {
        launch();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(track(0), playing());
        advance(2000);

        controller.recreate();
        h.settle();
        assertEquals(1, players.size());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertTrue(service.getCurrentPosition() >= 2000);
    }

    @Test
    public void tapOnSecondRowPlaysItAndTheBarFollows() throws IOException {
        launch();
        tapRow(1);
        assertEquals(track(1), playing());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(service.getPlaylist().getItem(1).title, text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        advance(3000);
        // Both are set once a second, so they show a position of the last second.
        int shown = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        assertEquals(3000, shown, 999);
        assertEquals(TimeFormat.format(shown), text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
    }

    @Test
    public void controlsPauseResumeMoveSeekAndStop() throws IOException {
        launch();
        advance(2000);
        click(R.id.pause);
        int paused = service.getCurrentPosition();
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        advance(500);
        assertNotEquals(shown, time.getVisibility());
        advance(500);
        assertEquals(shown, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(paused, service.getCurrentPosition(), 100);

        click(R.id.next);
        assertEquals(track(1), playing());
        click(R.id.prev);
        assertEquals(track(0), playing());

        SeekBar bar = activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        h.settle();
        assertEquals(5000, service.getCurrentPosition(), 100);

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackEndsFollowTheRepeatModes() throws IOException {
        launch();
        int last = service.getPlaylist().size() - 1;
        menu(R.id.repeat_mode_off);
        advance(10000);
        assertEquals(track(1), playing());

        menu(R.id.repeat_mode_single);
        int count = players.size();
        advance(10000);
        assertEquals(count + 1, players.size());
        assertEquals(track(1), playing());

        menu(R.id.repeat_mode_all);
        tapRow(last);
        advance(10000);
        assertEquals(track(0), playing());

        menu(R.id.repeat_mode_off);
        tapRow(last);
        advance(10000);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void unplayableTrackReportsOnTheTitleLine() throws IOException {
        ShadowMediaPlayer.addException(track(1), new IOException("bad file"));
        launch();
        tapRow(1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        String title = service.getPlaylist().getItem(1).title;
        assertEquals(activity.getString(R.string.audio_service_cannot_play, title), text(R.id.track_title));

        // A player error while a track plays ends the same way.
        tapRow(0);
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        h.settle();
        title = service.getPlaylist().getItem(0).title;
        assertEquals(activity.getString(R.string.audio_service_cannot_play, title), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void notificationReopensTheScreenWithTheTrackStillPlaying() throws IOException {
        launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(service.getNowPlayingText(), shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        controller.pause().stop();
        activity = Robolectric.buildActivity(screen, open).setup().get();
        h.settle();
        assertEquals(1, players.size());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        menu(R.id.stop);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void leavingAndComingBackKeepsThePlayingTrack() throws IOException {
        launch();
        tapRow(1);
        advance(2000);
        controller.pause().stop();
        h.settle();
        controller.restart().resume();
        h.settle();
        click(R.id.pause);
        click(R.id.play);
        assertEquals(track(1), playing());
        assertTrue(service.getCurrentPosition() >= 2000);

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        controller.pause().stop();
        activity = Robolectric.buildActivity(screen, open).setup().get();
        h.settle();
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void closedBeforeTheServicesConnectLeavesNothingBound() {
        Robolectric.buildActivity(screen).create().start().stop().destroy();
        assertTrue(shadowOf(h.app).getBoundServiceConnections().isEmpty());
    }

    private void launch() {
        controller = h.launch(screen);
        activity = controller.get();
        service = h.service(AudioService.class);
    }

    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull(row);
        row.itemView.performClick();
        h.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        h.settle();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        h.settle();
    }

    private void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        h.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The data source of the screen's shipped track at index, a bundled file. */
    private DataSource track(int index) throws IOException {
        String uri = h.app.getResources().getStringArray(screen == Audio442723.class
                ? R.array.Audio442723_track_files : R.array.Audio442749_track_files)[index];
        try (AssetFileDescriptor fd = h.app.getAssets().openFd(uri)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    private DataSource playing() {
        return players.get(players.size() - 1).getDataSource();
    }
}
