/*
 * Supplies the app's display label: there is one label, so the index is always 0, and getLabel
 * ignores the index and reads the manifest label through the package manager.
 */
package com.elrerex.cleanbanditsongs;

import android.content.Context;

/**
 * The labels the app goes by, e.g. in share texts when no track is named.
 */
public final class AppLabels {

    /** The index of the label in use. The app has one label, the application's own. */
    public static int getLabelIndex(Context context) {
        return 0;
    }

    /** The label at the index: the application's label from the manifest. */
    public static String getLabel(Context context, int labelIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
