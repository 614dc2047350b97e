package com.brilarex.stellarandroidrecovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The host's part, shared by the tests and the Launcher: starts screens and drives them. */
public class Screens {
    Activity current;
    /** The activities still open, the one shown last. */
    final List<Activity> open = new ArrayList<>();
    /** The latest intent started for another app, such as a chooser. */
    Intent outside;

    /**
     * Sets the primary external storage, gives it and the card's mount point the sizes that this
     * machine reports for them, and opens MainActivity, as the phone would.
     */
    public Screens(String externalStorage) {
        // The host gives apps that target Android 3.1 or older a pooled AsyncTask executor.
        AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(externalStorage));
        for (String path : new String[] {externalStorage, MainActivity.getExternalSDcardDirectory()}) {
            if (path == null) {
                continue; // no vold file names a card
            }
            File storage = new File(path);
            ShadowStatFs.registerStats(path, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        }
        current = Robolectric.buildActivity(MainActivity.class).setup().get();
        open.add(current);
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

    /**
     * Opens the activity of this app that was started, if one was, and shows the last one still
     * open: once the shown one finishes, the one beneath it. Returns whether another one is shown.
     */
    public boolean follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity shown = current;
        // Finished ones go first: an activity that starts another and finishes does so in that order.
        open.removeIf(Activity::isFinishing);
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            outside = next;
        } else if (next != null) {
            try {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                open.add(Robolectric.buildActivity(type, next).setup().get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        if (!open.isEmpty()) {
            current = open.get(open.size() - 1);
        }
        return current != shown;
    }

    /** Whether no activity of the app is left open. */
    public boolean ended() {
        return open.isEmpty();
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

    /** A view by id: in the dialog on screen first, else in the current activity; or null. */
    View lookup(int id) {
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        return view != null ? view : current.findViewById(id);
    }

    /** A view by id, found as lookup() finds it. */
    View find(int id) {
        View view = lookup(id);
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

    /** Presses and releases the back key: the dialog on screen takes it, else the current activity. */
    public void back() {
        Window.Callback target = dialog() != null ? dialog() : current;
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
