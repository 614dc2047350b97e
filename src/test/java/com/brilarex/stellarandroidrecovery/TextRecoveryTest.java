package com.brilarex.stellarandroidrecovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In the device stand-in: recover contacts and SMS, save, leave the preview. */
@RunWith(RobolectricTestRunner.class)
public class TextRecoveryTest {
    static final String CONTACTS_DB = "/data/data/com.android.providers.contacts/databases/contacts2.db";

    /**
     * Both save targets are deleted after each test, so the save test finds contacts.txt and then
     * contacts1.txt free again.
     */
    @After
    public void removeSaved() {
        new File("/sdcard/contacts.txt").delete();
        new File("/sdcard/contacts1.txt").delete();
    }

    @Test
    public void aPreviewWithNoRecoveredFileIsEmpty() {
        // With the file named by condataloc gone, Preview has nothing to read and its text view
        // stays empty.
        new File(RuntimeEnvironment.getApplication().getString(R.string.condataloc)).delete();
        Preview preview = Robolectric.buildActivity(Preview.class).setup().get();
        assertEquals("", PhotoRecoveryTest.text(preview, R.id.textView1));
    }

    @Test
    public void stopThenYesShowsTheContactsFoundSoFar() throws Exception {
        // The database is moved aside and a FIFO is put in its place, so the contacts scan blocks
        // on it and can be stopped while still running.
        PhotoRecoveryTest.sh("mv " + CONTACTS_DB + " " + CONTACTS_DB + ".saved && mkfifo " + CONTACTS_DB);
        try {
            Screens screens = new Screens();
            screens.tap(R.id.button3);
            // follow opens the scanning screen that the tap started.
            screens.follow();
            screens.tap(R.id.BtnProCan);
            PhotoRecoveryTest.awaitDialog();
            screens.tap(R.id.BtnMsgYes);
            assertTrue(screens.awaitNext(10_000) instanceof Preview);
        } finally {
            // Opening the pipe for writing too ends the scan that waits on it.
            PhotoRecoveryTest.sh("exec 3<>" + CONTACTS_DB + "; mv " + CONTACTS_DB + ".saved " + CONTACTS_DB);
        }
    }

    /**
     * Starts the app, taps the given recover button, checks the scanning screen's label, and waits
     * up to 30 seconds for Preview; returns the Screens left on Preview.
     */
    static Screens recover(int button, String scanning) {
        Screens screens = new Screens();
        screens.tap(button);
        // follow returns true only when the tap showed another activity.
        assertTrue(screens.follow());
        assertEquals(scanning, screens.text(R.id.scantext));
        assertTrue(screens.awaitNext(30_000) instanceof Preview);
        return screens;
    }

    @Test
    public void recoverContactShowsDeletedContacts() throws Exception {
        String text = recover(R.id.button3, "Scanning Deleted Contacts").text(R.id.textView1);
        assertTrue(text, text.contains("Alice Johnson"));
        assertTrue(text, text.contains("Carol Deleted-Contact"));
        assertTrue(text, text.contains("+1-555-0104"));
        // Text from the schema page must not appear among the recovered contacts.
        assertFalse("the schema page is skipped", text.contains("CREATE TABLE"));
        PhotoRecoveryTest.assertReadableOnly(CONTACTS_DB);
    }

    @Test
    public void recoverSmsShowsDeletedMessages() throws Exception {
        String text = recover(R.id.buttonsms, "Scanning Deleted SMS").text(R.id.textView1);
        assertTrue(text, text.contains("See you at the station at noon"));
        assertTrue(text, text.contains("Deleted message: the safe code is 4711"));
        PhotoRecoveryTest.assertReadableOnly("/data/data/com.android.providers.telephony/databases/mmssms.db");
    }

    @Test
    public void saveWritesToSdcardThenUnderAFreeNameOrSaysItCannot() throws Exception {
        Screens screens = recover(R.id.button3, "Scanning Deleted Contacts");
        byte[] recovered = Files.readAllBytes(Path.of(screens.current.getString(R.string.condataloc)));
        // The dialog proposes /sdcard/contacts.txt on both passes; on the second pass that name
        // already exists, so the file lands at contacts1.txt, and each saved file must equal the
        // recovered one byte for byte.
        for (String name : new String[] {"/sdcard/contacts.txt", "/sdcard/contacts1.txt"}) {
            screens.tap(R.id.BtnSaveText);
            assertEquals("/sdcard/contacts.txt", screens.text(R.id.editText1));
            screens.tap(R.id.BtnOK);
            assertEquals("Recovered data Saved at" + name,
                    screens.text(R.id.textView1));
            assertArrayEquals(recovered, Files.readAllBytes(Path.of(name)));
            screens.tap(R.id.BtnMsgOK);
        }
        // With /sdcard read-only, the third save fails and reports contacts2.txt, the next free
        // name; the finally block remounts it read-write for later tests.
        PhotoRecoveryTest.sh("mount -o remount,bind,ro /sdcard");
        try {
            screens.tap(R.id.BtnSaveText);
            screens.tap(R.id.BtnOK);
            assertEquals("Recovered data not saved at/sdcard/contacts2.txt", screens.text(R.id.textView1));
        } finally {
            PhotoRecoveryTest.sh("mount -o remount,bind,rw /sdcard");
        }
    }

    @Test
    public void backThenYesRemovesTheRecoveredFileAndOpensTheMainScreen() {
        Screens screens = recover(R.id.buttonsms, "Scanning Deleted SMS");
        File recovered = new File(screens.current.getString(R.string.smsdataloc));
        assertTrue(recovered.exists());
        // Back shows the WarningMsg dialog; Yes finishes Preview, follow then shows MainActivity
        // beneath it, and the recovered file's removal is awaited by polling for up to 5 seconds.
        screens.back();
        assertEquals(screens.current.getString(R.string.WarningMsg),
                screens.text(R.id.textView1));
        screens.tap(R.id.BtnMsgYes);
        assertTrue(screens.current.isFinishing());
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof MainActivity);
        Screens.idleUntil(() -> !recovered.exists(), 5_000);
    }

    @Test
    public void backThenNoStaysInThePreview() {
        Screens screens = recover(R.id.buttonsms, "Scanning Deleted SMS");
        screens.back();
        assertNotNull(Screens.dialog());
        // No closes the dialog, leaving Preview open and the recovered file in place.
        screens.tap(R.id.BtnMsgNO);
        assertFalse(screens.current.isFinishing());
        assertTrue(new File(screens.current.getString(R.string.smsdataloc)).exists());
    }
}
