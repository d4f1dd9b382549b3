/*
 * Creates the AppSystem before the screen, so the service bindings are in place when the screen
 * binds at creation. It then starts the launcher screen, delivers whatever services that start
 * queued, and only afterwards lays out and draws, so the picture shows the state after those
 * services have answered.
 */
package com.mivorio.dev603083.app834863;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the app as a phone does, from the manifest's launcher intent, with AppSystem
 * in the system's part; writes target/launcher.png and prints the texts on screen.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppSystem system = new AppSystem();
        // The package manager resolves the manifest's launcher entry; without one this is null and
        // the next line throws.
        Intent launcher = system.app.getPackageManager().getLaunchIntentForPackage(system.app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the screen through create, start and resume, so the screen is showing
        // before any started service runs.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        system.run();

        View root = activity.getWindow().getDecorView();
        // The decor view gets an exact 720 by 1280 size and position here, which it needs before
        // it can draw into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + screen.getSimpleName() + "; screenshot in target/launcher.png; texts on screen:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, so only texts a user could see are
        // printed, in depth-first order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
