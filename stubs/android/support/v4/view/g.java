// Stand-in for the Android support library's menu-item helper, kept under its shrunk name `g`:
// b(MenuItem) shows an indeterminate progress spinner in place of the item's icon (the refresh
// item while a playlist loads), a(MenuItem) takes it away again.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

    public static void b(MenuItem item) {
        // MenuItem does not expose its Context; the application's is the one at hand.
        ProgressBar spinner = new ProgressBar(ActivityThread.currentApplication(), null,
                android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
