/*
 * Turns station ids into display names through the app's string resources. Only the app name's id
 * is ever produced as a default.
 */
package id.pritafen.laguakustikoffline;

import android.content.Context;

/**
 * Names the station, which the screens share when there is no track to describe. A station id is
 * the string resource of its name; the app's own name is the default station.
 */
public final class StationNames {
    private StationNames() {
    }

    public static int getDefaultStationId(Context context) {
        return R.string.app_name;
    }

    public static String getStationName(Context context, int stationId) {
        // Any string resource id works here; an id with no string makes getString throw
        // Resources.NotFoundException.
        return context.getString(stationId);
    }
}
