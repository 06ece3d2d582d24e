import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** Resources load from the jar's plain files; a pack file, where one is present, is read too. */
public class PackedResourcesTest {

    @Test
    public void withoutAPackEverythingLoadsFromPlainResources() throws Exception {
        assertNull(getClass().getResource("/game.pak"));
        PackedResources.initialize("/game.pak", false);
        assertArrayEquals(read("/1.lvl"), PackedResources.readResource("/1.lvl"));
    }

    @Test
    public void readsAnEntryFromAPack() throws Exception {
        // Index: 5-byte header, entry count, then per entry the inverted name, offset and size;
        // the entries' bytes follow, inverted too.
        byte[] first = "first entry".getBytes();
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
                out.writeByte(255 - names[i].charAt(c));
            }
            out.writeInt(offset);
            out.writeInt(sizes[i]);
            offset += sizes[i];
        }
        byte[][] data = {first, second};
        for (int i = 0; i < 2; i++) {
            for (int b = 0; b < data[i].length; b++) {
                out.writeByte(255 - (data[i][b] & 0xff));
            }
        }
        File pack = new File(new File(getClass().getResource("/1.lvl").toURI()).getParentFile(), "test.pak");
        FileOutputStream file = new FileOutputStream(pack);
        file.write(bytes.toByteArray());
        file.close();
        try {
            PackedResources.initialize("/test.pak", false);
            assertArrayEquals(second, PackedResources.readResource("/two.bin"));
            assertArrayEquals(first, PackedResources.readResource("one.txt"));
        } finally {
            pack.delete();
        }
    }

    private byte[] read(String name) throws Exception {
        InputStream in = getClass().getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
