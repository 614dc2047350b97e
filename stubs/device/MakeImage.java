/*
 * Part of the device stand-in (stubs/device/run): writes a storage image that holds photos.
 * java MakeImage.java IMAGE PHOTO_DIR COUNT SEED
 * Each photo is a JPEG with an EXIF thumbnail, starting on a 512-byte sector among random bytes;
 * a copy of each is left in PHOTO_DIR as <i>.jpeg. One broken JPEG header is put in as well.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import javax.imageio.ImageIO;

public class MakeImage {
    static final int SECTOR = 512;

    static byte[] jpeg(Random random, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < 12; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)));
            g.fillRect(random.nextInt(width), random.nextInt(height), width / 3, height / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    // The photo with an APP1 EXIF segment after its SOI, IFD1 pointing at a thumbnail JPEG
    static byte[] withThumbnail(byte[] photo, byte[] thumb) {
        ByteBuffer tiff = ByteBuffer.allocate(8 + 6 + 30 + thumb.length).order(ByteOrder.LITTLE_ENDIAN);
        tiff.put(new byte[] {'I', 'I', 42, 0}).putInt(8);
        tiff.putShort((short) 0).putInt(14);                       // IFD0: no entries, then IFD1
        tiff.putShort((short) 2);                                  // IFD1
        tiff.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(44);
        tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumb.length);
        tiff.putInt(0).put(thumb);
        byte[] exif = tiff.array();
        ByteBuffer out = ByteBuffer.allocate(photo.length + 10 + exif.length);
        out.put(photo, 0, 2).put((byte) 0xFF).put((byte) 0xE1).putShort((short) (8 + exif.length));
        out.put(new byte[] {'E', 'x', 'i', 'f', 0, 0}).put(exif);
        out.put(photo, 2, photo.length - 2);
        return out.array();
    }

    static void filler(FileOutputStream out, Random random, int bytes) throws IOException {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        long at = out.getChannel().position();
        for (int i = (int) ((SECTOR - at % SECTOR) % SECTOR); i < bytes; i += SECTOR) {
            b[i] = 0; // no sector of filler starts like a JPEG
        }
        out.write(b);
    }

    public static void main(String[] args) throws IOException {
        Path dir = Files.createDirectories(Path.of(args[1]));
        int count = Integer.parseInt(args[2]);
        Random random = new Random(Long.parseLong(args[3]));
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            filler(out, random, 4 * SECTOR);
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 1});
            filler(out, random, SECTOR - 6);
            for (int i = 0; i < count; i++) {
                byte[] photo = withThumbnail(jpeg(random, 320 + 40 * i, 240), jpeg(random, 64, 48));
                Files.write(dir.resolve(i + ".jpeg"), photo);
                out.write(photo);
                int pad = SECTOR - photo.length % SECTOR;
                filler(out, random, pad + SECTOR * (1 + random.nextInt(6)));
            }
            filler(out, random, 64 * SECTOR);
        }
    }
}
