package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Stand-in for the support library's obfuscated menu-item helper (g), which can't be had. It shows
 * and hides a spinning progress wheel in place of a menu item in the action bar.
 */
public final class g {
    private g() {
    }

    /**
     * Stops the spinner: the item shows as itself again.
     */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /**
     * Starts the spinner. A MenuItem gives no Context, so the item first inflates a plain
     * framework layout as its action view, and the wheel is made with that view's Context.
     */
    public static void b(MenuItem item) {
        item.setActionView(android.R.layout.simple_list_item_1);
        item.setActionView(new ProgressBar(item.getActionView().getContext(), null,
                android.R.attr.progressBarStyleSmall));
    }
}
