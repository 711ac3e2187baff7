/*
 * Checks two static readers of MainCanvas: readIntMatrix on bytes built in the test, and patchPng
 * on the bundled /PNG_2 with its output decoded by ImageIO.
 */
package app.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The binary readers MainCanvas joins the resources with. */
public class ReadersTest {

    @Test
    public void readIntMatrixReadsRowsOfCountedInts() throws Exception {
        // The layout read is an int row count, then for each row an int length followed by that
        // many ints. Here there are 3 rows of lengths 2, 0 and 1, and values with high bits set,
        // down to Integer.MIN_VALUE, come back unchanged.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(3);
        out.writeInt(2);
        out.writeInt(-1);
        out.writeInt(1 << 30 | 216);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(Integer.MIN_VALUE);
        int[][] m = MainCanvas.readIntMatrix(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(3, m.length);
        assertArrayEquals(new int[] {-1, 1 << 30 | 216}, m[0]);
        assertArrayEquals(new int[0], m[1]);
        assertArrayEquals(new int[] {Integer.MIN_VALUE}, m[2]);
    }

    /** Palette row 0 keeps the stored PLTE; row 1 swaps in the first 'jAVo' chunk as PLTE. */
    @Test
    public void patchPngPicksThePaletteRow() throws Exception {
        InputStream in = getClass().getResourceAsStream("/PNG_2");
        // available() is taken as the whole length, and one read is assumed to fill the array.
        byte[] png = new byte[in.available()];
        in.read(png);
        byte[] copy = (byte[]) png.clone();
        // The palette argument is the row minus one: -1 for row 0 and 0 for row 1.
        BufferedImage row0 = ImageIO.read(new ByteArrayInputStream(MainCanvas.patchPng(png, -1)));
        BufferedImage row1 = ImageIO.read(new ByteArrayInputStream(MainCanvas.patchPng(png, 0)));
        assertArrayEquals("the source is left as it was", copy, png);
        assertEquals(row0.getWidth(), row1.getWidth());
        int x = row0.getWidth() / 2;
        int y = row0.getHeight() / 2;
        // Band 0 of an indexed image is the palette index, so equal samples with different RGB
        // show that only the palette changed.
        assertEquals(row0.getRaster().getSample(x, y, 0), row1.getRaster().getSample(x, y, 0));
        assertFalse(row0.getRGB(x, y) == row1.getRGB(x, y));
        // Index 5 names no row, so the output has no PLTE chunk at all; ISO-8859-1 maps each byte
        // to one char for the search.
        assertFalse("no palette without its row", new String(MainCanvas.patchPng(png, 5), "ISO-8859-1").contains("PLTE"));
    }
}
