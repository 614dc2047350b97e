/*
 * Drives the photo flow through Screens: the chooser picks card or phone memory, Process scans,
 * PhotoPreview lists the photos, and savetomemory copies them. Storage is set up with shell
 * commands: card.img and phone.img are mounted, a FIFO stands in for a source that must keep the
 * scan running, and an overlay on /etc hides vold.fstab. Some tests write the "recoverymode*"
 * preferences directly to open a screen without going through the screens before it. The @After
 * hook puts the card back and removes saved photos and the pipe.
 */
package com.brilarex.stellarandroidrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** In the device stand-in: choose the source, scan, stop, browse and save photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotoRecoveryTest {
    /**
     * Folder holding card.img, phone.img, the expected photos in card/, and the FIFO the tests
     * create.
     */
    static final String DEVICE = System.getenv("DEVICE_DIR");
    /**
     * App data folder the scan writes Image<n>.jpeg into; the trailing slash lets file names be
     * joined directly.
     */
    static final String DATA = "/data/data/com.brilarex.stellarandroidrecovery/";

    static void sh(String command) throws Exception {
        // The command itself is the assertion message, so a failing shell step names itself;
        // inheritIO shows its output.
        assertEquals(command, 0, new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor());
    }

    @After
    public void restoreTheStorage() throws Exception {
        // Runs after every test, even a failed one. It deletes photos saved to /mnt/sdcard,
        // remounts the card after tests that unmounted it (a failed umount is silenced), and
        // removes the pipe.
        sh("rm -f /mnt/sdcard/image*.jpeg; umount /mnt/extSdCard 2>/dev/null; "
                + "mount -t tmpfs " + DEVICE + "/card.img /mnt/extSdCard; rm -f " + DEVICE + "/pipe");
    }

    /** Other apps may read what the app reads through root, but not write it. */
    static void assertReadableOnly(String path) throws Exception {
        // For a permission string such as "rw-r--r--", substring(6) is the others' part, "r--".
        assertEquals("r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(Path.of(path))).substring(6));
    }

    static List<String> contents(File... files) throws Exception {
        List<String> out = new ArrayList<>();
        for (File file : files) {
            out.add(Arrays.toString(Files.readAllBytes(file.toPath())));
        }
        // Sorting makes the comparison depend on file contents only, not on names or listing
        // order.
        out.sort(null);
        return out;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Follows Process until the scan opens PhotoPreview, which must show count photos. */
    static void awaitPreview(Screens screens, int count) {
        Activity process = screens.current;
        assertTrue(process instanceof Process);
        // Waits up to 60 s for the scan to open the next screen.
        assertTrue(screens.awaitNext(60_000) instanceof PhotoPreview);
        // Read from the Process screen after it hands off; for count 4 this is " 4 Photo's
        // Found...".
        assertEquals(" " + count + " Photo's Found...", text(process, R.id.procounttxt));
        assertTrue(text(process, R.id.sectorcounttxt).startsWith("Reading sector "));
        assertEquals("1 of " + count, text(screens.current, R.id.txtPages));
        assertEquals(count, ((Gallery) screens.current.findViewById(R.id.gallery)).getCount());
    }

    static void awaitToast(String text) {
        // Saving runs in the background, so the test idles for up to 30 s until the latest toast
        // matches.
        Screens.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 30_000);
    }

    @Test
    public void cardScanSavesEveryPhotoToPhoneMemory() throws Exception {
        Screens screens = new Screens();
        screens.tap(R.id.photobutton);
        assertTrue(screens.follow());
        assertTrue(screens.current instanceof optionSDCard);
        screens.tap(R.id.SDcard1);
        assertTrue(screens.follow());
        // The card image holds four photos; the phone image, below, holds three.
        awaitPreview(screens, 4);
        assertReadableOnly(DEVICE + "/card.img");
        screens.tap(R.id.dostuff);
        assertTrue(screens.follow());
        screens.tap(R.id.svtomem);
        awaitToast("files saved");
        // Each card photo must appear in /mnt/sdcard as image<digit>.jpeg; the single-digit
        // pattern matches the four saved names.
        assertEquals(contents(new File(DEVICE, "card").listFiles()),
                contents(new File("/mnt/sdcard").listFiles((dir, name) -> name.matches("image\\d\\.jpeg"))));
    }

    @Test
    public void phoneScanSavesOnePhotoToTheCardUnderAFreeName() throws Exception {
        Screens screens = new Screens();
        screens.tap(R.id.photobutton);
        screens.follow();
        screens.tap(R.id.PhoneMemory1);
        assertTrue(screens.follow());
        awaitPreview(screens, 3);
        assertReadableOnly(DEVICE + "/phone.img");
        ((Gallery) screens.current.findViewById(R.id.gallery)).setSelection(2);
        // Selecting position 2 is reported asynchronously, so the test waits for the label to read
        // "3 of 3".
        Screens.idleUntil(() -> "3 of 3".equals(text(screens.current, R.id.txtPages)), 5_000);
        screens.tap(R.id.Svesingleimage);
        assertTrue(screens.follow());
        File photo = new File(DATA + "Image2.jpeg");
        // Saving the same photo twice gives image2.jpeg first and then, with that name taken,
        // image21.jpeg.
        for (String name : new String[] {"image2.jpeg", "image21.jpeg"}) {
            screens.tap(R.id.svtomem);
            // The progress dialog is captured before the save ends, so its final title can be
            // checked afterwards.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            awaitToast("files saved");
            assertEquals("1 files saved", shadowOf(progress).getTitle().toString());
            assertEquals(contents(photo), contents(new File("/mnt/extSdCard", name)));
            // Reset so the second round waits for its own toast, not the first one's.
            ShadowToast.reset();
        }
    }

    @Test
    public void cardAsPrimaryStorageIsScannedAtOnceOrReportedMissing() throws Exception {
        // With the card as primary storage, the photo button scans the card directly, with no
        // chooser in between.
        Screens screens = new Screens("/mnt/extSdCard");
        screens.tap(R.id.photobutton);
        assertTrue(screens.follow());
        awaitPreview(screens, 4);
        assertReadableOnly(DEVICE + "/card.img");

        sh("umount /mnt/extSdCard");
        screens = new Screens("/mnt/extSdCard");
        screens.tap(R.id.photobutton);
        // Once the card is unmounted, the same tap shows this message instead of scanning.
        assertEquals("Memory Card not mounted",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withTheCardOutPhoneMemoryIsScannedAndTheChooserRefusesTheCard() throws Exception {
        // With the card out, the photo button scans phone memory at once, and a chooser opened
        // separately refuses the card; Back finishes the chooser and starts MainActivity.
        sh("umount /mnt/extSdCard");
        Screens screens = new Screens();
        screens.tap(R.id.photobutton);
        assertTrue(screens.follow());
        awaitPreview(screens, 3);
        assertReadableOnly(DEVICE + "/phone.img");

        optionSDCard chooser = Robolectric.buildActivity(optionSDCard.class).setup().get();
        chooser.findViewById(R.id.SDcard1).performClick();
        assertEquals("ExternalSdCard is not Available.Please click another Option",
                ShadowToast.getTextOfLatestToast());
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(chooser.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void primaryStorageWithNoMountPointLeavesTheCard() throws Exception {
        // A primary path with no mount point behind it leads to the card's four photos, and the
        // chooser refuses phone memory.
        Screens screens = new Screens("/storage/emulated/0");
        screens.tap(R.id.photobutton);
        assertTrue(screens.follow());
        awaitPreview(screens, 4);
        optionSDCard chooser = Robolectric.buildActivity(optionSDCard.class).setup().get();
        chooser.findViewById(R.id.PhoneMemory1).performClick();
        assertEquals("InternalSdCard is not Available.Please click another Option",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoVoldFilePhoneMemoryIsScannedAndEachScreenOpens() throws Exception {
        String hide = DEVICE + "/hide";
        // The writable tmpfs layer means the rm only hides vold.fstab in the overlay; finally
        // unmounts both, which restores /etc.
        sh("mkdir -p " + hide + " && mount -t tmpfs none " + hide + " && mkdir " + hide + "/up " + hide
                + "/work && mount -t overlay overlay -o lowerdir=/etc,upperdir=" + hide + "/up,workdir=" + hide
                + "/work /etc && rm /etc/vold.fstab");
        try {
            Screens screens = new Screens();
            screens.tap(R.id.photobutton);
            assertTrue(screens.follow());
            awaitPreview(screens, 3);
            screens.tap(R.id.dostuff);
            assertTrue(screens.follow() && screens.current instanceof savetomemory);
            Robolectric.buildActivity(optionSDCard.class).setup().get().findViewById(R.id.SDcard1).performClick();
            assertEquals("ExternalSdCard is not Available.Please click another Option",
                    ShadowToast.getTextOfLatestToast());
            Context app = RuntimeEnvironment.getApplication();
            // Process opened with recoverymode1 set to 6 and no recoverymode2 has to finish by
            // itself within 10 s.
            app.getSharedPreferences("recoverymode1", 0).edit().putInt("recoverymode1", 6).commit();
            app.getSharedPreferences("recoverymode2", 0).edit().clear().commit();
            Process process = Robolectric.buildActivity(Process.class).setup().get();
            Screens.idleUntil(process::isFinishing, 10_000);
            app.getSharedPreferences("recoverymode", 0).edit().putInt("recoverymode", 1).commit();
            // Preview with recoverymode 1 only has to set up without throwing.
            Robolectric.buildActivity(Preview.class).setup();
        } finally {
            sh("umount /etc; umount " + hide);
        }
    }

    @Test
    public void destroyingTheScanScreenStopsTheScan() throws Exception {
        Path pipe = Path.of(DEVICE, "pipe");
        sh("mkfifo " + pipe);
        Context app = RuntimeEnvironment.getApplication();
        // Mode 2 with recoverymode2 naming the pipe makes Process scan the pipe.
        app.getSharedPreferences("recoverymode", 0).edit().putInt("recoverymode", 2).commit();
        app.getSharedPreferences("recoverymode2", 0).edit().putString("recoverymode2", pipe.toString()).commit();
        ActivityController<Process> process = Robolectric.buildActivity(Process.class).setup();
        // Opening a FIFO for writing blocks until a reader opens it, so this returns once the scan
        // has started reading.
        try (FileOutputStream card = new FileOutputStream(pipe.toFile())) {
            process.destroy();
            // Once the scan stops, it closes the pipe, and a write to it fails.
            Screens.idleUntil(() -> {
                try {
                    card.write(new byte[512]);
                    return false;
                } catch (IOException e) {
                    return true;
                }
            }, 10_000);
        }
    }

    @Test
    public void aScanThatFoundNoPhotoSaysSo() {
        // Fresh preferences give a count of 0, so the empty state is shown.
        PhotoPreview preview = Robolectric.buildActivity(PhotoPreview.class).setup().get();
        assertEquals("No Photo Found", text(preview, R.id.txtPages));
        assertFalse(preview.findViewById(R.id.dostuff).isEnabled());
    }

    @Test
    public void savingWithNoTargetStorageKnownOrNoPhotoSaysItCannot() {
        Context app = RuntimeEnvironment.getApplication();
        // recoverymode1 set to 2, with no recoverymode4 stored, gives the card-save failure toast.
        app.getSharedPreferences("recoverymode1", 0).edit().putInt("recoverymode1", 2).commit();
        savetomemory save = Robolectric.buildActivity(savetomemory.class).setup().get();
        save.findViewById(R.id.svtomem).performClick();
        awaitToast("Can't save to Memory Card.May be Memory Card is not present or there is not enough memory");

        ShadowToast.reset();
        app.getSharedPreferences("recoverymode4", 0).edit().putString("recoverymode4", DEVICE + "/card.img").commit();
        // With a card path known, image 99 has no file, which gives the same toast.
        Intent missingPhoto = new Intent(app, savetomemory.class).putExtra("checkmode", 1).putExtra("imageno", 99);
        Robolectric.buildActivity(savetomemory.class, missingPhoto).setup().get().findViewById(R.id.svtomem).performClick();
        awaitToast("Can't save to Memory Card.May be Memory Card is not present or there is not enough memory");
    }

    @Test
    public void aFailedWriteToPhoneMemoryIsReported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("recoverymode1", 0).edit().putInt("recoverymode1", 6).commit();
        app.getSharedPreferences("recoverymode3", 0).edit().putString("recoverymode3", DEVICE + "/phone.img").commit();
        // A real photo as Image0.jpeg gives the phone save something to copy.
        Files.copy(Path.of(DEVICE, "card", "0.jpeg"), Path.of(DATA, "Image0.jpeg"),
                StandardCopyOption.REPLACE_EXISTING);
        // /mnt/none is not mounted, so the first save fails.
        ShadowEnvironment.setExternalStorageDirectory(Path.of("/mnt/none"));
        Robolectric.buildActivity(savetomemory.class).setup().get().findViewById(R.id.svtomem).performClick();
        awaitToast("Can't save to Phone Memory.May be Phone Memory is not present or there is not enough memory");
        ShadowToast.reset();
        // A 4 KiB tmpfs can't hold a photo larger than that, so the second save fails as well.
        sh("mount -t tmpfs -o size=4k " + DEVICE + "/phone.img /mnt/sdcard");
        try {
            ShadowEnvironment.setExternalStorageDirectory(Path.of("/mnt/sdcard"));
            savetomemory save = Robolectric.buildActivity(savetomemory.class).setup().get();
            save.findViewById(R.id.svtomem).performClick();
            awaitToast("Can't save to Phone Memory.May be Phone Memory is not present or there is not enough memory");
        } finally {
            // A lazy unmount detaches the mount even if the app still holds a file open on it.
            sh("umount -l /mnt/sdcard");
        }
    }

    /** Puts a pipe in the card's place, so that a scan of the card goes on until it is closed. */
    static FileOutputStream cardPipe(Screens screens) throws Exception {
        Path pipe = Path.of(DEVICE, "pipe");
        // Mounts over /mnt/extSdCard so that the card's path leads to the pipe.
        sh("mkfifo " + pipe + " && umount /mnt/extSdCard && mount -t tmpfs " + pipe + " /mnt/extSdCard");
        screens.tap(R.id.photobutton);
        screens.follow();
        screens.tap(R.id.SDcard1);
        assertTrue(screens.follow());
        FileOutputStream out = new FileOutputStream(pipe.toFile());
        // The whole card image is written and the stream stays open, so the scan finds all four
        // photos and then blocks, waiting for more.
        out.write(Files.readAllBytes(Path.of(DEVICE, "card.img")));
        out.flush();
        Activity process = screens.current;
        // Waiting for all four photos ensures the scan is mid-way when the test acts on it.
        Screens.idleUntil(() -> text(process, R.id.procounttxt).equals(" 4 Photo's Found..."), 30_000);
        return out;
    }

    static void awaitDialog() {
        // BtnMsgYes marks the stop confirmation dialog, as opposed to any other dialog.
        Screens.idleUntil(() -> Screens.dialog() != null
                && Screens.dialog().findViewById(R.id.BtnMsgYes) != null, 10_000);
    }

    @Test
    public void stopThenNoGoesOnAndStopThenYesShowsThePhotosFoundSoFar() throws Exception {
        Screens screens = new Screens();
        try (FileOutputStream card = cardPipe(screens)) {
            screens.tap(R.id.BtnProCan);
            awaitDialog();
            assertEquals("Stop running process?", screens.text(R.id.textView1));
            screens.tap(R.id.BtnMsgNO);
            String sector = text(screens.current, R.id.sectorcounttxt);
            // After No, 64 more sectors must move the sector label, which proves the scan kept
            // reading.
            card.write(new byte[64 * 512]);
            card.flush();
            Screens.idleUntil(() -> !text(screens.current, R.id.sectorcounttxt).equals(sector), 10_000);
            assertFalse(screens.current.isFinishing());

            screens.tap(R.id.BtnProCan);
            awaitDialog();
            screens.tap(R.id.BtnMsgYes);
            // Yes stops the scan and opens the preview with the four photos found so far.
            assertTrue(screens.awaitNext(10_000) instanceof PhotoPreview);
            assertEquals("1 of 4", text(screens.current, R.id.txtPages));
        }
    }

    @Test
    public void backThenNoGoesOnAndBackThenYesStopsAndRemovesThePhotos() throws Exception {
        Screens screens = new Screens();
        try (FileOutputStream card = cardPipe(screens)) {
            // Photos are written to the data folder as they are found, before the scan ends.
            assertTrue(new File(DATA + "Image3.jpeg").exists());
            screens.back();
            awaitDialog();
            screens.tap(R.id.BtnMsgNO);
            assertFalse(screens.current.isFinishing());

            screens.back();
            awaitDialog();
            screens.tap(R.id.BtnMsgYes);
            assertTrue(screens.awaitNext(10_000) instanceof MainActivity);
            // Yes after Back returns to MainActivity and deletes every .jpeg in the data folder.
            assertEquals(0, new File(DATA).list((dir, name) -> name.endsWith(".jpeg")).length);
        }
    }
}
