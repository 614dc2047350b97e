package com.brilarex.stellarandroidrecovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part, shared by the tests and the Launcher: starts screens and drives them. */
public class Screens {
    Activity current;
    /** The latest intent started for another app, such as a chooser. */
    Intent outside;

    /** Sets the primary external storage and opens MainActivity, as the phone would. */
    public Screens(String externalStorage) {
        // The host gives apps that target Android 3.1 or older a pooled AsyncTask executor.
        AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(externalStorage));
        current = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public Screens() {
        this("/mnt/sdcard");
    }

    /** Runs the main looper until the condition holds, or fails after the time given. */
    public static void idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the activity of this app that the current one started, if it started one. */
    public boolean follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null) {
            return false;
        }
        if (next.getComponent() == null) {
            outside = next;
            return false;
        }
        try {
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /** Lets background work go on until the current screen starts another, which is opened. */
    public Activity awaitNext(long millis) {
        idleUntil(this::follow, millis);
        return current;
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A view by id: in the dialog on screen first, else in the current activity. */
    View find(int id) {
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) {
            view = current.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + current.getResources().getResourceEntryName(id));
        }
        return view;
    }

    /** Taps a view by id, found as find() finds it. */
    public void tap(int id) {
        find(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text a TextView shows, found as find() finds it. */
    public String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** Presses and releases the back key. */
    public void back() {
        current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
