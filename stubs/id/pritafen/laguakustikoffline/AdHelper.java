package id.pritafen.laguakustikoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad helper: ads are not part of this build. It shows no ad; the screen's
 * ad slot is hidden so the screens run and lay out as without an ad.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is loaded, so there is nothing to reset.
     */
    public static void onRestart() {
    }
}
