/*
 * Stand-in for the native library filepackertiff (selvilia.scancenter.libapi.FilePackerTiff),
 * written from its callers in this project and doing the work in Java. TIFF* writes 1-bit pages
 * from raw rows (1 = white, so PhotometricInterpretation 1), uncompressed; DTIFF* reads a page back
 * (uncompressed or CCITT G3/G4, decoded with the JDK's TIFF reader) into the rows as stored and
 * fills the fields that the getters read, as the JNI code did. Calls return 0 when they worked
 * and -1 when they did not; DTIFFReadData returns the number of bytes it copied. The TIFF writer
 * below is shared with ShadowFilePackerTiffAvi.
 */
package standin.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import selvilia.scancenter.libapi.FilePackerTiff;

@Implements(value = FilePackerTiff.class, isInAndroidSdk = false)
public class ShadowFilePackerTiff {

    private static final int COLORTYPE_BW = 0, COLORTYPE_GRAY = 1, COLORTYPE_COLOR = 2;
    private static final int COMPRESS_NONE = 0;

    @RealObject
    private FilePackerTiff realObject;

    private String outPath;
    private List<Page> pages;
    private Page page;
    private ByteArrayOutputStream rows;

    private ImageInputStream in;
    private ImageReader reader;
    private int readIndex;
    private byte[] readData;
    private int readPos;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int TIFFStartFile(String filename) {
        outPath = filename;
        pages = new ArrayList<>();
        return 0;
    }

    /** No caller sets any: accepted and ignored. */
    @Implementation
    protected int TIFFSetInfo(byte[] buffer) {
        return 0;
    }

    /** Only uncompressed BW is written. */
    @Implementation
    protected int TIFFStartPage(int width, int height, int colorType, int compression) {
        if (pages == null || colorType != COLORTYPE_BW || compression != COMPRESS_NONE)
            return -1;
        page = new Page(width, height, 1, 1);
        rows = new ByteArrayOutputStream();
        return 0;
    }

    @Implementation
    protected int TIFFWriteData(byte[] buffer, int length) {
        if (rows == null)
            return -1;
        rows.write(buffer, 0, length);
        return 0;
    }

    @Implementation
    protected int TIFFEndPage() {
        if (page == null)
            return -1;
        page.strips.add(rows.toByteArray());
        pages.add(page);
        page = null;
        rows = null;
        return 0;
    }

    @Implementation
    protected int TIFFEndFile() {
        if (pages == null)
            return -1;
        try {
            writeTiff(outPath, pages);
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            pages = null;
        }
    }

    @Implementation
    protected int DTIFFStartFile(String filename) {
        DTIFFEndFile();
        try {
            in = ImageIO.createImageInputStream(new File(filename));
            reader = ImageIO.getImageReadersByFormatName("tiff").next();
            reader.setInput(in);
            readIndex = 0;
            return 0;
        } catch (Exception e) {
            DTIFFEndFile();
            return -1;
        }
    }

    /** Decodes the next page and sets ImageWidth, ImageHeight, ColorType and Photometric. */
    @Implementation
    protected int DTIFFStartPage() {
        if (reader == null)
            return -1;
        try {
            TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(readIndex));
            int samples = intTag(dir, 277, 1);
            int bits = intTag(dir, 258, 1);
            readData = ((DataBufferByte) reader.read(readIndex).getRaster().getDataBuffer()).getData();
            readPos = 0;
            if (bits == 1 && intTag(dir, 262, 0) == 0) {
                // the JDK gives min-is-white pages with 1 = white: back to the bits as stored
                for (int i = 0; i < readData.length; i++)
                    readData[i] = (byte) ~readData[i];
            }
            ReflectionHelpers.setField(realObject, "ImageWidth", intTag(dir, 256, 0));
            ReflectionHelpers.setField(realObject, "ImageHeight", intTag(dir, 257, 0));
            ReflectionHelpers.setField(realObject, "ColorType", samples == 1
                    ? (bits == 1 ? COLORTYPE_BW : COLORTYPE_GRAY) : COLORTYPE_COLOR);
            ReflectionHelpers.setField(realObject, "Photometric", intTag(dir, 262, 0));
            return 0;
        } catch (Exception e) {
            readData = null;
            return -1;
        }
    }

    /** Copies the next rows of the page, up to length bytes; returns how many it copied. */
    @Implementation
    protected int DTIFFReadData(byte[] buffer, int length) {
        if (readData == null)
            return -1;
        int count = Math.max(0, Math.min(Math.min(length, buffer.length), readData.length - readPos));
        System.arraycopy(readData, readPos, buffer, 0, count);
        readPos += count;
        return count;
    }

    @Implementation
    protected int DTIFFEndPage() {
        if (readData == null)
            return -1;
        readData = null;
        readIndex++;
        return 0;
    }

    @Implementation
    protected int DTIFFEndFile() {
        readData = null;
        if (reader != null)
            reader.dispose();
        reader = null;
        try {
            if (in != null)
                in.close();
        } catch (IOException ignored) {
        }
        in = null;
        return 0;
    }

    private static int intTag(TIFFDirectory dir, int tag, int missing) {
        TIFFField field = dir.getTIFFField(tag);
        return field == null ? missing : field.getAsInt(0);
    }

    /** One 1-bit page to write: TIFF compression and photometric codes, strips as given. */
    static final class Page {
        final int width, height, compression, photometric;
        int xRes, yRes, optionTag, option;
        final List<byte[]> strips = new ArrayList<>();

        Page(int width, int height, int compression, int photometric) {
            this.width = width;
            this.height = height;
            this.compression = compression;
            this.photometric = photometric;
        }
    }

    /** Writes the pages as a big-endian TIFF: per page its strips, then its directory. */
    static void writeTiff(String path, List<Page> pages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x4D4D002A); // "MM", 42
        out.writeInt(0);
        List<Integer> links = new ArrayList<>(); // where each directory's offset goes
        links.add(4);
        List<Integer> dirs = new ArrayList<>();
        for (Page p : pages) {
            int n = p.strips.size();
            int[] offsets = new int[n];
            for (int i = 0; i < n; i++) {
                offsets[i] = out.size();
                out.write(p.strips.get(i));
            }
            if (out.size() % 2 != 0)
                out.write(0);
            int extra = out.size(); // resolutions, then strip offsets and byte counts when n > 1
            out.writeInt(p.xRes);
            out.writeInt(1);
            out.writeInt(p.yRes);
            out.writeInt(1);
            for (int i = 0; i < n && n > 1; i++)
                out.writeInt(offsets[i]);
            for (int i = 0; i < n && n > 1; i++)
                out.writeInt(p.strips.get(i).length);
            boolean res = p.xRes > 0 && p.yRes > 0;
            dirs.add(out.size());
            out.writeShort(9 + (res ? 3 : 0) + (p.optionTag != 0 ? 1 : 0));
            entry(out, 256, 4, 1, p.width);
            entry(out, 257, 4, 1, p.height);
            entry(out, 258, 3, 1, 1);
            entry(out, 259, 3, 1, p.compression);
            entry(out, 262, 3, 1, p.photometric);
            entry(out, 273, 4, n, n == 1 ? offsets[0] : extra + 16);
            entry(out, 277, 3, 1, 1);
            entry(out, 278, 4, 1, (p.height + n - 1) / n);
            entry(out, 279, 4, n, n == 1 ? p.strips.get(0).length : extra + 16 + 4 * n);
            if (res) {
                entry(out, 282, 5, 1, extra);
                entry(out, 283, 5, 1, extra + 8);
            }
            if (p.optionTag != 0)
                entry(out, p.optionTag, 4, 1, p.option);
            if (res)
                entry(out, 296, 3, 1, 2); // inch
            links.add(out.size());
            out.writeInt(0);
        }
        ByteBuffer file = ByteBuffer.wrap(bytes.toByteArray());
        for (int i = 0; i < dirs.size(); i++)
            file.putInt(links.get(i), dirs.get(i));
        try (OutputStream os = new FileOutputStream(path)) {
            os.write(file.array());
        }
    }

    private static void entry(DataOutputStream out, int tag, int type, int count, int value)
            throws IOException {
        out.writeShort(tag);
        out.writeShort(type);
        out.writeInt(count);
        if (type == 3 && count == 1) {
            out.writeShort(value);
            out.writeShort(0);
        } else {
            out.writeInt(value);
        }
    }
}
