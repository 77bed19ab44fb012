package com.elrerex.cleanbanditsongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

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
        ComponentName launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent();
        Activity activity = AndroidHost.start(Class.forName(launcher.getClassName()).asSubclass(Activity.class)).get();
        View screen = activity.getWindow().getDecorView();
        System.out.println(launcher.getShortClassName() + " shows:");
        print(screen, "  ");

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /** Each visible text, button and bar, by id, nested as shown. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String shown = view instanceof TextView && ((TextView) view).length() > 0 ? "\"" + ((TextView) view).getText() + "\""
                : view instanceof ImageButton ? "button"
                : view instanceof ProgressBar ? ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax() : null;
        if (shown != null) {
            String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + view.getClass().getSimpleName() + id + ": " + shown);
            indent += "  ";
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
