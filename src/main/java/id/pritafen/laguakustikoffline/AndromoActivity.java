/*
 * Base for every screen. onCreate lets the subclass inflate its layout, then shows the up arrow or
 * hides the action bar. onPostCreate resolves the theme's primary colour, may paint the status bar
 * with it, and hands it with the toolbar text colour to the subclass. onStart logs the screen and
 * queues ad loading behind the main thread's pending work. Up navigation and the nested helper
 * share one lookup, findParent, which walks the subclass's parent class names in order. onCreate
 * calls the subclass's abstract queries, so they must answer before its own onCreate body runs.
 */
package id.pritafen.laguakustikoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It lays the screen out through setContentView(), sets up the theme's
 * action bar as the toolbar, hands the toolbar colours to onToolbarSwatchReady once the screen is
 * built, and calls onDelayedAdLoad after each start.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    /** Inflates the screen's layout. */
    protected abstract void setContentView();

    /**
     * Used only to build the screen-view log line in onStart.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Used only to build the screen-view log line in onStart.
     */
    protected abstract String getActivityTypeForAnalytics();

    /** True when the base colours the status bar with the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen shows the up button even without a reachable parent; up closes it. */
    protected abstract boolean isDetailActivity();

    /**
     * When true, the up button shows, and up opens the first parent that findParent can load.
     */
    protected abstract boolean isParentReachable();

    /**
     * False hides the action bar in onCreate, and the up-arrow setting is then not touched.
     */
    protected abstract boolean isToolbarEnabled();

    /** The full class names of the screens this one counts as its parents. */
    public abstract String[] getParentClassNamesArray();

    /**
     * The toolbar colour (-1 = none) and the colour of the toolbar's text, once the screen's
     * views exist.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int primaryColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is in place before the action bar is fetched and configured below.
        setContentView();
        ActionBar toolbar = getSupportActionBar();

        // The action bar is null when the theme has none; nothing is configured then.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // Either condition shows the arrow. For example, a detail screen with no reachable
                // parent still shows it, and onSupportNavigateUp then just finishes the screen.
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            } else {
                toolbar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views the swatch colours are there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A result of -1 means no colour. The status bar is then left alone, but the subclass
        // still receives -1.
        int swatchColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);

        // setStatusBarColor exists only from Lollipop (API 21), so older devices skip it.
        if (getHandleCustomWindowColor() && swatchColor != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(swatchColor);
        }
        onToolbarSwatchReady(swatchColor, getToolbarTextColor());
    }

    /**
     * Logs the screen view, then loads the ads once the started screen's queued work is done.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
        // Posting to the decor view queues onDelayedAdLoad behind the messages already in the main
        // thread's queue. It runs on every start, not only the first.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Subclasses load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Only sets the activity title; the action bar shows it when there is one.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Tints the menu's icons with the toolbar's text colour, unless keepIconColors is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu,
            boolean keepIconColors) {
        // -1 means the theme names no toolbar theme; the icons then keep their own colours.
        int color = getToolbarTextColor();

        if (!keepIconColors && color != -1) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();

                if (icon != null) {
                    // mutate() makes the tint apply to this drawable only, not to the shared state
                    // of other uses of the same icon resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // The tinting has no effect on the result; the superclass answer is returned as is.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the first reachable parent screen; without one, the screen closes.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // findParent runs only when the subclass reports a reachable parent, so a detail screen
        // without one goes straight to finish().
        Class<?> parent = isParentReachable() ? ParentActivityHelper.findParent(this) : null;

        if (parent != null) {
            // navigateUpTo brings the parent screen forward and closes this one.
            NavUtils.navigateUpTo(this, new Intent(this, parent));
        } else {
            finish();
        }
        // True tells AppCompat the up press was handled on both paths.
        return true;
    }

    private int getToolbarTextColor() {
        int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

        // A resource id of 0 means the attribute is not set in the theme, and -1 then stands for
        // no text colour.
        return toolbarThemeId != 0 ?
                ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, toolbarThemeId)) : -1;
    }

    /**
     * Tells whether a screen can go up to a parent screen.
     */
    public static class ParentActivityHelper {

        /**
         * In the "material" navigation style a parent is reached with the toolbar's up button:
         * the screen must name a parent class that exists and is not the screen itself.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Any other style, null included, is never reachable; calling equals on the literal
            // avoids a null check.
            return "material".equals(navigationStyle) && findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            // Only AndromoActivity subclasses declare parent names; any other activity has no
            // parent here.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }

            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Passing false loads the class without running its static initializer, and
                    // the activity's class loader finds the app's own classes.
                    Class<?> parent = Class.forName(name, false, activity.getClassLoader());

                    // Names that resolve to this screen itself or to a non-activity class are
                    // skipped. For example, names [this screen, MainActivity] return MainActivity.
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next name.
                }
            }
            return null;
        }
    }
}
