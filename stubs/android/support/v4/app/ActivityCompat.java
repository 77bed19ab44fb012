// Stand-in for the Android support library's ActivityCompat: the runtime-permission helpers the
// app calls, handed on to the framework's Activity (API 23 and above).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The result comes to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the library, which answers the activity itself below API 23, this has no fallback
        // there.
        activity.requestPermissions(permissions, requestCode);
    }
}
