package com.elrerex.cleanbanditsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's banner manager, which is not part of this build: it shows no ad,
 * so the ad area stays empty and the screen runs without it.
 */
public final class AdManager {

    /** Would load a banner into adLayout; the stand-in leaves the layout empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would drop the loaded banner so the next loadAd fetches a new one; there is none here. */
    public static void reset() {
    }
}
