/*
 * Follows the manifest rather than naming a class, by asking the package manager for the launch
 * intent's component. The text outline comes from a depth-first walk of the decor view in print.
 * The picture comes from drawing that view into a bitmap, which gives real pixels only under
 * GraphicsMode NATIVE. Nothing is asserted, so the test fails only if a step throws.
 */
package com.elrerex.cleanbanditsongs;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.view.*;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the manifest's launcher activity under AndroidHost, prints what the screen shows and
 * writes target/screenshot.png: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest has no launcher activity, which
        // ends the run in a NullPointerException here.
        ComponentName launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent();
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Activity activity = AndroidHost.start(Class.forName(launcher.getClassName()).asSubclass(Activity.class)).get();
        View screen = activity.getWindow().getDecorView();
        System.out.println(launcher.getShortClassName() + " shows (picture: target/screenshot.png):");
        print(screen, "  ");

        // Sized from the laid-out decor view; a width or height of 0 would make createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, so the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Each visible text, button and bar, by id, nested as shown. */
    private static void print(View view, String indent) {
        // INVISIBLE and GONE both skip the whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with text print their text, ProgressBars (SeekBar included) print progress of
        // max, and clickable views with no children print "button"; anything else prints nothing.
        String shown = view instanceof TextView && ((TextView) view).length() > 0 ? "\"" + ((TextView) view).getText() + "\""
                : view instanceof ProgressBar ? ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax()
                : view.isClickable() && !(view instanceof ViewGroup) ? "button" : null;
        if (shown != null) {
            // getId() > 0 skips NO_ID (-1); the entry name is looked up in resources, so an id
            // with no resource entry would throw.
            String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + view.getClass().getSimpleName() + id + ": " + shown);
            // Only printed views add a level; children of unprinted views keep the same indent.
            indent += "  ";
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
