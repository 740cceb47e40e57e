/*
 * Static helpers read the network state and two boolean settings through one stored application
 * context. Every method but init() uses that context, so init() has to run before any of them.
 */
package id.pritafen.laguakustikoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * The cache's view of the device: whether a network is up, and the two cache settings kept in the
 * app's default preferences. Its callers pass no Context, so the app hands one over once with
 * init() before the cache is used.
 */
public final class CachePrefs {

    /**
     * Both settings default to true when their key has never been written, so caching and auto
     * caching start out on.
     */
    private static final String KEY_DISK_CACHE_ENABLED = "disk_cache_enabled";
    private static final String KEY_AUTO_CACHE_ENABLED = "auto_cache_enabled";

    /**
     * The application context; AudioCacheMap also takes its directory from it.
     */
    static Context appContext;

    private CachePrefs() {
    }

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity handed here
        // is not held by this static field.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        final ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as not connected.
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether downloaded files are kept. When off, records of downloaded files are reset.
     */
    public static boolean isDiskCacheEnabled() {
        return prefs().getBoolean(KEY_DISK_CACHE_ENABLED, true);
    }

    /**
     * Whether queued tracks are downloaded when the list is refreshed.
     */
    public static boolean isAutoCacheEnabled() {
        return prefs().getBoolean(KEY_AUTO_CACHE_ENABLED, true);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }
}
