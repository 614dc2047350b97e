/*
 * Runs the native Exec class directly on raw images and pipes, with no activity involved. PHOTO
 * scans a source in 512-byte sectors and returns how many photos it found, writing them to the
 * app's data folder as Image<n>.jpeg. getSectorNum reports progress, and setStopscanning ends a
 * running scan. SMS writes sms.txt to the same folder. Each test builds its own input under
 * DEVICE_DIR.
 */
package com.brilarex.stellarandroidrecovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.exec.Exec;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

/** The native recovery library on its own, in the device stand-in. */
public class ExecTest {
    static final Path DATA = Path.of("/data/data/com.brilarex.stellarandroidrecovery");
    static final Path CARD_PHOTO = Path.of(System.getenv("DEVICE_DIR"), "card", "0.jpeg");

    /**
     * Naive byte search that masks each byte with 0xFF so it compares as unsigned against patterns
     * such as 0xFF. For example, {0x00, 0xFF, 0xD8} searched for FF D8 from 0 gives 1. It returns
     * -1 when the pattern is absent.
     */
    static int indexOf(byte[] data, int from, int... pattern) {
        outer:
        for (int i = from; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if ((data[i + j] & 0xFF) != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    @Test
    public void photoWithAnExifThumbnailIsCarvedWhole() throws Exception {
        byte[] photo = Files.readAllBytes(CARD_PHOTO);
        // Starting at 2 skips the photo's own start marker at offset 0, so a hit is an embedded
        // thumbnail's start.
        int thumbnail = indexOf(photo, 2, 0xFF, 0xD8);
        assertTrue("the photo carries a thumbnail", thumbnail > 0);
        // The first end marker after the thumbnail comes before the photo's final two bytes, so a
        // carve that stopped at the first FF D9 would cut the photo short.
        assertTrue("which ends before the photo", indexOf(photo, thumbnail, 0xFF, 0xD9) < photo.length - 2);

        Path image = Path.of(System.getenv("DEVICE_DIR"), "exec.img");
        try (OutputStream out = Files.newOutputStream(image)) {
            // Three zero sectors put the photo at byte 1536, on a sector boundary; 1024 zero bytes
            // follow it.
            out.write(new byte[3 * 512]);
            out.write(photo);
            out.write(new byte[1024]);
        }
        // One photo found, written as Image0.jpeg and equal to the input byte for byte.
        assertEquals(1, new Exec().PHOTO(0, 2, image.toString()));
        assertArrayEquals(photo, Files.readAllBytes(DATA.resolve("Image0.jpeg")));
        Files.delete(image);
    }

    @Test
    public void stopEndsAScanThatIsStillReading() throws Exception {
        Path fifo = Path.of(System.getenv("DEVICE_DIR"), "exec-pipe");
        // A reader of a FIFO blocks until data arrives, so the scan stays in progress for as long
        // as the test feeds it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor());
        Exec exec = new Exec();
        AtomicInteger found = new AtomicInteger(-1);
        Thread scan = new Thread(() -> found.set(exec.PHOTO(0, 2, fifo.toString())));
        scan.start();
        try (FileOutputStream out = new FileOutputStream(fifo.toFile())) {
            out.write(new byte[8 * 512]);
            out.flush();
            long end = System.currentTimeMillis() + 10_000;
            // Waits up to 10 s for the eight written sectors to be counted.
            while (exec.getSectorNum() < 8 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(8, exec.getSectorNum());
            exec.setStopscanning(true);
            // One more sector wakes a scan that is blocked on read so it can notice the flag,
            // while the writer stays open, so end of input can't be what ends it.
            out.write(new byte[512]);
            scan.join(10_000);
            assertFalse("the scan stopped while the pipe was still open", scan.isAlive());
        }
        // The zeros hold no photo, so the count is 0; -1 would mean the scan thread never
        // returned.
        assertEquals(0, found.get());
    }

    @Test
    public void anUnreadableDatabaseGivesAnEmptyFile() throws Exception {
        Path db = Path.of("/data/data/com.android.providers.telephony/databases/mmssms.db");
        Path aside = db.resolveSibling("mmssms.db.aside");
        // Moving the database away makes it unreadable; the finally block moves it back even when
        // the assertion fails.
        Files.move(db, aside);
        try {
            new Exec().SMS();
            assertEquals(0, Files.size(DATA.resolve("sms.txt")));
        } finally {
            Files.move(aside, db);
        }
    }
}
