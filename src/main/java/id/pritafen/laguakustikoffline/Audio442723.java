package id.pritafen.laguakustikoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one playlist; it listens to clicks on the player bar buttons and receives row clicks
 * and row context-menu requests from TrackListAdapter.
 */
public class Audio442723 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnItemContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One helper is shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentActivityHelper parentHelper = new AndromoActivity.ParentActivityHelper();
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and then painted onto
     * the music_controls bar.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", and comparing it with the no_track string decides whether later updates
     * may overwrite the title.
     */
    private String statusText;
    /**
     * Filled by onServiceConnected and cleared only in onDestroy, so it is null until the first
     * connection arrives; every use checks it before calling into the service.
     */
    private AudioService audioService;
    /**
     * Filled when the cache connection comes up; context actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Local broadcast channel; onStart registers all three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched; it is saved as "GettingTrackInfo" so a recreated activity
     * restarts the fetch, and showTrackInfo, the progress dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    // Stream address whose track info could not be fetched last time.
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; the
     * playlist then goes through the manager service, is saved in onStop and is reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; refreshList or
     * onServiceConnected uses it once to start track 0 and then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Playlist builders append "_0" to this to form the playlist name.
     */
    private static final String PLAYLIST_NAME = "Audio442723/playlist";
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh action; showRefreshButton puts a small
     * progress bar into it as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the menu item existed; onCreateOptionsMenu replays
     * the request, and the flag is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) should be visible; its OK button and cancel clear
     * it, and it is saved so a recreated activity shows the same content again.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist; it may be swapped for the service's instance when both describe the
     * same playlist, or for the manager's current playlist when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    private PendingLoader pendingLoader;
    /**
     * Views are looked up lazily; onStop drops seekBar and trackTitleView so they are found again
     * in the next layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with the default station id, which the share text falls
     * back to.
     */
    int stationId = -1;
    /**
     * Request code of an unfinished set-as-sound request: 1 ringtone, 2 notification sound, 3
     * alarm sound, -1 none; it survives the permission dialog and the settings screen, and each
     * exit path resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index belonging to pendingRequestCode; the two are always set and cleared together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Replaced by applyColors; the shuffle and repeat indicators use it in their inactive state.
     */
    private int iconColor = -536870913;
    /**
     * Set true on connection and false on disconnection or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop; onStart binds only when neither this nor
     * serviceBound is set, so one bind is outstanding at a time.
     */
    private boolean bindPending = false;
    /**
     * These four flags gate both the context menu entries and their handlers; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Flipped by the blinker's runnable each time it runs.
     */
    private boolean timeVisible = false;
    /**
     * The receivers are created and registered in onStart and set back to null in onStop, so null
     * means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity; task callbacks post dialog changes through it so they run on its
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * priority over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; the connect callback reconciles the screen's playlist with the
     * service's and performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // The binder's serviceRef supplies the service instance; later steps check the result
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The bar is refreshed first so it reflects the service state before any playlist swap
            // or auto-play.
            updatePlayerUi();

            // A service already paused on this playlist gets the blinking time display back after
            // rebinding.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // A service holding the same playlist keeps its own instance, which this screen and
            // its adapter adopt so indices and state stay shared; an empty or missing service
            // playlist is replaced by ours with resume position 0 and auto-resume off. A service
            // busy with a different non-empty playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter a = (TrackListAdapter) recyclerView.getAdapter();

                        if (a != null) {
                            a.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Only one auto-play runs: an explicit track from the launch intent wins over the
                // default of track 0, and both markers are cleared so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from the stored modes, which take precedence over the service's
            // values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Set on connection, cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // Same unwrapping as the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // SELECT_FILENAME is selected before OLD_SELECT_FILENAME goes to mergeAndDelete, and
            // only after both does syncCache run, so the sync works against the file chosen here.
            cacheService.selectFile(SELECT_FILENAME);
            cacheService.mergeAndDelete(OLD_SELECT_FILENAME);
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader belongs to the cache connection and is dropped with it.
            pendingLoader = null;
        }
    };
    /**
     * At most one sync runs; syncCache cancels the previous task before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private static final String SELECT_FILENAME = "audio_cache.dat";
    private static final String OLD_SELECT_FILENAME = "Audio442723_cache.dat";
    private static final String PLAYLIST_ID = "Audio442723";
    /**
     * Each run flips the time view's visibility: with timeVisible false the view becomes INVISIBLE
     * and the flag turns true, and the next run makes it VISIBLE again, so repeated runs make it
     * blink while paused.
     */
    private TimeBlinker timeBlinker = new TimeBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ?
                                View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Ticks once a second while the service is playing, moving the seek bar and current-time
     * label; it stops rescheduling as soon as playback stops or the service reference is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();

                // A position of -1 means no position is available; the bar gets -1, which a
                // ProgressBar clamps into its range, and the label shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // Only a playing service schedules the next tick, so pausing ends the loop without
                // explicit removal.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" line used when sharing a track. With a title, present fields are
     * added in parentheses in album, artist, year order; for example title "Song", artist "Band",
     * year "1999" and no album gives "Song (Band, 1999)", followed by a space and the address for
     * web items. Without a title, the track address alone is used.
     */
    private String describeTrack(AudioItem i) {
        String s = "";

        if (i != null) {
            String title = i.title;
            String album = i.album;
            String artist = i.artist;
            String year = i.year;

            // An untitled track falls back to its address, or to an empty description when the
            // address is also empty.
            if (title == null || title.length() == 0) {
                title = i.uri;

                if (title != null && title.length() > 0) {
                    s = i.uri;
                }

            } else {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;

                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }

                    } else if (hasArtist) {
                        title = title + artist;

                        if (hasYear) {
                            title = title + ", " + year;
                        }

                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                s = title;

                // Web addresses are appended after the title so the shared text carries a link.
                if (i.isWebUrl()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }

                    s = s + i.uri;
                }
            }
        }

        // Even a null item or empty description still goes through the listening_to format string.
        return getString(R.string.listening_to, s);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * Without it, the request is parked in the pending fields and either a rationale dialog or the
     * system permission prompt is shown; onRequestPermissionsResult then finishes the job with the
     * parked index.
     */
    private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Returns early in both branches so the pending fields stay set for the asynchronous
        // answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked code is used as the request code, so the
                                        // answer arrives in onRequestPermissionsResult under 1, 2
                                        // or 3.
                                        ActivityCompat.requestPermissions(Audio442723.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    // Cancel, or any other button, abandons the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

            return;
        }

        // With permission held, each code maps to its RingtoneManager type; any other code does
        // nothing, and the pending fields are cleared afterwards in all cases.
        switch (requestCode) {
            default:
                break;

            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAgeMilliseconds is
     * passed along, for example 86400000 ms, which is 24 hours. The answer comes back as a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.action.LOAD",
                null,
                this,
                Audio442723_PlaylistManager.class);
        intent.putExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.FILENAME", PLAYLIST_ID + "_playlist.json");
        intent.putExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Track-info dialog content is kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Receives a finished info lookup and switches from the progress dialog (3) to the info dialog
     * (2). The work is posted through handler so it runs on the handler's thread whatever thread
     * the callback arrived on; infoTask and pendingItem are cleared first so a cancel no longer
     * sees a running task.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";

                    // ShoutcastInfo.empty() is compared by identity to mark "no information"; any
                    // other result adds the song title under the track title and a multi-line
                    // status block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // Two line separators put a blank line between the track title and the
                            // current song title.
                            trackInfoTitle = item.title + separator + separator +
                                    info.getSongTitle();

                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online; listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.listenerCapacity) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive color, SHUFFLE keeps the current
     * drawable and tints it with the primary color, and any other mode resets to the plain icon in
     * the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's, updates the icon,
     * stores the mode under "PLAYLIST_MODE" and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when there is no local playlist or its
            // tracks differ from the local one's, so a playlist already shuffled above is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted with the primary color; other values fall back to
     * the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, refreshes the icon, stores the
     * mode under "REPEAT_MODE" and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelling with back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .show();
    }
    private int primaryColor = -536870913;

    /**
     * Shows pause and hides play only when force is true and the service holds this playlist;
     * every other combination shows play and hides pause, so exactly one of the two is visible.
     */
    private void updatePlayButtons(boolean force) {
        boolean playerActive = force && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playerActive) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playerActive) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null address that differs from lastHtml; a null address is never new, so a
     * stream whose last lookup came back empty is not queried again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Parks the request and offers to open the system screen that grants permission to change
     * system settings for this package; the screen returns with request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:id.pritafen.laguakustikoffline"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's place.
     * When the service already holds a playlist whose content differs, it is replaced only if it
     * is the same playlist, and the new list's current index is moved to the track the service is
     * on; the service's player state is copied over. A service with no playlist simply receives
     * the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.sync();

                if (!current.contentEquals(playlist)) {
                    // A different playlist in the service is left untouched.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is reused as is when it still points at the playing item;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by address. For example, a service playing "b" whose own index no
                    // longer points at "b" in a new list [a, x, b] gets index 2.
                    int index = current.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Invalid results such as -1 leave the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            // The service resumes from the start of the track after the swap.
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the shared Toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the player bar. A color of -1 means "take the toolbar theme's text color", and if no
     * toolbar theme is found the previous primary color stays; the indicator color is the theme's
     * secondary text color with the primary color as fallback. Views missing from the layout are
     * skipped.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeAttrs.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, toolbarThemeId));
                primaryColor = color;
            }

        } else {
            primaryColor = color;
        }

        iconColor = primaryColor;
        int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            iconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainStyle(this, toolbarThemeId),
                    primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);

        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index with an item, a
     * non-live track and, for ringtones only, a telephony radio, and shows a long toast for the
     * first check that fails. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.pritafen.laguakustikoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("id.pritafen.laguakustikoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("id.pritafen.laguakustikoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up once and cached until a lookup succeeds.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Moves the playlist cursor to index and tells the service to play it. The item comes from the
     * adapter, so recyclerView must already exist; nothing starts while the adapter lacks the item
     * or the service is not connected, although the cursor has still moved. startService keeps the
     * service running apart from the binding, and an unbound screen binds with the same intent so
     * the connection callback refreshes the bar.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter a = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null) ?
                (AudioItem) a.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("id.pritafen.laguakustikoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next title update.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String ringtoneTypeLabel(int type) {
        int stringID;

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                stringID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringID = R.string.alarm_sound;
                break;
        }

        return getString(stringID);
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it is still saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registers a track-less playlist carrying the name, load mode, stored modes and owner class
     * as the manager's current playlist, then asks the manager to expand it from the four resource
     * arrays and save the result. The refresh spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio442723_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = PLAYLIST_NAME + "_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio442723_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "id.pritafen.laguakustikoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442723_track_files);
        intent.putExtra(
                "id.pritafen.laguakustikoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442723_track_titles);
        intent.putExtra(
                "id.pritafen.laguakustikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442723_track_descriptions);
        intent.putExtra(
                "id.pritafen.laguakustikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442723_track_types);
        intent.putExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.FILENAME", PLAYLIST_ID + "_playlist.json");
        intent.putExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * starts a cache sync and restores the saved scroll position. A pending auto-play runs only
     * when the service is stopped, or paused on a different playlist, so a paused session of this
     * playlist is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio442723));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // With the service connected, both auto-play markers are consumed whether or not
                // playback started; without it they stay for onServiceConnected.
                if (autoPlayTrack >= 0) {
                    Playlist p = audioService.getPlaylist();
                    boolean match = playlist.isSamePlaylist(p);
                    boolean autoPlay = audioService.isStopped();
                    if (!autoPlay) {
                        autoPlay = audioService.isPaused() && !match;
                    }
                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    Playlist p = audioService.getPlaylist();
                    boolean match = playlist.isSamePlaylist(p);
                    boolean autoPlay = audioService.isStopped();

                    if (!autoPlay) {
                        autoPlay = audioService.isPaused() && !match;
                    }
                    if (autoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * loadRepeatMode supplies OFF when nothing is stored, so the playlist and service values are
     * reached only when it returns null, and OFF is the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither the success nor the error broadcast is acted upon.
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts; PLAYLIST_SAVED is registered for but changes
     * nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Worked out before the playlist field is replaced, because it compares the
                // service's playlist with the old one; true when the service holds no playlist or
                // this one.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap so the stored or current settings carry over to
                // the loaded playlist.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist p = Audio442723_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager straight away.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, because expandPlaylist already asks
                // the manager to save after expanding; the spinner is hidden even when no playlist
                // came back.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist p = Audio442723_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshButton();
            } else if ("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws IllegalArgumentException; only ERROR_EXPANDING changes anything, by
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the player bar, but only while the service holds this
     * screen's playlist; TRACK_CHANGED is registered for but has no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("id.pritafen.laguakustikoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.STATE");
                intent.getIntExtra("id.pritafen.laguakustikoffline.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; Enum.valueOf throws on null or
                // unknown names.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button, stops blinking and rewinds the bar to 0:00
                    // with the new title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so per-track indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("id.pritafen.laguakustikoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("id.pritafen.laguakustikoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("id.pritafen.laguakustikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder; a non-empty text is blanked
                // while the service is stopped and the title shows something other than that
                // placeholder.
                String text = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("id.pritafen.laguakustikoffline.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title.
                String message = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs off the main thread and brings the cache records of the activity's tracks in line with
     * the disk and with what the service is playing. It reads the activity's fields directly, so
     * the activity must be set before execute, and it returns a Boolean telling onPostExecute
     * whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio442723 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // Becomes true whenever a record is changed, so unchanged lists are not redrawn.
            boolean visibleChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean diskCacheEnabled = CachePrefs.isDiskCacheEnabled();
                boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();
                if (activity.audioService != null) {
                    Playlist p = activity.audioService.getPlaylist();
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(p);
                    // When another playlist is playing, an empty item stands in for the current
                    // item.
                    AudioItem currentItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int c = activity.playlist.size();
                    // Cancellation is checked per track so a newer sync can take over quickly.
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String s = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.cacheService.isRegistered(s)) {
                                CacheItem cacheItem = activity.cacheService.getItem(s);
                                // A record marked downloaded loses its pin when the disk cache is
                                // off, the file name is empty or the file is gone.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = diskCacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemPinned(s, false);
                                        visibleChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the downloaded mark is pinned
                                    // when the file exists and reset to NONE when it does not.
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = diskCacheEnabled &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.cacheService.setItemPinned(s, true);
                                        } else {
                                            activity.cacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                        }
                                        visibleChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-caching on, queued downloadable tracks that are not
                                // live streams start downloading; records still shown as playing
                                // or streaming that are not this playlist's current track are set
                                // to STOPPED.
                                if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                                        visibleChanged = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(s,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(s,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    visibleChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(s,
                                            CacheItem.CacheState.PAUSED);
                                    visibleChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the disk checks run.
                    int c = activity.playlist.size();
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String s = item.uri;
                            if (activity.cacheService.isRegistered(s)) {
                                CacheItem cacheItem = activity.cacheService.getItem(s);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = diskCacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemPinned(s, false);
                                        visibleChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = diskCacheEnabled && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.cacheService.setItemPinned(s, true);
                                        } else {
                                            activity.cacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                        }
                                        visibleChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return visibleChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or one whose list view is gone, does not touch the adapter.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * While the cache service is bound, the cache records of the listed tracks are brought in line
     * with the disk and the player.
     */
    private void syncCache() {
        if (cacheBound) {
            // Only the newest sync is allowed to run.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads the activity through this field, so it is set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this screen's; false
     * while either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(p);
        }
        return isPlaying;
    }

    /**
     * Looks up the seek bar lazily, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshButton() {
        boolean spinning;

        if (refreshMenuItem != null) {
            // A small indeterminate progress bar replaces the refresh icon while expanding.
            MenuItemCompat.setActionView(refreshMenuItem,
                    new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            spinning = false;
        } else {
            // The menu item is not ready yet; show it once the menu is created.
            spinning = true;
        }

        // The flag records a request still waiting for the menu item, not whether a spinner is
        // visible: it is false once the spinner is actually set.
        refreshSpinning = spinning;
    }

    /**
     * Restores the refresh icon and drops any waiting spinner request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshSpinning = false;
    }

    /**
     * Brings the whole player bar in line with the service. While the service holds this playlist,
     * the bar is enabled, sized to the track's duration, positioned, titled and wired for user
     * seeking; otherwise it shows the idle state with 0:00 times and the no_track title. Nothing
     * happens when the layout has no seek bar.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, which also picks it up after onStop
        // dropped it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is none yet or it shows the no_track
                    // placeholder, so error messages and newer texts stay.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String s;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }

                    setCurrentTime(s);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // A playing service starts the once-a-second progress ticks.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is loaded in the
                        // service; the label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The view is forced visible because the blinker may have stopped it in its hidden phase;
     * nothing happens before the time view has been found.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed to the manager as
     * its current playlist first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.action.SAVE",
                null,
                this,
                Audio442723_PlaylistManager.class);
        intent.putExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.FILENAME", PLAYLIST_ID + "_playlist.json");
        Audio442723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shuffle and repeat settings live in this named preferences file, separate from the
     * activity's own getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("id.pritafen.laguakustikoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * OFF is used when nothing is stored; a stored string that is not a RepeatMode name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String s = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        return repeatMode;
    }

    /**
     * SEQUENTIAL is used when nothing is stored; unknown names throw as in loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String s = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved "listIndex", or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, and, when a playlist
     * exists, its player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu; the group id picks the action and the item id carries the row's
     * track index, so onContextItemSelected can act on the right track. For example, long-pressing
     * row 4 adds the share entry as group 4 with item id 4.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        // Invalid indices get an empty menu.
        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a telephony radio.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, index,
                            0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, index,
                        0, R.string.audio_context_menu_notification_sound);

            }

            if (alarmAllowed) {
                menu.add(3, index,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442723_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen; if permission was granted
     * and a request is parked, it continues with the storage-permission step, otherwise the
     * request is dropped. The result is then passed on to the base class in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play hands this playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop go straight to the service. Previous
     * and next move the service when it holds this playlist, and otherwise only move the local
     * cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = playlist != null ?
                        playlist.getCurrentIndex() : 0;
                intent.putExtra("id.pritafen.laguakustikoffline.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is always sent from this button.
                intent.putExtra("id.pritafen.laguakustikoffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // The service is used only when it holds this playlist; isPlayingThisPlaylist
            // returning true guarantees audioService is set.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) no special grant exists, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Dispatches a context menu choice by group id, with the item id as the track index; an item
     * id of -1 and unknown groups go to the base class, whose answer is returned. Handled groups
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean cleanupContextMenu = true;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                default:
                    cleanupContextMenu = super.onContextItemSelected(item);
                    break;

                case 1:
                    if (ringtoneAllowed) {
                        // Setting sounds needs permission to change system settings before the
                        // storage-permission step.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }

                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }

                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            // Showing dialog 3 makes onPrepareDialog start the info fetch for
                            // pendingItem.
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        String message = "";
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                message = describeTrack(selectedItem);

                                // When the description is empty, the station name is used instead.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            StationNames.getStationName(this,
                                                    stationId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        // Pause acts only when that exact track is current in the playlist the
                        // service holds.
                        if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets a track's saved position: the playing track is also rewound in the
                // service, and any track's cache progress is set to 0 when the cache service is
                // bound. The rows are redrawn only if something was reset.
                case 18:
                    if (audioService != null &&
                            playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        boolean doClearCaches = false;

                        if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            doClearCaches = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index),
                                    0);
                            doClearCaches = true;
                        }

                        if (doClearCaches) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Downloads a downloadable, non-live track, through a direct call when the cache
                // service is bound and through a DOWNLOAD intent without auto-play otherwise.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() &&
                                    !selectedItem.type.isLiveStream()) {
                                Intent download = null;
                                if (cacheService == null) {
                                    download = new Intent(
                                            "id.pritafen.laguakustikoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    download.putExtra(
                                            "id.pritafen.laguakustikoffline.extra.FROM_URI",
                                            selectedItem.uri);
                                    download.putExtra(
                                            "id.pritafen.laguakustikoffline.extra.AUTOPLAY",
                                            false);
                                    startService(download);
                                } else {
                                    cacheService.download(selectedItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Downloads a track and plays it when the download finishes. A PLAY intent for
                // AudioService carries the track index, player type, playlist id, manager prefix,
                // title and a pending intent that loads the saved playlist file; it is wrapped in
                // a PendingIntent handed to the cache service.
                case 11:
                    Intent play = null;
                    PendingIntent autoplay = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() &&
                                    !selectedItem.type.isLiveStream()) {
                                // A fresh request code per choice keeps PendingIntents apart,
                                // since Android treats intents that differ only in extras as the
                                // same PendingIntent when the request code matches.
                                int requestCode = IdGenerator.next();
                                String audioItemTitle = selectedItem.title;
                                play = new Intent(
                                        "id.pritafen.laguakustikoffline.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                play.putExtra(
                                        "id.pritafen.laguakustikoffline.extra.TRACK_INDEX",
                                        index);
                                play.putExtra(
                                        "id.pritafen.laguakustikoffline.extra.PLAYER_TYPE",
                                        0);

                                if (playlist != null) {
                                    play.putExtra(
                                            "id.pritafen.laguakustikoffline.extra.PLAYLIST_ID",
                                            playlist.id);
                                }

                                play.putExtra(
                                        "id.pritafen.laguakustikoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio442723_PlaylistManager.getActionPrefix());

                                if (audioItemTitle != null &&
                                        !audioItemTitle.isEmpty()) {
                                    play.putExtra("id.pritafen.laguakustikoffline.extra.TITLE",
                                            audioItemTitle);
                                }

                                Intent load = Audio442723_PlaylistManager.
                                        createLoadIntent(this, PLAYLIST_ID +
                                                "_playlist.json");

                                play.putExtra("id.pritafen.laguakustikoffline.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                IdGenerator.next(),
                                                load,
                                                0));

                                autoplay =
                                        PendingIntent.getService(
                                                this,
                                                requestCode,
                                                play,
                                                0);

                                if (autoplay != null) {
                                    if (cacheService == null) {
                                        Intent download = new Intent(
                                                "id.pritafen.laguakustikoffline.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        download.putExtra(
                                                "id.pritafen.laguakustikoffline.extra.FROM_URI",
                                                selectedItem.uri);
                                        download.putExtra(
                                                "id.pritafen.laguakustikoffline.extra.AUTOPLAY",
                                                true);
                                        download.putExtra(
                                                "id.pritafen.laguakustikoffline.extra.AUTOPLAY_INTENT",
                                                autoplay);
                                        startService(download);
                                    } else {
                                        cacheService.startDownload(selectedItem.uri,
                                                false, true, autoplay);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, through a direct call or a DELETE intent depending on
                // whether the cache service is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (cacheService == null) {
                                Intent delete = new Intent(
                                        "id.pritafen.laguakustikoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                delete.putExtra(
                                        "id.pritafen.laguakustikoffline.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(delete);
                            } else {
                                cacheService.deleteCached(selectedItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
            }
        } else {
            cleanupContextMenu = super.onContextItemSelected(item);
        }

        return cleanupContextMenu;
    }

    /**
     * Sets the screen up in order: player bar, list, restored dialog and title state, launch
     * extras, then the playlist source, ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442723_activity_title);
        // The player bar is inflated into the stub; an inflation that returns no view hides the
        // stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so layout can skip measuring it on changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(Audio442723.this);
        }
        boolean getTrackInfo = false;

        // Saved state restores the info dialog, a fetch that was in progress, the title and the
        // refresh-menu flags; either dialog case asks for a fresh load below.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            getTrackInfo = showingTrackInfo;
            // The key matches the one written in onSaveInstanceState.
            lastHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                getTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotify = false;
        Intent appLaunchIntent = getIntent();

        if (appLaunchIntent != null) {
            autoPlayTrack =
                    appLaunchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotify =
                    appLaunchIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is armed only for a brand-new launch that did not come from a
        // notification.
        autoPlayPending = savedInstanceState == null &&
                !fromNotify;

        // When the manager is idle, an expandable playlist is loaded from its saved file,
        // accepting a file up to 86400000 ms (24 hours) old, or with maxAge 0 when the info dialog
        // is involved; a non-expandable one is built from the arrays at once and shown.
        if (!Audio442723_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio442723_track_types,
                            R.array.Audio442723_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !getTrackInfo) ?
                        86400000L : 0L;
                loadPlaylist(maxAge);

            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = PLAYLIST_NAME + "_0";
                Playlist.Builder tracksBuilder = builder.addTracks(this,
                        R.array.Audio442723_track_files,
                        R.array.Audio442723_track_titles,
                        R.array.Audio442723_track_descriptions,
                        R.array.Audio442723_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, no new request is sent; a fresh start recomputes the
            // expandable and refresh flags, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio442723_track_types,
                                R.array.Audio442723_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio442723_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies better ones.
        applyColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track-info dialog around trackInfoView, whose OK and
     * cancel both clear showingTrackInfo, and 3 is an indeterminate progress dialog shown while
     * info is fetched. onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;

        switch (which) {
            case 2:
                trackInfoView = LayoutInflater.from(Audio442723.this).
                        inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio442723.this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio442723.this);
                dialog = progressDialog;

                progressDialog.
                        setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and discards the dialog so the next request
                        // builds a new one; with no task running, the cancel has no extra effect.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(which);
                break;
        }

        return dialog;
    }

    private boolean shareInOptionsMenu = true;

    /**
     * Pins share as an always-visible action, keeps the refresh item only when needRefreshAction
     * is set, and replays a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        if (shareInOptionsMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshButton();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch still running so its callback has nothing to show.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        int itemId = item.getItemId();

        switch (itemId) {
            default:
                processed = false;
                break;

            case R.id.goto_current_track:
                // This action always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.share: {
                String message = "";
                // The share text prefers the service's now-playing text (skipping the placeholder)
                // plus the track's web address, then the local current track, then the station
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0) {
                        if (!s.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, s);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isWebUrl()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            StationNames.getStationName(Audio442723.this, stationId));
                }

                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        message);
                startActivity(shareIntent);

                processed = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio442723.this,
                            audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item counts as unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved every time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and starts the fetch behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        switch (which) {
            default:
                break;

            case 2:
                // Nothing is filled unless the info dialog is meant to be showing and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section (artist, album, year, status block, description) shows its heading,
                // divider and text only when its text is non-empty and is hidden entirely
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                final AudioItem item = pendingItem;

                // Without a track the dialog is closed through a posted call rather than during
                // its own preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else {
                    // Live streams are queried through ShoutcastInfoTask unless the last lookup
                    // for the same address came back empty; then the dialog opens straight away
                    // with empty information.
                    if (item.type.isLiveStream()) {
                        final String html = item.uri;

                        if (isNewHtml(html)) {
                            pendingItem = item;
                            ShoutcastInfoTask.Callback callback =
                                    new ShoutcastInfoTask.Callback() {
                                        public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                            // An empty result is remembered in lastHtml, so
                                            // reopening the dialog for that stream skips the
                                            // lookup.
                                            if (shoutcastInfo == ShoutcastInfo.empty()) {
                                                lastHtml = html;
                                            }

                                            showTrackInfo(item, shoutcastInfo);
                                        }

                                        public void onError(String streamUrl, int code) {
                                            // The empty result that follows marks lastHtml.
                                        }
                                    };
                            ShoutcastInfoTask fetcher =
                                    new ShoutcastInfoTask(callback);
                            infoTask = fetcher;
                            fetcher.execute(html);

                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Non-live tracks read their tags with AssetInfoTask for bundled assets or
                        // StreamInfoTask otherwise; the callback opens the dialog without tag
                        // fields.
                        TrackInfoListener callback =
                                new TrackInfoListener() {
                                    public void onTrackInfo(TrackInfo info) {
                                        // This screen's dialog leaves artist, album and year empty.
                                        showTrackInfo(item, null);
                                    }
                                };

                        if (item.isAsset()) {
                            AssetInfoTask fetcher = new AssetInfoTask(callback);
                            infoTask = fetcher;
                            try {
                                String assetFilename = item.uri;

                                String assetFolder = playlist.folder;

                                // A non-empty playlist folder is prefixed, so folder "audio" and
                                // uri "a.mp3" open "audio/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFilename = assetFolder + "/" + assetFilename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetFilename);
                                fetcher.execute(fd);

                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fetcher = new StreamInfoTask(callback);
                            infoTask = fetcher;
                            fetcher.execute(item.uri);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; values other
     * than the three repeat modes check the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int itemID;
        SubMenu subMenu;
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemID = R.id.shuffle_mode_off;
                } else {
                    itemID = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = subMenu.findItem(itemID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                repeatMode = getRepeatMode();

                switch (repeatMode) {
                    default:
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(itemID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage-permission prompts started by setRingtoneWithPermission; one permission
     * is requested, so only the first result is checked. The pending request is cleared afterwards
     * for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;

            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After returning from the background, an expandable playlist is re-expanded if the manager
     * reports EXPANDED, or reloaded with the one-day age limit if it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio442723_PlaylistManager.readStatus(this);
            if (status ==
                    PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status ==
                    PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll position is taken only while the info
     * dialog is visible, otherwise the key is left out and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already pending or made, binds
     * the cache service, registers each receiver once, and redraws the player bar from whatever
     * service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent service = new Intent(
                    "id.pritafen.laguakustikoffline.audio.action.START",
                    null,
                    Audio442723.this,
                    AudioService.class);
            service.putExtra(
                    "id.pritafen.laguakustikoffline.extra.PLAYER_TYPE",
                    0);
            bindService(service,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // onStop clears cacheBound, so the cache service is bound again on every start.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "id.pritafen.laguakustikoffline.broadcast.STATE_CHANGED");
            filter.addAction(
                    "id.pritafen.laguakustikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "id.pritafen.laguakustikoffline.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is delivered to the receiver, which has no branch for it.
            filter.addAction(
                    "id.pritafen.laguakustikoffline.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "id.pritafen.laguakustikoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "id.pritafen.laguakustikoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.laguakustikoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.laguakustikoffline.Audio442723.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio442723_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || bindPending) {
            // Both flags are reset so the next onStart binds afresh.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        // onStart leaves the cache service bound, or its bind waiting.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * A swatch of -1 leaves the player bar background as it is; primaryColor goes to applyColors,
     * where -1 again means "use the theme's color".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
