/*
 * Launches every launcher entry found in the manifest by loading its activity class by name. For
 * each screen it prints the action-bar title, the track count, each laid-out row's title and
 * description, and the music controls' track title and times. It checks that the list is
 * non-empty, that a play control exists and that the title is that screen's title string. Exactly
 * two entries must open.
 */
package id.pritafen.laguakustikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start: opens every launcher entry of the manifest as Android does and prints what
 * each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherEntriesOpenBothScreens() throws Exception {
        AppHarness harness = new AppHarness();
        List<String> opened = new ArrayList<>();

        for (ResolveInfo entry : harness.launcherEntries()) {
            Class<? extends Activity> screen =
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // The cast to AppCompatActivity is needed for getSupportActionBar. A screen that does
            // not extend it fails here.
            AppCompatActivity activity = (AppCompatActivity) harness.launch(screen).get();
            opened.add(screen.getSimpleName());

            CharSequence title = activity.getSupportActionBar().getTitle();
            System.out.println("== " + screen.getSimpleName() + ": " + title + " ("
                    + ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() + " tracks)");
            RecyclerView list = activity.findViewById(R.id.recycler);
            assertTrue(list.getAdapter().getItemCount() > 0);
            // getChildCount counts only the rows laid out, so fewer rows may print than the track
            // count shows.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
            }
            System.out.println("  [" + text(activity.findViewById(R.id.music_controls), R.id.track_title) + "] "
                    + text(activity.findViewById(R.id.music_controls), R.id.time_current) + " / "
                    + text(activity.findViewById(R.id.music_controls), R.id.time_total));
            assertNotNull(activity.findViewById(R.id.play));
            // Any screen other than Audio442723 is expected to carry Audio442749's title.
            assertEquals(activity.getString(screen == Audio442723.class
                    ? R.string.Audio442723_activity_title : R.string.Audio442749_activity_title), title);
        }
        assertEquals(2, opened.size());
    }

    private static CharSequence text(View parent, int id) {
        // A missing id throws NullPointerException, and a view that is not a TextView throws
        // ClassCastException.
        return ((TextView) parent.findViewById(id)).getText();
    }
}
