/*
 * Drives each screen's row context menu to set a bundled track as ringtone, notification or alarm
 * sound, then checks that the system default points at a media-store row holding a byte-for-byte
 * copy of the asset. A content provider registered under the "media" authority keeps the inserted
 * rows in memory, and it can be told to refuse inserts. A local broadcast receiver records the
 * short action name of each RINGTONE_SET or ERROR reply. Each test changes one condition before
 * picking a menu entry: storage permission, write-settings access, storage state, track type,
 * phone type or the provider's refusal.
 */
package id.pritafen.laguakustikoffline;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A row's "Set as ringtone / notification sound / alarm sound" on both screens, through the
 * permission steps, SetRingtoneService and a small media store.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Index s picks the same screen here and the same row of ASSETS, so ASSETS[s][t] is row t on
     * SCREENS.get(s).
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio442723.class, Audio442749.class);
    /** The first three rows' bundled files on each screen (Audio442749's third comes from more.m3u). */
    private static final String[][] ASSETS = {
            { "Audio442723/senja_di_pelabuhan.mp3", "Audio442723/kopi_pagi.mp3", "Audio442723/rindu_di_ujung_jalan.mp3" },
            { "Audio442749/angin_pantai.mp3", "Audio442749/jalan_pulang.mp3", "Audio442749/lampu_kota.mp3" } };
    private static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Stands in for the media provider Robolectric lacks: keeps the inserted rows. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keys are 1-based insert counters. The n-th insert is stored under n, and its URI ends in
         * n, so ContentUris.parseId on a returned URI finds the row again. Keys stay unique
         * because delete never removes anything.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * When set, insert returns null instead of a URI. The refusal test relies on this to get
         * an ERROR reply.
         */
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        /**
         * No query results are given. The tests read the rows straight from the map instead.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Answers with the MIME type the app itself inserted, so assertDefault's "audio/" check
         * tests the app's value. An id that was never inserted gives null.
         */
        @Override public String getType(Uri u) {
            ContentValues row = rows.get(ContentUris.parseId(u));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            if (refuse) {
                return null;
            }
            // Example: the first insert goes in under key 1 and returns the URI plus "/1". The
            // second goes in under key 2 and returns "/2".
            rows.put(rows.size() + 1L, v);
            return ContentUris.withAppendedId(u, rows.size());
        }
        /**
         * Delete and update report zero rows affected and leave the map as it is.
         */
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private AppHarness h;
    private MediaProvider media;
    /**
     * Reply action suffixes in the order the broadcasts arrive.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        h = new AppHarness();
        // "media" is MediaStore's authority, so the app's inserts through MediaStore URIs reach
        // this provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Mounted storage and a granted write permission are the baseline. Individual tests take
        // them away to reach the refusal paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(h.app).grantPermissions(WRITE_STORAGE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("id.pritafen.laguakustikoffline.SetRingtoneService.RINGTONE_SET");
        filter.addAction("id.pritafen.laguakustikoffline.SetRingtoneService.ERROR");
        // An intent's categories must all appear in the filter, so adding DEFAULT lets replies
        // that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot. For example,
                // "...SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
                replies.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @Test
    public void setsEachSoundFromARowOnBothScreens() throws Exception {
        // types[t] pairs with menu group t+1: 1 ringtone, 2 notification, 3 alarm.
        int[] types = { TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM };
        for (int s = 0; s < 2; s++) {
            Activity screen = h.launch(SCREENS.get(s)).get();
            for (int t = 0; t < 3; t++) {
                // Row t with group t+1 means row 0 becomes the ringtone, row 1 the notification
                // sound and row 2 the alarm. assertTrue also proves each entry is offered.
                assertTrue(select(screen, t, t + 1));
                assertDefault(types[t], ASSETS[s][t]);
            }
        }
        // 2 screens × 3 sounds = 6 successful replies and no ERROR.
        assertEquals(Collections.nCopies(6, "RINGTONE_SET"), replies);
    }

    @Test
    public void writeSettingsScreenAndGrantOnReturnCarryOnWithTheSameRow() throws Exception {
        for (int s = 0; s < 2; s++) {
            Activity screen = h.launch(SCREENS.get(s)).get();
            // Count before this screen's attempts, since the rows map carries over between
            // screens.
            int registered = media.rows.size();
            // The first pass declines write access on return from settings and the second grants
            // it. Only the granted pass may insert a row.
            for (boolean grant : new boolean[] { false, true }) {
                // Errored mode makes the app unable to write settings, which is what brings up the
                // dialog.
                allowWriteSettings(false);
                // Row 1, group 3: the alarm entry.
                select(screen, 1, 3);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                h.settle();
                Intent settings = shadowOf(screen).getNextStartedActivity();
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                assertEquals("package:" + h.app.getPackageName(), settings.getDataString());
                allowWriteSettings(grant);
                // The result code is RESULT_OK on both passes, yet only the granted pass inserts.
                // The app therefore goes by the app-op state, not by the result code.
                shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
                h.settle();
                // Example: with registered 0, the count is still 0 after the declined pass and 1
                // after the granted one.
                assertEquals(grant ? registered + 1 : registered, media.rows.size());
            }
            // The granted pass set row 1's track as the alarm, so the default is its asset.
            assertDefault(TYPE_ALARM, ASSETS[s][1]);
        }
    }

    @Test
    public void storagePermissionIsAskedAndOnlyAGrantCarriesOn() throws Exception {
        for (int s = 0; s < 2; s++) {
            Activity screen = h.launch(SCREENS.get(s)).get();
            int registered = media.rows.size();
            // With the permission denied, selecting an entry must ask for it rather than copy
            // anything.
            shadowOf(h.app).denyPermissions(WRITE_STORAGE);
            for (boolean grant : new boolean[] { false, true }) {
                // Row 2, group 2: the notification entry.
                select(screen, 2, 2);
                ShadowActivity.PermissionsRequest request =
                        shadowOf(screen).getLastRequestedPermission();
                assertArrayEquals(new String[] { WRITE_STORAGE }, request.requestedPermissions);
                // Nothing is registered while the request is waiting for an answer.
                assertEquals(registered, media.rows.size());
                // Handed back as Android does, which also ends the request in flight.
                Intent answer = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {
                                grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
                // Routes the answer to the screen's permission callback under the request code it
                // used.
                shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
                        request.requestCode, Activity.RESULT_OK, answer);
                h.settle();
            }
            shadowOf(h.app).grantPermissions(WRITE_STORAGE);
            // Only the granted pass goes on, and it sets row 2's track as the notification sound.
            assertDefault(TYPE_NOTIFICATION, ASSETS[s][2]);
        }
    }

    @Test
    public void unmountedStorageLiveStreamAndNoPhoneSetNothing() throws Exception {
        // Kept so the test can switch the emulated phone type further down.
        TelephonyManager phone = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
        for (Class<? extends Activity> c : SCREENS) {
            Activity screen = h.launch(c).get();
            // Unmounted storage must be refused with a toast naming the sound kind, here the
            // alarm.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            select(screen, 0, 3);
            assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                    screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The adapter's first item is changed to a live stream in place, so the next selection
            // reaches the live-stream refusal.
            RecyclerView list = screen.findViewById(R.id.recycler);
            ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(0)).type = AudioItem.Type.LIVE_STREAM;
            select(screen, 0, 2);
            assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                    screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

            // The menu offers no ringtone without a phone; one chosen from a menu opened before is refused.
            MenuItem ringtone = item(menu(screen, 1), 1);
            // The ringtone item was taken from a menu built while a phone type was present. Only
            // after that is the phone removed.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // A menu built now has no group-1 entry, so select finds nothing and returns false.
            assertFalse(select(screen, 1, 1));
            // The stale ringtone item is still delivered and must be refused with the Wi-Fi toast.
            screen.onContextItemSelected(ringtone);
            h.settle();
            assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi),
                    ShadowToast.getTextOfLatestToast());
            // Restores the phone so the next screen's menu offers a ringtone entry again;
            // otherwise the item taken above would be null.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
        // None of the refusals copied a file, sent a reply or changed a default.
        assertTrue(media.rows.isEmpty());
        assertTrue(replies.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, TYPE_RINGTONE));
    }

    @Test
    public void aCopyTheMediaStoreRefusesIsReportedAndSetsNothing() {
        // Every insert now returns null.
        media.refuse = true;
        // Row 0, group 2: the notification entry.
        select(h.launch(Audio442723.class).get(), 0, 2);
        // Exactly one ERROR reply and no success reply.
        assertEquals(Arrays.asList("ERROR"), replies);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, TYPE_NOTIFICATION));
    }

    /** The context menu a long press on the row opens. */
    private static ContextMenuBuilder menu(Activity screen, int row) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so the row must be
        // on screen.
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the builder with the entries a long press on the row would show.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Picks the row's menu entry of the group (1 ringtone, 2 notification, 3 alarm); false when not offered. */
    private boolean select(Activity screen, int row, int group) {
        // Takes the first entry in the group. A null result means the menu did not offer it, and
        // then nothing is selected.
        MenuItem item = item(menu(screen, row), group);
        if (item != null) {
            screen.onContextItemSelected(item);
            h.settle();
        }
        return item != null;
    }

    private static MenuItem item(ContextMenuBuilder menu, int group) {
        // Linear scan in menu order. It returns the first item whose group id matches, or null
        // when none does.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package, either allowed or
        // errored.
        shadowOf((AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default of the type is a registered copy of the asset, marked for that type, with its bytes. */
    private void assertDefault(int type, String asset) throws Exception {
        // The system default for this sound type must be a URI that the in-memory provider handed
        // out.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(h.app, type);
        assertNotNull(uri);
        // The URI's trailing id is the map key that insert assigned.
        ContentValues row = media.rows.get(ContentUris.parseId(uri));
        // Any type other than ringtone or notification falls through to the IS_ALARM flag.
        String flag = type == TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM;
        assertTrue(row.getAsBoolean(flag));
        // Goes through the content resolver, so it reaches MediaProvider.getType with the same
        // URI.
        assertTrue(h.app.getContentResolver().getType(uri).startsWith("audio/"));
        try (InputStream in = h.app.getAssets().open(asset)) {
            // The file at the row's DATA path must hold exactly the asset's bytes, proving the
            // copy was written to disk.
            assertArrayEquals(in.readAllBytes(),
                    Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        }
    }
}
