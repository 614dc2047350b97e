package com.brilarex.stellarandroidrecovery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
 * view, menu:TITLE picks a menu item, back presses the back key — and prints what is shown.
 * -Dsdcard names the primary external storage (default /mnt/sdcard).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() {
        Screens screens = new Screens(System.getProperty("sdcard", "/mnt/sdcard"));
        settle(screens);
        show("start", screens);
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) {
                continue;
            }
            if (step.equals("back")) {
                screens.back();
            } else if (step.startsWith("menu:")) {
                RoboMenu menu = new RoboMenu(screens.current);
                screens.current.onCreateOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getTitle().toString().equals(step.substring(5))) {
                        screens.current.onOptionsItemSelected(item);
                    }
                }
            } else {
                screens.tap(screens.current.getResources().getIdentifier(step, "id", screens.current.getPackageName()));
            }
            settle(screens);
            show(step, screens);
        }
    }

    /** Follows each activity started and lets scans and saves finish. */
    static void settle(Screens screens) {
        int quiet = 0;
        long end = System.currentTimeMillis() + 600_000;
        while (quiet < 30 && System.currentTimeMillis() < end) {
            Activity before = screens.current;
            boolean moved = screens.follow();
            if (moved && before instanceof Process) {
                show("scan ended", before, screens);
            }
            boolean busy = moved
                    || (screens.current instanceof Process && !screens.current.isFinishing())
                    || Screens.dialog() instanceof ProgressDialog;
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void show(String step, Screens screens) {
        show(step, screens.current, screens);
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
