/*
 * Opens MainActivity under Robolectric and checks what its start screen shows. The "roottools.su"
 * system property chooses which su is used, so one test class covers three cases: granted root, a
 * missing su, and a refused su. Root with permission shows the three recovery buttons; the other
 * two cases show a message dialog. The options menu's item 1 shows the About dialog, and item 2
 * starts a chooser for the help page.
 */
package com.brilarex.stellarandroidrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clears the property after every test, so the next one starts with the default su again.
     */
    @After
    public void realSu() {
        System.clearProperty("roottools.su");
    }

    @Test
    public void rootedAndGrantedShowsTheThreeButtons() {
        Screens screens = new Screens();
        assertEquals("Recover Photo", ((Button) screens.current.findViewById(R.id.photobutton)).getText());
        assertEquals("Recover SMS", ((Button) screens.current.findViewById(R.id.buttonsms)).getText());
        assertEquals("Recover Contact", ((Button) screens.current.findViewById(R.id.button3)).getText());
    }

    @Test
    public void noSuShowsNotRootedAndOkCloses() {
        // A path with no su behind it gives the NotRooted message, and its OK button finishes the
        // activity.
        System.setProperty("roottools.su", "/nonexistent/su");
        Screens screens = new Screens();
        assertEquals(screens.current.getString(R.string.NotRooted), screens.text(R.id.textView1));
        screens.tap(R.id.BtnMsgOK);
        assertTrue(screens.current.isFinishing());
    }

    @Test
    public void refusedSuShowsNotPermitted() {
        // The value "false" leads to the NotPermitted message instead.
        System.setProperty("roottools.su", "false");
        Screens screens = new Screens();
        assertEquals(screens.current.getString(R.string.NotPermitted), screens.text(R.id.textView1));
    }

    @Test
    public void aboutShowsTheAboutText() {
        Screens screens = new Screens();
        // Menu item id 1 is About; id 2, used below, is Help.
        shadowOf(screens.current).clickMenuItem(1);
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("About", about.getTitle().toString());
        assertEquals(screens.current.getString(R.string.About), about.getMessage().toString());
    }

    @Test
    public void helpOpensAChooserForTheHelpPage() {
        Screens screens = new Screens();
        shadowOf(screens.current).clickMenuItem(2);
        Intent chooser = shadowOf(screens.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent page = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only the scheme prefix of the help page's address is checked.
        assertTrue(page.getDataString().startsWith("http"));
    }
}
