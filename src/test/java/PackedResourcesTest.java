import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Resources load from the jar's plain files; a pack file, where one is present, is read too. The
 * images made from them keep their palette edits and are drawn where their anchor says.
 */
public class PackedResourcesTest {

    @Test
    public void withoutAPackEverythingLoadsFromPlainResources() throws Exception {
        // The test relies on no /game.pak being on the class path.
        assertNull(getClass().getResource("/game.pak"));
        PackedResources.initialize("/game.pak", false);
        assertArrayEquals(read("/1.lvl"), PackedResources.readResource("/1.lvl"));
    }

    @Test
    public void readsAnEntryFromAPack() throws Exception {
        // Images need the host's display.
        GameHarness.start();
        // Index: 5-byte header, entry count, then per entry the inverted name, offset and size;
        // the entries' bytes follow, inverted too.
        byte[] first = "first entry".getBytes();
        // Bytes above 127 check that inverted values come back unsigned.
        byte[] second = {0, 1, 2, (byte) 200, (byte) 255};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[5]);
        out.writeShort(2);
        String[] names = {"one.txt", "two.bin"};
        int[] sizes = {first.length, second.length};
        int offset = 0;
        for (int i = 0; i < 2; i++) {
            out.writeByte(names[i].length());
            for (int c = 0; c < names[i].length(); c++) {
                // Names are stored as 255 minus each char, so 'o' (111) becomes 144.
                out.writeByte(255 - names[i].charAt(c));
            }
            // Offsets count from the start of the data. "first entry" is 11 bytes, so the second
            // entry starts at 11.
            out.writeInt(offset);
            out.writeInt(sizes[i]);
            offset += sizes[i];
        }
        byte[][] data = {first, second};
        for (int i = 0; i < 2; i++) {
            for (int b = 0; b < data[i].length; b++) {
                // Data bytes are inverted the same way, so 200 is stored as 55.
                out.writeByte(255 - (data[i][b] & 0xff));
            }
        }
        // Written beside 1.lvl so that it is on the class path as /test.pak.
        File pack = new File(new File(getClass().getResource("/1.lvl").toURI()).getParentFile(), "test.pak");
        FileOutputStream file = new FileOutputStream(pack);
        file.write(bytes.toByteArray());
        file.close();
        try {
            PackedResources.initialize("/test.pak", false);
            assertArrayEquals(second, PackedResources.readResource("/two.bin"));
            // A name without the leading slash finds the entry too.
            assertArrayEquals(first, PackedResources.readResource("one.txt"));
            // With the pack's stream open, an image that is a plain resource is read whole.
            PackedResources.openStream();
            Image image = PackedResources.loadImage("/13_pill_icons.png");
            assertEquals(Image.createImage("/13_pill_icons.png").getWidth(), image.getWidth());
        } finally {
            // The pack is removed even on failure, so it does not stay on the class path for other
            // tests.
            PackedResources.closeStream();
            pack.delete();
        }
    }

    @Test
    public void chainedPaletteEditsAreUndoneNewestFirst() {
        PngImage png = new PngImage("/53_snake01.png");
        int[] palette = png.getPalette();
        png.replacePaletteColor(palette[0], 0x010203);
        png.replacePaletteColor(0x010203, 0x040506);
        png.applyPendingEdits();
        // After applyPendingEdits the palette equals the original, as undoing newest first gives:
        // 0x040506 back to 0x010203, then back to palette[0].
        assertArrayEquals(palette, png.getPalette());
    }

    @Test
    public void spriteIsPlacedByItsAnchor() {
        GameHarness.start();
        Image cell = Image.createImage(4, 4);
        Graphics g = cell.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 4, 4);
        Image target = Image.createImage(10, 10);
        new SpriteImage(cell, 4, 4, 0).drawAnchored(target.getGraphics(), 8, 8, 0, 0, Graphics.BOTTOM | Graphics.RIGHT, false, false);
        int[] rgb = new int[100];
        target.getRGB(rgb, 0, 10, 0, 0, 10, 10);
        // The cell ends at (8, 8): it covers (4..7, 4..7) and leaves (8, 8) blank.
        assertEquals(0xFF0000, rgb[7 * 10 + 7] & 0xFFFFFF);
        // A new mutable image is white in MIDP, so the pixel just past the cell reads 0xFFFFFF.
        // The mask drops alpha.
        assertEquals(0xFFFFFF, rgb[8 * 10 + 8] & 0xFFFFFF);
    }

    private byte[] read(String name) throws Exception {
        InputStream in = getClass().getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A missing resource gives null from getResourceAsStream and fails here.
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
