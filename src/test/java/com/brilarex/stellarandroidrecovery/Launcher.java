package com.brilarex.stellarandroidrecovery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, kept out of the normal test run (see the README):
 * opens MainActivity, then performs the steps in -Dsteps one by one — an R.id name taps that
 * view once it is shown and enabled (Android's own ids, such as an AlertDialog's button1, where
 * the app has no such name), ID=N selects item N of that AdapterView, menu:TITLE picks a menu
 * item, back presses the back key — and prints what is shown. Between steps it follows the
 * screens the app opens and lets saves finish; after the last, scans too.
 * -Dsdcard names the primary external storage (default /mnt/sdcard).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() {
        Screens screens = new Screens(System.getProperty("sdcard", "/mnt/sdcard"));
        String[] acting = {"start"};
        // The app's Exit ends the process itself; by then only the process's own stderr is read.
        Thread exit = new Thread(() -> new PrintStream(new FileOutputStream(FileDescriptor.err), true)
                .println("== " + acting[0] + "\napp ended"));
        Runtime.getRuntime().addShutdownHook(exit);
        try {
            settle(screens, false);
            show("start", screens);
            String[] steps = System.getProperty("steps", "").trim().split("\\s+");
            for (int i = 0; i < steps.length && !steps[i].isEmpty() && !screens.ended(); i++) {
                String step = steps[i];
                acting[0] = step;
                if (step.equals("back")) {
                    screens.back();
                } else if (step.startsWith("menu:")) {
                    RoboMenu menu = new RoboMenu(screens.current);
                    screens.current.onCreateOptionsMenu(menu);
                    for (int j = 0; j < menu.size(); j++) {
                        MenuItem item = menu.getItem(j);
                        if (item.getTitle().toString().equals(step.substring(5))) {
                            screens.current.onOptionsItemSelected(item);
                        }
                    }
                } else {
                    String[] name = step.split("=");
                    View view = await(name[0], screens);
                    if (name.length > 1) {
                        ((AdapterView<?>) view).setSelection(Integer.parseInt(name[1]));
                    } else {
                        view.performClick();
                    }
                }
                settle(screens, i == steps.length - 1);
                show(step, screens);
            }
        } finally {
            Runtime.getRuntime().removeShutdownHook(exit);
        }
    }

    /** Follows the screens the app opens until the view named is shown and enabled. */
    static View await(String name, Screens screens) {
        Resources resources = screens.current.getResources();
        int id = resources.getIdentifier(name, "id", screens.current.getPackageName());
        if (id == 0) {
            id = resources.getIdentifier(name, "id", "android");
        }
        long end = System.currentTimeMillis() + 600_000;
        while (id != 0 && !screens.ended() && System.currentTimeMillis() < end) {
            View view = screens.lookup(id);
            if (view != null && view.isShown() && view.isEnabled()) {
                return view;
            }
            pass(screens);
        }
        throw new AssertionError("no view " + name + " shown");
    }

    /** Follows the screens the app opens and lets saves finish, and scans too if asked. */
    static void settle(Screens screens, boolean scans) {
        int quiet = 0;
        long end = System.currentTimeMillis() + 600_000;
        while (quiet < 30 && System.currentTimeMillis() < end) {
            boolean busy = pass(screens)
                    || (scans && screens.current instanceof Process && !screens.current.isFinishing())
                    || Screens.dialog() instanceof ProgressDialog;
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Follows the screens the app opens, then pauses; returns whether another one is shown. */
    static boolean pass(Screens screens) {
        Activity before = screens.current;
        boolean moved = screens.follow();
        if (moved && before instanceof Process) {
            show("scan ended", before, screens);
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return moved;
    }

    static void show(String step, Screens screens) {
        if (screens.ended()) {
            System.out.println("== " + step + "\napp ended");
        } else {
            show(step, screens.current, screens);
        }
    }

    static void show(String step, Activity activity, Screens screens) {
        System.out.println("== " + step);
        System.out.println("activity: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("shows: " + texts(activity.getWindow().getDecorView(), new ArrayList<>()));
        Dialog dialog = Screens.dialog();
        if (dialog != null) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
        if (screens.outside != null) {
            Intent inner = screens.outside.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started: " + screens.outside.toUri(0)
                    + (inner != null ? " for " + inner.toUri(0) : ""));
            screens.outside = null;
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("toast: " + toast);
        }
    }

    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
