/*
 * Writes small gradient pictures through javax.imageio for the tests and can splice an APP1
 * segment carrying an EXIF orientation into a JPEG. It also runs Robolectric's main looper while
 * polling a condition, so a test can wait for results that background work posts back to the main
 * thread.
 */
package jp.co.lanrano.android.app.quick;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Picture files for the tests, written with the JDK's own encoders, and a wait for work that
 * comes back to the main looper from background threads.
 */
public final class TestPictures {

    /** A w x h PNG (or JPEG) of a colour gradient; for a JPEG, orientation is its EXIF tag (0: none). */
    public static File write(File file, int w, int h, int orientation) throws IOException {
        // Red rises with x and green with y, while blue stays at 128. For w = 400, x = 200 gives
        // red 200*255/400 = 127, and the last column reaches 399*255/400 = 254.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) image.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 128);
        }
        boolean jpeg = file.getName().endsWith(".jpg");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, jpeg ? "jpg" : "png", bytes);
        byte[] data = bytes.toByteArray();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The first two bytes are written alone so the EXIF segment lands right after the JPEG
            // start-of-image marker. With orientation 0 the file is the encoder's output byte for
            // byte.
            out.write(data, 0, 2);
            if (orientation != 0) {
                // APP1 "Exif": a big-endian TIFF header and one IFD entry, Orientation (SHORT).
                out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                        'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0});
            }
            out.write(data, 2, data.length - 2);
        }
        return file;
    }

    /** Runs the main looper until the condition holds, at most five seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 250 passes with a 20 ms sleep each bound the wait near five seconds. The condition is
        // checked after every idle, and a timeout returns false instead of throwing.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
