/*
 * Runs the app once under Robolectric as if on a device and reports what it shows. main runs the
 * single test method start through JUnitCore, prints each failure's trace and exits with 0 on
 * success and 1 otherwise. start first sets device state the app reads: an ANDROID_ID and the
 * package's first install time. It then builds MainActivity through its full lifecycle and drains
 * the main looper. Finally it prints the title and the visible text of the window and of any
 * showing dialog, and renders the window into a PNG.
 */
package com.garrivik.proxmoxclient.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivik.proxmoxclient.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start command: Robolectric is the host device. It does the host's part only (a device
 * has an ANDROID_ID and records when the app was installed), starts MainActivity as a launcher would, writes a PNG of the screen to
 * target/screen.png and prints the screen's visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        // Going through JUnitCore lets the RobolectricTestRunner named in @RunWith set up the
        // Android environment, which a plain main method would not have.
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status mirrors the result, so a calling script can tell a failed start from a
        // good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written before the activity is built, so anything MainActivity reads while starting
        // already sees it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // An install time of now makes the app look as if it was installed just now.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the activity posted while starting, so the text and the picture show the
        // settled screen.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // The latest dialog may already be dismissed, which is why it is printed only while
        // isShowing holds.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Title: " + activity.getTitle());
        printText(screen);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printText(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the decor view's size after layout; NATIVE graphics mode makes draw
        // produce real pixels. FileOutputStream throws if the target directory does not exist.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE (INVISIBLE or GONE) is skipped
     * together with its whole subtree, and TextViews with empty text print nothing.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
