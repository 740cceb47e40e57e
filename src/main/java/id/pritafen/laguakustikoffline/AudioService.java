/*
 * Runs the app's single MediaPlayer. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * into player calls. Every state change passes through setState, which broadcasts it, runs the
 * once-a-second position updates and moves the service in or out of the foreground. A PLAY for a
 * playlist the service does not hold goes through awaitPlaylist: it sends the playlist's load
 * intent and waits for onPlaylistLoaded with that id, or for the manager's failure broadcast. The
 * static callbacks reach the running service through instance and post their work to the
 * main-thread handler.
 */
package id.pritafen.laguakustikoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player. It holds one playlist and plays its tracks with a MediaPlayer: bundled files
 * from the assets, web files and live streams from their URLs. The screens bind it through
 * ServiceBinder, send it the actions named by the get*Action() methods and follow it through the
 * local broadcasts below. While a track plays, an ongoing notification shows its title.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Preparing covers both a MediaPlayer that is preparing and a wait for a playlist to load.
     */
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String PREFIX = "id.pritafen.laguakustikoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_service";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the static calls the playlist managers make from their worker
     * threads.
     */
    private static volatile AudioService instance;

    /**
     * Index of the track to play once the playlist awaited by a PLAY intent arrives (see
     * onPlaylistLoaded). The screens set it to 0 and call setAutoResume(false) whenever they hand
     * over a playlist themselves, which drops that play.
     */
    public int resumePosition;
    /**
     * True only while a PLAY waits for awaitedPlaylistId; setAutoResume(false) clears it and drops
     * the failure receiver.
     */
    private boolean autoResume;
    /**
     * Id the pending PLAY waits for; it is not cleared afterwards, so autoResume decides whether
     * it still counts.
     */
    private String awaitedPlaylistId;
    /**
     * Hears the awaited manager's failure broadcasts; non-null only between awaitPlaylist and the
     * end of the wait.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * Main-thread handler; the position updates and the static callbacks' work run on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    /**
     * Used when no playlist is held; setRepeatMode writes both this and the playlist's mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Sends the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            // Sends -1 once no track is loaded.
            intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
            broadcast(intent);
            // Reposts itself; only setState and onDestroy remove it from the handler.
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW shows the notification without a sound.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Set last, once the broadcast manager exists, so static callbacks only ever see a ready
        // service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so callbacks arriving during teardown find no service; work they already
        // posted is removed on the next line.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        unregisterManagerReceiver();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Both the START intent and a play intent bind here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, in which case no action matches and nothing happens.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A different id, or no playlist held, means the list must be loaded first; without an
            // id, the held playlist plays. For example, holding "a", a PLAY with "b" waits for
            // "b", while a PLAY with "a" calls play(index).
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause in any other state does nothing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous() returns false, the player keeps its current state.
            if (playlist != null && playlist.previous()) {
                startItem(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers whenever they load a playlist. The one a PLAY intent waits for
     * becomes this service's playlist and plays from resumePosition.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local, since it is volatile and can be cleared in between.
        final AudioService service = instance;

        if (service != null && loaded != null) {
            // Posted to the main thread, where the check uses the service's fields as they are at
            // that moment.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Every loaded playlist arrives here, but only the awaited id is taken, and
                    // only while a play waits. Turning autoResume off first keeps a second load
                    // from starting playback again and unregisters the failure receiver.
                    if (service.autoResume && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                        service.setAutoResume(false);
                        service.playlist = loaded;
                        service.play(service.resumePosition);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers with a playlist they have expanded. When it is the held one,
     * it replaces it, pointing at the track being played.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;

        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Playlist held = service.playlist;

                    // Only a different object that isSamePlaylist matches replaces the held one;
                    // any other playlist is ignored.
                    if (held != null && held != expanded && held.isSamePlaylist(expanded)) {
                        // The track being played is preferred; with none, the held list's current
                        // item is used.
                        AudioItem item = service.currentItem != null ?
                                service.currentItem : held.getCurrentItem();

                        if (item != null) {
                            // Matches the item first, then the uri alone. An index that is still
                            // invalid leaves the expanded list's current index as it was.
                            int index = expanded.indexOf(item);

                            if (index == -1) {
                                index = expanded.indexOf(item.uri);
                            }
                            if (expanded.isValidIndex(index)) {
                                expanded.setCurrentIndex(index);
                            }
                        }
                        service.playlist = expanded;
                    }
                }
            });
        }
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist. The track being played goes on; the next action reads the new list.
     */
    public void setPlaylist(Playlist playlist) {
        // The new playlist keeps its own repeat mode; the service's mode is not copied into it.
        this.playlist = playlist;
    }

    /**
     * Whether the awaited playlist plays once it arrives; false drops a waiting play.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;

        if (!autoResume) {
            unregisterManagerReceiver();
        }
    }

    /**
     * The position in milliseconds, or -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        // Only Playing or Paused count, so a player that is still preparing is never asked for its
        // position.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length in milliseconds, or -1 when no track is loaded.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the current track comes over the network rather than from the assets.
     */
    public boolean isStreaming() {
        // Read once into a local; null means nothing is loaded, so the service is not streaming.
        AudioItem item = currentItem;
        return item != null && !item.isAsset();
    }

    /**
     * True when a track is prepared, playing or paused.
     */
    public boolean hasTrack() {
        // Preparing does not count, because the MediaPlayer is not prepared yet.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The playlist's mode, or the last one set when there is no playlist.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist; unlike the repeat mode, no shuffle mode is kept
        // here.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once prepareAsync finishes, and playback starts at once.
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * Moves on in the playlist's order and repeat mode, and stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    /**
     * Plays the playlist's track at index (the first one for -1). A paused current track resumes,
     * and one already preparing or playing goes on.
     */
    private void play(int index) {
        // No playlist means nothing to play; awaitPlaylist covers the loading case.
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);

        // A null item ends the call with nothing changed.
        if (item != null) {
            playlist.setCurrentIndex(index);

            // For example, a PLAY with the paused track's index resumes where it stopped. A
            // different track, or a Stopped player, starts fresh through startItem.
            if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
                if (state == PlayerState.Paused) {
                    player.start();
                    setState(PlayerState.Playing);
                }
            } else {
                startItem(item);
            }
        }
    }

    /**
     * Prepares item in a new player; onPrepared starts it.
     */
    private void startItem(AudioItem item) {
        // Any earlier player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Preparing is set before the new player exists; hasTrack stays false until onPrepared.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder when it has one; for example,
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                String path = playlist != null && playlist.folder != null ?
                        playlist.folder + "/" + item.uri : item.uri;
                // The descriptor can be closed right after setDataSource returns, because the
                // player keeps its own reference.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // Web files and live streams are handed to MediaPlayer by URL.
                player.setDataSource(item.uri);
            }
            // prepareAsync keeps preparation off the main thread; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An unreadable asset and an illegal player state both end in fail(), which stops the
            // service.
            fail();
        }
    }

    /**
     * Sends the load intent of a playlist this service does not hold and plays its track at index
     * once onPlaylistLoaded hands it over. A NOT_LOADED or ERROR broadcast of that playlist's
     * manager gives up.
     */
    private void awaitPlaylist(String playlistId, int index, String title, String managerPrefix,
                               PendingIntent loadIntent) {
        // Whatever was playing stops, and the notification shows the awaited title during the
        // wait.
        releasePlayer();
        currentItem = null;
        awaitedPlaylistId = playlistId;
        resumePosition = index;
        setAutoResume(true);
        nowPlayingText = title != null ? title : "";
        setState(PlayerState.Preparing);
        broadcastNowPlayingText();

        if (managerPrefix != null) {
            // The manager's actions are its prefix plus broadcast.PLAYLIST_NOT_LOADED or
            // broadcast.ERROR. Without a prefix, no failure is heard, and the wait ends only with
            // a load, a STOP or a new wait.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    failLoading();
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }

        // Without a load intent the playlist can never arrive, so the wait ends at once with an
        // error.
        if (loadIntent == null) {
            failLoading();
            return;
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            failLoading();
        }
    }

    private void failLoading() {
        // A failure that arrives after the wait has ended does nothing.
        if (autoResume) {
            stop();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void stop() {
        // Also ends any waiting play. stopSelf ends the service only once no screen is still
        // bound.
        setAutoResume(false);
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * The current track can't be played: the player stops and the error names the track.
     */
    private void fail() {
        // The message is built before stop() and names the track that failed, since nowPlayingText
        // still holds its title or uri.
        String message = getString(R.string.audio_service_cannot_play, nowPlayingText);
        stop();
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            // release frees the native player, and nulling the reference makes hasTrack and later
            // calls see no player.
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the service and its playlist, tells the screens, runs the position
     * updates while playing and keeps the notification in step.
     */
    private void setState(PlayerState newState) {
        state = newState;

        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This service always sends PlayerType.STREAM's ordinal, whatever the state.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);

        // Removed first, so a repeated Playing never runs two updaters at once.
        handler.removeCallbacks(positionUpdater);

        if (newState == PlayerState.Playing) {
            handler.post(positionUpdater);
        }
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            // Calling startForeground each time also refreshes the notification's text.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // A paused track keeps its notification, so the screen can still be reopened from it.
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    /**
     * Shows the now-playing text; a tap reopens the playlist's owner screen without touching the
     * playback.
     */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        if (playlist != null && playlist.ownerClassName != null) {
            // SINGLE_TOP with CLEAR_TOP brings an open owner screen forward instead of stacking a
            // new one, and the extra tells it that it was opened from here.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
            // code 0. FLAG_IMMUTABLE is available from Android 6 and required from Android 12.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
            builder.setContentText(playlist.title);
        }
        return builder.build();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts stay inside this app's process.
        broadcastManager.sendBroadcast(intent);
    }
}
