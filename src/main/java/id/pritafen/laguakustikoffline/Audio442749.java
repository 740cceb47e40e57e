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

public class Audio442749 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnItemContextMenuListener {

////////////// START BOILERPLATE CODE ////////////////

    // Station ID, looked up from StationNames in onCreate().
    int stationId = -1;

    /**
     * Cancelling the info task with interruption stops AsyncTask from delivering onPostExecute, so
     * a late result does not run against a destroyed activity. The service reference is only
     * dropped here; the unbind itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The body is empty and super is not called, so whatever AndromoActivity does when the user
     * leaves is skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A fixed type label reported to analytics for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercasing "Audio" and appending the suffix always yields "audio_event". Several handlers
     * call this and getActivityTitleForAnalytics and discard the results.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localized screen title doubles as the analytics title.
        return getString(R.string.Audio442749_activity_title);
    }

    /**
     * The parent class names come from a string array resource, so the list of possible parent
     * screens is changed in resources, not here.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the one static helper shared by every instance, passing the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returning false leaves window coloring to the theme rather than to this class.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * audio_main must provide every view that onCreate and the other methods look up by id, above
     * all R.id.recycler, which onCreate uses without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This is a list screen, not a detail screen; AndromoActivity reads the flag.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

////////////// END BOILERPLATE CODE ////////////////

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentActivityHelper parentChecker =
            new AndromoActivity.ParentActivityHelper();
    /**
     * Compared by isNewHtml with a live stream's URI; when the two match, the info dialog skips
     * fetching and shows empty Shoutcast info. It survives recreation under the key
     * "LastBad7Html", and volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate and used to register the receivers in onStart and unregister them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered; onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

////////////// START CUSTOMIZABLE CODE ////////////////

    private final static int PACKAGE_PERMISSIONS_REQUEST = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while a track's info is fetched; preparing it starts the fetch.
     */
    final static int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The activity's own playlist. It is null until built or loaded, and onServiceConnected may
     * swap it for the service's instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected; null until the first connection.
     * onServiceDisconnected leaves it set and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives; bindRequested turns true as soon as
     * bindService is called, so onStart and playTrack do not bind twice while a connection is
     * pending. onStop clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Held only while cacheConnection is connected; the context menu falls back to starting
     * AudioCacheService with intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * At most one sync task is kept; syncCache cancels the previous one before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader pendingLoader;

    /**
     * True on a fresh launch that did not come from a notification. It is consumed once, either in
     * refreshPlaylistView or in onServiceConnected, and then starts track 0.
     */
    private boolean autoPlayPending;
    /**
     * Read from the launch intent's "AutoPlayTrack" extra; -1 means none. It takes precedence over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1; // Start playing this track as soon as service is ready.
    /**
     * True when Playlist.isExpandable reports that the resource track arrays need expanding by the
     * playlist manager. It decides whether onStop saves and onRestart reloads, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Inflated once per DIALOG_TRACK_INFO instance in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The contents of the track info dialog. They are all saved in onSaveInstanceState and
     * restored in onCreate, so an open dialog can be refilled after rotation without fetching
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable under "GettingTrackInfo",
     * so a fetch interrupted by recreation counts as pending in onCreate.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info task, or null. Clearing it together with pendingInfoItem marks the fetch as
     * finished or abandoned.
     */
    TrackInfoTask infoTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh spinner requested before the options menu existed, so onCreateOptionsMenu
     * can start it once refreshItem is found. It is kept across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * -1 means no pending ringtone request. Otherwise these hold the request code (1 ringtone, 2
     * notification, 3 alarm) and the track index across the confirm dialogs, the system settings
     * screen and the permission callback.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text shown instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColors in onCreate and onToolbarSwatchReady overwrite both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * The display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Note: These UI widgets are only valid while the activity is started:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Null while the menu is not created or the refresh entry was removed; startRefreshAnimation
     * checks it to choose between starting now and deferring.
     */
    private MenuItem refreshItem;
    /**
     * Toggled on each blink so that successive runs alternate between showing and hiding the
     * current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current time view between visible and invisible. The blinker is started
     * when playback is paused, and stopBlinking stops it and leaves the view visible.
     */
    private TimeBlinker blinker = new TimeBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        // After each update the runnable reposts itself one second later, but only while the
        // service reports playing; a pause or stop ends the chain, and refreshPlaybackUi starts a
        // new one.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    // The service reports -1 when it has no position; the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache entries with the cache settings and the disk on a background thread.
     * Pinned entries are unpinned unless the disk cache is on and the cached file exists.
     * Downloaded, unpinned entries are pinned under those same conditions and otherwise reset to
     * NONE. doInBackground dereferences the activity field without a check, so it must be set
     * before execute().
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(), because doInBackground and onPostExecute dereference
         * it without a check.
         */
        Audio442749 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set when any cache record changes, so onPostExecute redraws the list only when
            // something changed.
            boolean dirty = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // The two settings are read once per run and used for every track of the pass.
                final boolean diskCacheEnabled = CachePrefs.isDiskCacheEnabled();
                final boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();

                // Without the service there is no current track to mirror, so this pass only
                // reconciles downloaded and pinned state with the disk.
                if (activity.audioService == null) {
                    final int count = activity.playlist.size();

                    // The loop checks isCancelled on every item, so syncCache or onStop can stop a
                    // long pass early.
                    for (int i = 0; (i < count) && (! isCancelled()); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            // URIs the cache service does not know are skipped; getItem is called
                            // only for registered ones.
                            if (activity.cacheService.isRegistered(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (! (diskCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (diskCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Playback states are applied only when the service holds this same playlist;
                    // for another playlist a placeholder item stands in for the service's current
                    // item.
                    final boolean isPlayingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (! isCancelled()); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameItem(currentItem);

                            if (activity.cacheService.isRegistered(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (! (diskCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (diskCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // The state is read from the record fetched above, after the pin
                                // and status updates of this iteration.
                                final CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries are pushed to download only when auto-caching
                                // downloads are allowed, and only for playable, non-stream tracks.
                                if (autoCacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (! item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (! isPlayingPlaylist || ! isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // This check sits outside the registration check, so the service's
                            // current track gets STREAMING or PLAYING while it plays and PAUSED
                            // while it is paused. A stopped service leaves the record as it is.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        /**
         * Empty on purpose: a cancelled pass never redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so the cast holds.
            final Boolean dirty = (Boolean) result;

            // The redraw needs a list that is not cancelled, changed, and present;
            // notifyDataSetChanged rebinds every row to the updated cache records.
            if (! isCancelled() && dirty && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter =  activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise the name is
     * mapped to a full path by the cache service and checked on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Brings the bottom controls in line with the service. The seek bar is looked up on every call
     * because onStop clears the field. When the service plays this activity's playlist, the bar,
     * the times and the title follow the service, the play and pause buttons follow its state, and
     * the progress chain is started. Otherwise everything is reset to the no-track state and the
     * list is redrawn.
     */
    private void refreshPlaybackUi() {
        /* Create ActionBar SeekBar and add a listener to handle seek operations */
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Controls are enabled only when the service's playlist is the same playlist as the
            // one shown here.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so progress values and seekTo
                    // both use the service's position unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing or no_track is shown, so an error
                    // message or a status title set by a broadcast stays in place.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 means unknown and is shown as 0:00.
                    int trackDuration = audioService.getDuration();

                    if (trackDuration != -1) {
                        setTotalTimeText(TimeFormat.format(trackDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Playing starts the once-a-second progress chain; when paused the bar just
                    // stays at the position set above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek. Progress set by code arrives with fromUser
                                // false, so the progress chain never seeks. The playlist check is
                                // repeated because the service may have switched playlists since
                                // the listener was installed.
                                if ((fromUser) && (audioService != null)) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Intentionally empty
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Intentionally empty
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The one-track mode gets its own drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in the tint applied after the switch, inactive for OFF and active for the
     * others. An unknown mode gets the inactive tint and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            final int color;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain drawable with the inactive tint; SHUFFLE only
     * switches the tint to active and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then stores the enum name under
     * "REPEAT_MODE", where loadSavedRepeatMode reads it back with valueOf. commit writes
     * synchronously. The options menu passes a null message, so only the icon button shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences.Editor editor;

        SharedPreferences prefs = getPrefs();

        if ((prefs != null) && ((editor = prefs.edit()) != null)) {
            // Save for later recall.
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The activity's playlist is reshuffled when shuffle is turned on. The service's playlist is
     * reshuffled too, unless it has the same tracks as the activity's playlist that was just
     * shuffled. The enum name is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || ! servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences.Editor editor;

        SharedPreferences prefs = getPrefs();

        if ((prefs != null) && ((editor = prefs.edit()) != null)) {
            // Save for later recall.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Formats the share text for one item. A title with details becomes "title (artist, album,
     * year)", with absent parts left out; for example title T with album Y only gives "T (Y)". A
     * web URL item gets its URI appended after a space. An item with no title uses just its URI,
     * and a null item gives empty text. The result always passes through the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    listeningTo = details + ")";
                } else {
                    listeningTo = title;
                }
                if (item.isWebUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Each of these setters looks up its view lazily and caches it, and does nothing when the
     * current layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view check, so the text is kept for
        // onSaveInstanceState even while no view exists.
        statusText = title;
        if (titleView == null) {
            // Note: This widget is only valid while the activity is started.
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state; read-only media fail this
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M, write-settings access is granted at install, so the check is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Without a TelephonyManager the device is treated as a phone; it counts as not a phone only
     * when the phone type is PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * Only the three RingtoneManager types used by startSetRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * A named file used for the repeat and shuffle modes. It is a different file from
     * getPreferences, which saveListPosition and restoreListPosition use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("id.pritafen.laguakustikoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF. valueOf throws IllegalArgumentException when the stored text is not
     * an enum name. getRepeatMode's fallbacks apply only when this returns null.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A missing key gives SEQUENTIAL; the stored text must be a ShuffleMode name or valueOf
     * throws.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's, then OFF are used only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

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
     * Same order of sources as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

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
     * The refresh item's action view is replaced by a small indeterminate progress bar. When the
     * menu does not exist yet, startProgressPending records the request instead.
     */
    private void startRefreshAnimation() {
        boolean pending;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created.
            pending = true;
        }
        startProgressPending = pending;
    }

    /**
     * Removing the action view brings back the item's normal icon; any deferred start is cancelled
     * too.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * True only when the service exists, a playlist is loaded, and the service holds that same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pause is shown only while playing this activity's playlist; otherwise play is shown. Exactly
     * one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = true;

        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (!isPlaying) {
            showPause = false;
        }
        if (playButton == null) {
            // Note: This widget is only valid while the activity is started.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            // Note: This widget is only valid while the activity is started.
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null never counts as new; any other text is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String htmlText) {
        return (htmlText != null) && ! htmlText.equals(lastBadHtml);
    }

    /**
     * Context entries carry the track index as item id and the action as group id. An id of -1
     * marks an entry that is not a track, and it goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent msgIntent = null;

        switch (item.getGroupId()) {
            // Groups 1 to 3 share one flow. Without write-settings access the user is first sent
            // to the system screen; with it the flow moves on to the storage permission stage. The
            // group number is passed as the request code.
            case 1:
                /* Set as ringtone */
                if (ringtoneAllowed) {
                    if( ! canWriteSettings()) {
                        requestWriteSettingsPermission(1, trackIndex);
                    } else {
                        saveWithPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                /* Set as notification sound */
                if (notificationAllowed) {
                    if( ! canWriteSettings()) {
                        requestWriteSettingsPermission(2, trackIndex);
                    } else {
                        saveWithPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                /* Set as alarm sound */
                if (alarmAllowed) {
                    if( ! canWriteSettings()) {
                        requestWriteSettingsPermission(3, trackIndex);
                    } else {
                        saveWithPermission(3, trackIndex);
                    }
                }
                break;
            // The share text is built from the selected item; the station name fallback applies
            // only when that text is empty.
            case 4:
                /* Share */
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            String listeningTo = buildListeningText(selectedItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        StationNames.getStationName(this, stationId));
                            }
                            msgIntent = new Intent(Intent.ACTION_SEND);
                            msgIntent.setType("text/plain");
                            msgIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (msgIntent != null) {
                        startActivity(msgIntent);
                    }
                }
                break;
            // The item is stored first because onPrepareDialog reads pendingInfoItem to start the
            // fetch when the progress dialog appears.
            case 6:
                /* Track info */
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        pendingInfoItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Builds an AudioService PLAY PendingIntent holding the track index, playlist id,
            // manager action prefix and optional title. It also nests a second PendingIntent that
            // reloads the saved playlist JSON. The cache service fires the play intent after the
            // download. Each PendingIntent gets a new request code from IdGenerator, so Android
            // does not hand back an earlier matching PendingIntent with stale extras.
            case 11:
                /* Download, then play */
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if ((selectedItem != null) && selectedItem.isDownloadable()
                            && ! selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = selectedItem.title;
                        Intent autoPlayIntent = new Intent(
                                "id.pritafen.laguakustikoffline.audio.action.PLAY", null, this, AudioService.class);

                        autoPlayIntent.putExtra("id.pritafen.laguakustikoffline.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("id.pritafen.laguakustikoffline.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            autoPlayIntent.putExtra("id.pritafen.laguakustikoffline.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra(
                                "id.pritafen.laguakustikoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio442749_PlaylistManager.getActionPrefix());
                        if ((title != null) && ! title.isEmpty()) {
                            autoPlayIntent.putExtra("id.pritafen.laguakustikoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio442749_PlaylistManager.createLoadIntent(
                                this, "Audio442749_playlist.json");

                        autoPlayIntent.putExtra("id.pritafen.laguakustikoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this, requestCode, autoPlayIntent, 0);

                        if (playPendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise AudioCacheService is started with a DOWNLOAD intent that
                            // carries the URI, the autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri,
                                        false, true, playPendingIntent);
                            } else {
                                Intent autoPlayAfterDownloadIntent = new Intent(
                                        "id.pritafen.laguakustikoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                autoPlayAfterDownloadIntent.putExtra(
                                        "id.pritafen.laguakustikoffline.extra.FROM_URI", selectedItem.uri);
                                autoPlayAfterDownloadIntent.putExtra(
                                        "id.pritafen.laguakustikoffline.extra.AUTOPLAY", true);
                                autoPlayAfterDownloadIntent.putExtra(
                                        "id.pritafen.laguakustikoffline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(autoPlayAfterDownloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same conditions as download-then-play, but autoplay is false and no PendingIntent is
            // made; live streams and non-downloadable items are ignored.
            case 12:
                /* Download */
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if ((selectedItem != null) && selectedItem.isDownloadable()
                            && ! selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "id.pritafen.laguakustikoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("id.pritafen.laguakustikoffline.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("id.pritafen.laguakustikoffline.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                /* Cancel download */
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
                // Fall through...
            case 15:
                /* Play */
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing. Resume position and auto-resume are cleared before the intent
            // goes to the service.
            case 16:
                /* Pause */
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                /* Stop */
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track of the playing playlist, the service seeks to 0 and the cache
            // progress is zeroed. For any other track only the cache progress is zeroed, which
            // needs the cache service. The list is redrawn only when one of these happened.
            case 18:
                /* Reset listening progress */
                if ((audioService != null) && (playlist != null)) {
                    boolean isValid = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        isValid = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        isValid = true;
                    }
                    if (isValid) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting uses the bound cache service when there is one; otherwise AudioCacheService
            // is started with a DELETE intent for the item's URI.
            case 19:
                /* Delete cached file */
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "id.pritafen.laguakustikoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("id.pritafen.laguakustikoffline.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCached(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the event as consumed, even when its guards stopped it from
        // doing anything.
        return true;
    }

    /**
     * Stores the pending request before asking, because the answer comes back later in
     * onActivityResult with code 50. Cancel (through the shared listener) or dismissing the dialog
     * clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page of this app
                                // specifically.
                                permissionIntent.setData(
                                        Uri.parse("package:id.pritafen.laguakustikoffline"));
                                startActivityForResult(permissionIntent, PACKAGE_PERMISSIONS_REQUEST);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Both buttons use the same listener, which tells them apart by the button constant; the
     * cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).show();
    }

    /**
     * The second stage after write-settings access: WRITE_EXTERNAL_STORAGE. The pending fields are
     * set first so onRequestPermissionsResult can find the track. requestCode is also the
     * permission request code, so it must stay 1, 2 or 3.
     */
    private void saveWithPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request waits behind a confirm dialog. The
            // request code is then read from pendingPermissionRequest, which holds the same value
            // as requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio442749.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // The result arrives in onRequestPermissionsResult, which looks up the track through
            // pendingPermissionTrack; the pending fields stay set until then.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission is already granted, so the save starts at once and the pending fields are
        // cleared.
        switch (requestCode) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A fresh playlist
     * with the current modes and this class as owner is handed over through the manager's static
     * slot, and the resource ids, file name and save-after flag go in the intent. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent(
                "id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio442749_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);

        playlistBuilder.name = "Audio442749/playlist_1";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio442749_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        loadIntent.putExtra(
                "id.pritafen.laguakustikoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442749_track_files);
        loadIntent.putExtra(
                "id.pritafen.laguakustikoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442749_track_titles);
        loadIntent.putExtra(
                "id.pritafen.laguakustikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442749_track_descriptions);
        loadIntent.putExtra(
                "id.pritafen.laguakustikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442749_track_types);
        loadIntent.putExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.FILENAME",
                "Audio442749_playlist.json");
        loadIntent.putExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON, passing the age limit in milliseconds. onCreate
     * passes 86400000, which is 24 hours, or 0 when a track info dialog is being restored;
     * onRestart passes 86400000. PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent(
                "id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.action.LOAD", null, this,
                Audio442749_PlaylistManager.class);

        loadIntent.putExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.FILENAME",
                "Audio442749_playlist.json");
        loadIntent.putExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, not inside the
     * intent; only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.action.SAVE", null, this,
                Audio442749_PlaylistManager.class);

        saveIntent.putExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.FILENAME",
                "Audio442749_playlist.json");
        Audio442749_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then syncs the
     * cache and restores the scroll position. With both playlist and service present, a pending
     * autoplay runs here; without the service it waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio442749));
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts only if the service is stopped, or is paused on some other
                // playlist. A track of this same playlist that the user paused stays paused.
                // autoPlayTrack is reset afterwards so it fires at most once.
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared in both branches, so an autoPlayTrack that was used also
            // cancels the start from track 0.
            autoPlayPending = false;
        }
    }

    /**
     * While the cache service is bound, the cache records of the listed tracks are brought in line
     * with the disk and the player.
     */
    private void syncCache() {
        // Without the cache service nothing runs; cacheConnection calls this again once the
        // service is bound.
        if (cacheBound) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * The index moves even without a service, but playback needs the service and an item from the
     * adapter. The service gets this playlist, resume is cleared, and a play intent carries the
     * index. titleView is cleared so the next title update looks the view up again. A missing
     * binding is requested here; when already bound, the controls refresh at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter rather than the playlist; recyclerView is dereferenced
        // without a check.
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) : null;

        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("id.pritafen.laguakustikoffline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            titleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Copies the activity's playlist state over to the audio service.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service's playlist differs in content from the activity's, it is handed
                // over only if it is the same playlist as the loaded one; otherwise the method
                // returns and the service keeps its own.
                Playlist.sync();
                if (! servicePlaylist.contentEquals(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise that item is searched in the loaded playlist, first as an
                    // item and then by URI. For example, if the playing track now sits at index 5
                    // of the loaded list, index 5 becomes current.
                    if ((currentIndex == -1) || ! AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist takes the service's player state before replacing the
                // service's playlist.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Saves the first fully visible row, or 0 when none is fully visible, with the playlist's
     * player state and current index, into this activity's preferences file. onPause and the
     * refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only listIndex is read back; it defaults to 0 and is applied only when the layout manager
     * exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A control color of -1 means the active color is derived from the toolbar theme's text color;
     * with no toolbar theme the current value is kept. The inactive color is the theme's secondary
     * text color, falling back to the active one. Shuffle and repeat start inactive here;
     * updateShuffleIcon and updateRepeatIcon tint them by mode later.
     */
    private void applyThemeColors(int controlColor) {
        if (controlColor == -1) {
            final int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                activeColor = ThemeAttrs.getTextColor(
                        ThemeAttrs.obtainStyle(this, toolbarThemeId));
            } // Else use default color
        } else {
            activeColor = controlColor;
        }
        inactiveColor = activeColor;

        final int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(
                    ThemeAttrs.obtainStyle(this, toolbarThemeId), activeColor);
        } // Else use inactive == active color
        final ImageView playWidget = (ImageView) findViewById(R.id.play);

        if (playWidget != null) {
            playWidget.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseWidget = (ImageView) findViewById(R.id.pause);

        if (pauseWidget != null) {
            pauseWidget.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleWidget = (TextView) findViewById(R.id.track_title);

        if (titleWidget != null) {
            titleWidget.setTextColor(activeColor);
        }
        final TextView timeCurrentWidget = (TextView) findViewById(R.id.time_current);

        if (timeCurrentWidget != null) {
            timeCurrentWidget.setTextColor(activeColor);
        }
        final ImageView prevWidget = (ImageView) findViewById(R.id.prev);

        if (prevWidget != null) {
            prevWidget.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextWidget = (ImageView) findViewById(R.id.next);

        if (nextWidget != null) {
            nextWidget.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle & Repeat icons should be inactive by default...
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalWidget = (TextView) findViewById(R.id.time_total);

        if (timeTotalWidget != null) {
            timeTotalWidget.setTextColor(activeColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The content color is passed on,
     * and -1 there makes applyThemeColors resolve colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones saveWithPermission requests with. An empty grant array, as
        // from an interrupted request, counts as a denial. The pending fields are cleared for
        // every code afterwards.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                } // Else permission denied; do nothing
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                } // Else permission denied; do nothing
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                } // Else permission denied; do nothing
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; write access is checked again directly.
        // When it is granted and a request is still pending, the flow moves on to the storage
        // permission stage.
        if (requestCode == PACKAGE_PERMISSIONS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                    saveWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in this order: mounted storage, a loaded playlist, a valid index, not a live stream,
     * and phone hardware when a ringtone is asked for. Only then does SetRingtoneService receive
     * the item, the playlist folder and the ringtone type. Each failed check shows its own toast.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if( isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (! isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent saveIntent = new Intent(this, SetRingtoneService.class);

                        saveIntent.putExtra("id.pritafen.laguakustikoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        saveIntent.putExtra("id.pritafen.laguakustikoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        saveIntent.putExtra("id.pritafen.laguakustikoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(saveIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing while the time view is missing; otherwise blinking stops and the time is left
     * visible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These flags gate both the context menu entries and their handlers; all of them are true
     * here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group ids added here are the ones onContextItemSelected switches on, and the item id is
     * the track index. The ringtone entry appears only on phones, and track info only when the
     * item exists.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem selectedItem = playlist.getItem(itemIndex);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("id.pritafen.laguakustikoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateNameText = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.STATE");
                intent.getIntExtra("id.pritafen.laguakustikoffline.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState name, or valueOf throws.
                switch (AudioService.PlayerState.valueOf(stateNameText)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position on screen and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped zeroes progress and the time. The title is blanked unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null)
                                && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // playback starts, then falls into default, which only breaks.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the list shows which track plays
                // or pauses.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.laguakustikoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("id.pritafen.laguakustikoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("id.pritafen.laguakustikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrackTitle;
                String nowPlayingText = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.NOW_PLAYING_TEXT");

                // Empty text means no track. While the service is stopped and a real title is
                // shown, the title is blanked rather than replaced with the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    newTrackTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                        newTrackTitle = ""; // Do not update the title yet.
                    } else {
                        newTrackTitle = nowPlayingText;
                    }
                }
                setTrackTitle(newTrackTitle);
            } else if ("id.pritafen.laguakustikoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Intentionally empty
            } else if ("id.pritafen.laguakustikoffline.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a null message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("id.pritafen.laguakustikoffline.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("id.pritafen.laguakustikoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Intentionally empty
            } else if ("id.pritafen.laguakustikoffline.SetRingtoneService.ERROR".equals(action)) {
                // Intentionally empty
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // isSamePlaylist is computed before the playlist field is replaced, so it compares
            // against the old playlist; it is true when the service has no playlist or holds that
            // one. The saved modes override whatever the loaded playlist carries. The playlist is
            // then synced to the service, shown, saved back, and the controls are refreshed.
            if ("id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                boolean isSamePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loadedPlaylist = Audio442749_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                expandPlaylist(); // Load it from the resources.
            } else if ("id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist loadedPlaylist;
                boolean isSamePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loadedPlaylist = Audio442749_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager's current playlist is null.
                stopRefreshAnimation();
            } else if ("id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // intentionally empty
            } else if ("id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("id.pritafen.laguakustikoffline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // Intentionally empty
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection the controls are refreshed and a paused playback starts the blinking time.
     * Playlists are then reconciled: a non-empty service playlist that is the same as ours
     * replaces the activity's, keeping the service's index and state; an empty or missing one is
     * replaced by ours. A pending autoplay then runs whatever the service's state, unlike in
     * refreshPlaylistView.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    if ((playlist != null) && (audioService != null)) {
                        Playlist musicPlaylist = audioService.getPlaylist();

                        if ((musicPlaylist != null) && (musicPlaylist.size() != 0)) {
                            if (playlist.isSamePlaylist(musicPlaylist)) {
                                playlist = musicPlaylist;
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.setPlaylist(musicPlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                        }
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                // Only the flag is cleared; audioService keeps pointing at the old service object.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    /**
     * Once bound, the cache service is pointed at the shared cache file and given this screen's
     * own cache file name through mergeAndDelete, before the first sync runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    cacheService.selectFile("audio_cache.dat");
                    cacheService.mergeAndDelete("Audio442749_cache.dat");
                    syncCache();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // cacheService is kept, but with cacheBound false, syncCache stops starting
                    // tasks.
                    cacheBound = false;
                    pendingLoader = null;
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442749_activity_title);

        // The bottom controls are inflated into the stub. An inflated id of NO_ID lets the
        // inflated layout keep its own root id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The six control buttons all route to onClick, which tells them apart by view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // R.id.recycler must exist in audio_main, because it is used without a null check here and
        // in later handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean gettingTrackInfo;

        // A dialog counts as in progress when it was showing or when an info item was still
        // pending. That later sets the load age limit to 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A recreated activity, or one opened from a notification, does not autoplay track 0.
        autoPlayPending = (savedInstanceState == null) && ! fromNotification;

        // When the manager is already loading or expanding, no new request is sent. Only the flags
        // are derived, and the spinner resumes when an expansion is running. Its broadcast will
        // deliver the playlist.
        if (! Audio442749_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio442749_track_types, R.array.Audio442749_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // For example, a fresh start passes 86400000 ms (24 hours) as the age limit;
                // restoring a track info dialog passes 0.
                loadPlaylistWithMaxAge(! showingTrackInfo && ! gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built straight from the resource arrays and shown at
                // once, without the playlist manager.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);

                playlistBuilder.name = "Audio442749/playlist_1";
                Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio442749_track_files,
                        R.array.Audio442749_track_titles,
                        R.array.Audio442749_track_descriptions,
                        R.array.Audio442749_track_types);

                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442749_track_types, R.array.Audio442749_track_files);
            }
            if (Audio442749_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Share is forced into the toolbar. The refresh item is kept only when needRefresh is set; a
	 * spinner deferred by startRefreshAnimation starts as soon as refreshItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                item.setIcon( R.drawable.ic_share_black_24dp );
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text prefers the service's now-playing text plus the URI of a web track, then the
     * playlist's current item, then the station name. Repeat choices need a loaded playlist;
     * shuffle choices do not. Unhandled ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDone = true;

        switch (item.getItemId()) {
            case R.id.share:
                /* Share */
            {
                String listeningTo = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) &&
                            ! currentTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.isWebUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                {
                    Intent msgIntent = new Intent(Intent.ACTION_SEND);

                    msgIntent.setType("text/plain");
                    msgIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(msgIntent);
                }
                break;
            }
            /* Audio control commands */
            case R.id.stop:
                /* Music stop */
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            /* Playlist repeat */
            case R.id.repeat_mode_off:
                /* Turn off playlist repeat */
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isDone = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
                /* Repeat single */
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isDone = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
                /* Repeat all */
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isDone = false;
                }
                break;
            }
            /* Playlist mode */
            case R.id.shuffle_mode_off:
                /* Turn off playlist shuffle */
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isDone = true;
                break;
            }
            case R.id.shuffle_mode_on:
                /* Turn on playlist shuffle */
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isDone = true;
                break;
            }
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                /* Goto current track */
            {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
                /* Refresh playlist */
            {
                // The scroll position is saved before the expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
                isDone = false;
                break;
        }
        return isDone || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current modes. Listing default first in the repeat
     * switch makes any unknown mode check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();

            if (shuffleMenu != null) {
                int currentModeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeOption = shuffleMenu.findItem(currentModeId);

                if (modeOption != null) {
                    modeOption.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int currentModeId;

                switch (currentMode) {
                    default:
                    case OFF:
                        currentModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeOption = repeatMenu.findItem(currentModeId);

                if (modeOption != null) {
                    modeOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status expands again and SAVED reloads
     * with a 24-hour age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Audio442749_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or at 0 without a
     * playlist. Previous and next go to the service only while it plays this playlist; otherwise
     * they just move the local index and redraw.
     */
    @Override
    public void onClick(View view) {
        if ( view != null ) {
            int itemId = view.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("id.pritafen.laguakustikoffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("id.pritafen.laguakustikoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            /* Audio control actions */
            else if (itemId == R.id.pause) {
                /* Pause music */
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (itemId == R.id.stop) {
                /* Stop music */
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (itemId == R.id.prev) {
                /* Previous track */
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                /* Next track */
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes with a toast.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so no
        // second request is sent.
        if( playlistExpandable ) {
            if(!Audio442749_PlaylistManager.isSavingOrExpanding(this)){
                savePlaylist();
            }
        }
        // Cancelling the cache task here stops a pass that would otherwise update records after
        // the cache binding is undone.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is reset together with serviceBound so the next onStart binds again. A
        // bind still waiting for its connection is undone too.
        if( serviceBound || bindRequested ) {
            unbindService( serviceConnection );
            serviceBound = false;
            bindRequested = false;
        }
        // onStart leaves the cache service bound, or its bind waiting.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped here; the setters look them up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

	@Override
    public void onStart() {
        super.onStart();

        // The audio service is bound with the START action. bindRequested blocks a second bind
        // until onStop clears it.
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound) {
            if (! bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("id.pritafen.laguakustikoffline.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra( "id.pritafen.laguakustikoffline.extra.PLAYER_TYPE", 0 );
                bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
            }
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver listens on LocalBroadcastManager, so only broadcasts sent inside this app
        // reach it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("id.pritafen.laguakustikoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.laguakustikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.laguakustikoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.laguakustikoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.laguakustikoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("id.pritafen.laguakustikoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.laguakustikoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.laguakustikoffline.Audio442749.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        // bindService connects asynchronously, so on a first start this shows the no-track state
        // until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, not only before the activity stops.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads. The dialog's scroll position
        // is captured only while the info dialog is showing.
        super.onSaveInstanceState( outState );
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * These are managed dialogs: onCreateDialog builds one once, and onPrepareDialog runs on every
     * showDialog. removeDialog discards the instance so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch and forgets the
                                // item; with no task running, the dialog is left as is.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final AlertDialog alertDialog =
                        new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing the dialog with OK and cancelling it clear
                            // showingTrackInfo, so it is not reopened after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                dialog = alertDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream URI equal to lastBadHtml is not fetched again; the dialog opens
                        // at once with empty Shoutcast info.
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio442749_ShoutcastInfoCallback(this, item));

                            infoTask = task;
                            task.execute(item.uri);
                        } else { // Avoid refetching the page (useless).
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A file that could not be read at all gets the failure toast.
                                boolean failed = infoTask != null && infoTask.failed;
                                infoTask = null;
                                pendingInfoItem = null;
                                // Without metadata the dialog switch is posted to the handler, so
                                // it runs on the main thread after the current call returns.
                                if (failed) {
                                    handler.post(new Audio442749_TrackInfoFailure(Audio442749.this));
                                } else if (info == null) {
                                    handler.post(new Audio442749_TrackInfoWithoutMetadata(Audio442749.this, item));
                                } else {
                                    new Audio442749_TrackInfoCallback(Audio442749.this, item).onTrackInfo(info);
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            String assetUri;

                            infoTask = task;
                            try {
                                assetUri = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // After a recreate the playlist may not be loaded again yet.
                                final String assetFolder = (playlist != null) ? playlist.folder : null;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    // For example, folder "music" and URI "a.mp3" give
                                    // "music/a.mp3". An empty folder leaves the URI as it is.
                                    assetUri = assetFolder + '/' + assetUri;
                                }
                                // openFd throws IOException when no asset exists at that path. The
                                // handler then clears the fetch state and posts the dialog removal
                                // with an error toast.
                                task.execute(getAssets().openFd(assetUri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Audio442749.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);

                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // after preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Fills the dialog from the trackInfo fields. A missing title gets the no-title
                // text. Artist, album, year, Shoutcast and description each show their heading,
                // divider and text only when non-empty and hide all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the view has been laid out with its new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Null track info fields become empty strings, so the dialog hides their sections.
     */
    void fixTrackInfoStrings() {
        // After this every field is non-null, so the dialog's length checks treat a missing value
        // as an empty section.
        trackInfoTitle = (trackInfoTitle != null) ? trackInfoTitle : "";
        trackInfoArtist = (trackInfoArtist != null) ? trackInfoArtist : "";
        trackInfoAlbum = (trackInfoAlbum != null) ? trackInfoAlbum : "";
        trackInfoYear = (trackInfoYear != null) ? trackInfoYear : "";
        trackInfoShoutcast = (trackInfoShoutcast != null) ? trackInfoShoutcast : "";
        trackInfoDescription = (trackInfoDescription != null) ? trackInfoDescription : "";
    }

    /**
     * The info dialog is removed so that it is built anew when shown again.
     */
    void dismissTrackInfoAlertDialog() {
        // Removing the dialog instead of dismissing it makes the next show build a fresh view.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * This screen shows no OpenSSL error dialog, so there is nothing to dismiss.
     */
    void dismissOpenSslErrorDialog() {
    }

    /**
     * Clears the fetch state at once, then fills the fields on the main thread. A non-empty
     * ShoutcastInfo adds the song title under the item title after a blank line and builds the
     * status text. For example, title "Radio" with song "Tune" gives "Radio", a blank line, then
     * "Tune". Artist, album and year are cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String trackInfoText = "";
                    // ShoutcastInfo.empty() is compared by identity, so only that exact object
                    // means no data.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String nl = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status line reads online for any non-zero status, followed by lines
                        // for current listeners of capacity, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoText =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerCapacity) + nl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
