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
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 to 6, in the device stand-in: recover contacts and SMS, save, leave the preview. */
@RunWith(RobolectricTestRunner.class)
public class TextRecoveryTest {

    @After
    public void removeSaved() {
        new File("/sdcard/contacts.txt").delete();
        new File("/sdcard/contacts1.txt").delete();
    }

    static Screens recover(int button, String scanning) {
        Screens screens = new Screens();
        screens.tap(button);
        assertTrue(screens.follow());
        assertEquals(scanning, screens.text(R.id.scantext));
        assertTrue(screens.awaitNext(30_000) instanceof Preview);
        return screens;
    }

    @Test
    public void recoverContactShowsDeletedContacts() {
        String text = recover(R.id.button3, "Scanning Deleted Contacts").text(R.id.textView1);
        assertTrue(text, text.contains("Alice Johnson"));
        assertTrue(text, text.contains("Carol Deleted-Contact"));
        assertTrue(text, text.contains("+1-555-0104"));
        assertFalse("the schema page is skipped", text.contains("CREATE TABLE"));
    }

    @Test
    public void recoverSmsShowsDeletedMessages() {
        String text = recover(R.id.buttonsms, "Scanning Deleted SMS").text(R.id.textView1);
        assertTrue(text, text.contains("See you at the station at noon"));
        assertTrue(text, text.contains("Deleted message: the safe code is 4711"));
    }

    @Test
    public void saveWritesToSdcardThenUnderAFreeName() throws Exception {
        Screens screens = recover(R.id.button3, "Scanning Deleted Contacts");
        byte[] recovered = Files.readAllBytes(Path.of(screens.current.getString(R.string.condataloc)));
        for (String name : new String[] {"/sdcard/contacts.txt", "/sdcard/contacts1.txt"}) {
            screens.tap(R.id.BtnSaveText);
            assertEquals("/sdcard/contacts.txt", screens.text(R.id.editText1));
            screens.tap(R.id.BtnOK);
            assertEquals("Recovered data Saved at" + name,
                    screens.text(R.id.textView1));
            assertArrayEquals(recovered, Files.readAllBytes(Path.of(name)));
            screens.tap(R.id.BtnMsgOK);
        }
    }

    @Test
    public void backThenYesRemovesTheRecoveredFileAndOpensTheMainScreen() {
        Screens screens = recover(R.id.buttonsms, "Scanning Deleted SMS");
        File recovered = new File(screens.current.getString(R.string.smsdataloc));
        assertTrue(recovered.exists());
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
        screens.tap(R.id.BtnMsgNO);
        assertFalse(screens.current.isFinishing());
        assertTrue(new File(screens.current.getString(R.string.smsdataloc)).exists());
    }
}
