/*
 * Tests RsBitmap built from a raw byte array with width, height and channel count. Edits reject a
 * bitmap of another size or a channel it lacks, a failed file load throws RsError "loadError" and
 * keeps the old size, and grayscale keeps only each pixel's last byte.
 */
package app.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import rs.lib.mp.RsError;

public class RsBitmapTest {

    @Test
    public void editsRejectMismatchedSizesAndChannels() {
        // 16 bytes are 2 x 2 pixels times 4 channels.
        RsBitmap a = new RsBitmap(new byte[16], 2, 2, 4);
        // A 2x1 bitmap does not match this 2x2 one.
        assertThrows(IllegalStateException.class, () -> a.blend(new RsBitmap(new byte[8], 2, 1, 4), 0));
        // The channel indices in each call go beyond what one of the bitmaps has.
        assertThrows(IllegalStateException.class, () -> a.copyChannel(new RsBitmap(new byte[4], 2, 2, 1), 4, 0));
        assertThrows(IllegalStateException.class, () -> a.copyChannel(new RsBitmap(new byte[4], 2, 2, 1), 0, 1));
    }

    @Test
    public void failedLoadThrowsAndKeepsSize() {
        RsBitmap b = new RsBitmap(new byte[16], 2, 2, 4);
        RsError e = assertThrows(RsError.class, () -> b.loadFromFile("/nonexistent/d4/missing.png"));
        assertEquals("loadError", e.getId());
        assertEquals(2, b.getWidth());
        assertEquals(2, b.getHeight());
    }

    @Test
    public void grayscaleTakesLastChannel() {
        RsBitmap rgba = new RsBitmap(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 2, 1, 4);
        // Two four-byte pixels give their last bytes, 4 and 8. Two-channel pixels give 2 and 4,
        // and three channels give an empty result.
        assertArrayEquals(new byte[]{4, 8}, rgba.toGrayscale().getPixels());
        RsBitmap la = new RsBitmap(new byte[]{1, 2, 3, 4}, 2, 1, 2);
        assertArrayEquals(new byte[]{2, 4}, la.toGrayscale().getPixels());
        RsBitmap rgb = new RsBitmap(new byte[]{1, 2, 3, 4, 5, 6}, 2, 1, 3);
        assertEquals(true, rgb.toGrayscale().isEmpty());
    }
}
