/*
 * Checks, with Robolectric and no scanner, the pieces the scan path relies on: parsing of the
 * 64-byte job-stream header, error-text lookup by status code, merging images into a PDF,
 * exporting PDF pages as images, the extension a received file gets, and the database upgrade.
 * Each test builds its own input (a packed header, temp folders with drawn JPEGs, reflection-set
 * service fields, an inserted row) and asserts only on results. Tests therefore share no state and
 * can run in any order.
 */
package com.selvilia.mibox_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvilia.database.DBHelper;
import com.selvilia.mibox_app.support.ExportPdfImage;
import com.selvilia.mibox_app.support.ExportPdfImageCallback;
import com.selvilia.mibox_app.support.MergeToPdfHelper;
import com.selvilia.mibox_app.support.MergeToPdfHelperCallback;
import com.selvilia.netdeliver.AppAcquireService;
import com.selvilia.netdeliver.Header;
import com.selvilia.utilities.ErrorCodeHelper;
import com.selvilia.utilities.PdfHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Rules of the scan path that need no scanner: the job-stream header, file extensions, error texts, the database. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    /** Read as AppAcquireService.receiveData reads each 64-byte header. */
    private static Header read(byte[] buf) {
        // Each setter gets the whole buffer, or one byte, and the offset where its field starts,
        // so header() must pack every field at these offsets: length at 0, offset at 4, version at
        // 8, status at 10, job status at 14, page at 15, message at 20. setSourceType takes no
        // offset, and the {1,0,0,0} assertion shows it reads bytes 16 to 19.
        Header header = new Header();
        header.setDataLength(buf, 0);
        header.setDataOffset(buf, 4);
        header.setVersion(buf, 8);
        header.setScannerStatus(buf, 10);
        header.setJobStatus(buf[14]);
        header.setPageNo(buf[15]);
        header.setSourceType(buf);
        header.setErrorMessage(buf, 20);
        return header;
    }

    /**
     * Packs little-endian fields: 4-byte length, 4-byte zero offset, 2-byte version 1, 4-byte
     * status, job-status byte, page byte 2, 4-byte source type 1, then the ASCII message from byte
     * 20. ByteBuffer.allocate zero-fills, so a message shorter than 44 bytes is followed by NULs.
     * A longer one overruns the 64-byte buffer and throws BufferOverflowException.
     */
    private static byte[] header(int length, int status, int jobStatus, String message) {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(length).putInt(0).putShort((short) 1).putInt(status).put((byte) jobStatus).put((byte) 2).putInt(1);
        b.put(message.getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    @Test
    public void headerFieldsAreLittleEndianAtTheirOffsets() {
        // Status 0xe3070002 is written least significant byte first, giving the bytes 02 00 07 e3
        // that getScannerStatus returns. getScannerStatusString rebuilds the hex value from them.
        Header h = read(header(70000, 0xe3070002, 3, "No paper"));
        assertEquals(64, h.getHeaderLength());
        assertEquals(70000, h.getDataLengthInt());
        assertEquals("0xe3070002", h.getScannerStatusString());
        assertArrayEquals(new byte[] {2, 0, 7, (byte) 0xe3}, h.getScannerStatus());
        assertEquals(3, h.getJobStatus());
        assertArrayEquals(new byte[] {1, 0, 0, 0}, h.getSourceType());
        assertEquals("No paper", h.getErrorMessage());
        String full = "x".repeat(44); // fills the field to the header's end, no NUL
        // 0x480 comes back zero-padded to eight hex digits, and a 44-byte message with no
        // terminating NUL is still read whole.
        h = read(header(0, 0x480, 2, full));
        assertEquals("0x00000480", h.getScannerStatusString());
        assertEquals(full, h.getErrorMessage());
    }

    @Test
    public void errorTextComesFromGroupAndKeyOfTheCode() {
        // The assertions fix four outcomes: a known code gives its text, a code whose group lacks
        // the key gives null, a code found nowhere gives the fallback text with the code in
        // parentheses, and a word that is not a code gives App Error.
        ErrorCodeHelper helper = new ErrorCodeHelper(RuntimeEnvironment.getApplication());
        assertEquals("No paper in the feeder", helper.QueryErrorText("0xe3070002"));
        assertEquals("The scanner could not read the page image", helper.QueryErrorText("0xe3050001"));
        assertNull(helper.QueryErrorText("0xe3070001")); // group 1 has no E307
        assertEquals("App Error", helper.QueryErrorText("IOException"));
        assertEquals("Uknow error code(0xe3070099)", helper.QueryErrorText("0xe3070099"));
    }

    /** A merge keeps each image it could not pack, and reports no PDF that misses pages or could not be opened. */
    @Test
    public void mergeKeepsImagesItCouldNotPackAndReportsNoSuchPdf() throws Exception {
        // All three merges write into one temp folder, and each PDF lands beside its images, named
        // after the first one.
        File dir = Files.createTempDirectory("merge").toFile();
        List<String> finished = new ArrayList<>();
        MergeToPdfHelperCallback callback = new MergeToPdfHelperCallback() {
            @Override
            public void onFinish(String path) {
                finished.add(path);
            }
        };
        // a and c are real 64x80 JPEGs; b has a .jpg name but text content, so it cannot be
        // packed.
        File a = new File(dir, "a_001.jpg"), b = new File(dir, "a_002.jpg"), c = new File(dir, "c_001.jpg");
        for (File f : new File[]{a, c})
            ImageIO.write(new BufferedImage(64, 80, BufferedImage.TYPE_INT_RGB), "jpg", f);
        Files.write(b.toPath(), "not an image".getBytes(StandardCharsets.US_ASCII));
        new File(dir, "c_001.pdf").mkdir(); // the packer cannot open c's PDF
        // Rows: a with the unreadable b in colour, c alone in colour, c alone in BW. The last
        // element of each row is the colour mode, and the rest are the image paths handed to
        // MergeToPdfHelper.
        String[][] merges = {{a.getPath(), b.getPath(), "COLOR"}, {c.getPath(), "COLOR"}, {c.getPath(), "BW"}};
        for (String[] m : merges) {
            ArrayList<String> list = new ArrayList<>(Arrays.asList(m).subList(0, m.length - 1));
            // The failing merges throw IOException, which is ignored so the loop runs all three;
            // the outcome is judged only by the assertions after the loop.
            try {
                new MergeToPdfHelper(RuntimeEnvironment.getApplication(), list)
                        .mergeImageToPDF(MergeToPdfHelper.ColorMode.valueOf(m[m.length - 1]), 300, null, callback);
            } catch (IOException expected) {
            }
        }
        // onFinish was never called, neither for a's PDF that misses b nor for c's PDF that could
        // not be opened.
        assertEquals(Collections.emptyList(), finished);
        assertTrue(b.exists() && c.exists());
        // a_001.pdf exists and holds one page, a's, since b was not packed.
        assertEquals(1, PdfHelper.getPageCount(new File(dir, "a_001.pdf").getPath()));
    }

    /** Exported pages land in their folder, made with its parents; a folder that cannot be made lists none. */
    @Test
    public void exportWritesPagesIntoItsFolderOrListsNone() throws Exception {
        // scan_001.pdf holds only a stream dictionary that names DCTDecode and gives the JPEG's
        // byte length, followed by the JPEG bytes. The assertions below show this is enough for
        // ExportAllPages to find one page.
        File root = Files.createTempDirectory("export").toFile(), src = new File(root, "scan_001.pdf");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(), pdf = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        pdf.write(("<</ColorSpace/DeviceRGB/Filter[/DCTDecode]/Length " + jpeg.size() + ">>stream\n").getBytes(StandardCharsets.US_ASCII));
        jpeg.writeTo(pdf);
        Files.write(src.toPath(), pdf.toByteArray());
        List<String> exported = new ArrayList<>();
        ExportPdfImageCallback callback = new ExportPdfImageCallback() {
            @Override
            public void onFinish(ArrayList<String> files) {
                exported.addAll(files);
            }
        };
        File job = new File(root, "Inv.2024/job"); // a dot in a folder name, its parent not there yet
        // Exporting to TIFF must create both missing folders first. The single page is named from
        // the source's base name plus _0 and .tif.
        new ExportPdfImage(src, RuntimeEnvironment.getApplication(), null).ExportAllPages("Color", "TIFF", null, true, false, job.getPath(), callback);
        assertEquals(List.of(new File(job, "scan_001_0.tif").getPath()), exported);
        assertTrue(new File(job, "scan_001_0.tif").exists());
        // Cleared so the second export's result is judged on its own.
        exported.clear();
        // The target lies under src, which is a file, so the folder cannot be made and nothing is
        // added to exported.
        new ExportPdfImage(src, RuntimeEnvironment.getApplication(), null).ExportAllPages("Color", "JPEG", null, false, false, src + "/job", callback);
        assertEquals(List.of(), exported);
    }

    /** The name a received file gets from the format scanned, the format asked for and the export/merge plan. */
    @Test
    public void receivedFileExtensionFollowsThePlan() {
        // Built and created through Robolectric so addFileExtension runs on a real service
        // instance; the private fields it reads are then set directly for each row.
        AppAcquireService service = Robolectric.buildService(AppAcquireService.class).create().get();
        Object[][] plans = {
                // scanned, asked, export, merge, extension
                {"JPEG", "JPEG", false, false, ".jpg"},
                {"PDF", "PDF", false, false, ".pdf"},
                {"TIFF", "TIFF", false, false, ".tif"},
                {"JPEG", "PDF", false, true, ".jpg"},  // pages merged afterwards
                {"PDF", "JPEG", true, false, ".pdf"},  // exported afterwards
                {"JPEG", "TIFF", false, false, ".tif"}, // binarised in place
                {"PDF", "TIFF", true, false, ".pdf"},
        };
        // Example: JPEG scanned, PDF asked and merge on gives .jpg, since the JPEG pages are kept
        // until they are merged. The assertion message names the scanned and asked formats so a
        // failing row can be told apart.
        for (Object[] p : plans) {
            ReflectionHelpers.setField(service, "strFileFormat", p[0]);
            ReflectionHelpers.setField(service, "strDesFileFormat", p[1]);
            ReflectionHelpers.setField(service, "bExportPDF", p[2]);
            ReflectionHelpers.setField(service, "bMergePDF", p[3]);
            assertEquals(p[0] + " for " + p[1], "scan_001" + p[4], ReflectionHelpers.callInstanceMethod(service,
                    "addFileExtension", ClassParameter.from(String.class, "scan_001")));
        }
    }

    /** An upgrade drops every table, pdf_page too, and makes them again, empty. */
    @Test
    public void databaseUpgradeRecreatesEveryTable() {
        // getWritableDatabase creates the tables on first use, so pdf_page exists before the
        // insert.
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO pdf_page (page, file_name) VALUES (?, ?)", new Object[] {1, "scan.pdf"});
        // Called directly with versions 1 to 2. A row count of zero afterwards shows pdf_page was
        // dropped and made again, not just kept.
        helper.onUpgrade(db, 1, 2);
        Cursor rows = db.rawQuery("SELECT * FROM pdf_page", null);
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
