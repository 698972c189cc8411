/*
 * Robolectric tests of the document list and the viewer. Each test writes files into a temporary
 * folder and opens MainActivity through Phone with that folder's path. It waits for the start-up
 * scanner search dialog to close, then drives the screen with Phone commands. The checks look at
 * the list adapter, MainActivity.dir, views, toasts and started intents, and at files through
 * mb(), under the external storage MB folder. The test images are one-colour JPEGs, 1-bit TIFFs
 * and PDFs of JPEG or CCITT pages written with the com.lowagie PdfWriter, so a check can look for
 * a known colour at a known spot.
 */
package com.selvilia.mibox_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Jpeg;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.codec.CCITTG4Encoder;
import com.selvilia.mibox_app.support.ImageDetailFragment;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageOutputStream;

/** The document list, its filter and selection, and the viewer, on an MB folder made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest {
    /**
     * Colours as 0xRRGGBB; shows compares them one channel at a time.
     */
    private static final int RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x00c000;
    /**
     * Created once per test instance, because JUnit makes a new instance for each test; the
     * constructor below declares the IOException that createTempDirectory can throw.
     */
    private final File files = Files.createTempDirectory("mb").toFile();
    private Phone phone;

    public DocumentsTest() throws Exception {
    }

    private File file(String path) {
        // Creates the parent folders, so callers can write to the returned path straight away.
        File f = new File(files, path);
        f.getParentFile().mkdirs();
        return f;
    }

    private static byte[] jpeg(int rgb) throws Exception {
        // A 64 by 80 image filled with one colour, so a pixel sampled anywhere should show that
        // colour within JPEG loss.
        BufferedImage img = new BufferedImage(64, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A 1-bit page, its left half black. */
    private static BufferedImage blackLeft() {
        // Each row holds 100 bits in 13 bytes, so the last byte of every row carries 4 unused
        // bits. A reader that counted them as pixels would slant the rows, which the viewer test
        // checks at three heights.
        BufferedImage img = new BufferedImage(100, 80, BufferedImage.TYPE_BYTE_BINARY); // rows end in padding bits
        // Columns 0–49 are black and 50–99 are white.
        for (int y = 0; y < 80; y++) for (int x = 0; x < 100; x++) img.setRGB(x, y, x < 50 ? 0 : 0xffffff);
        return img;
    }

    private void jpg(String path, int rgb) throws Exception {
        Files.write(file(path).toPath(), jpeg(rgb));
    }

    /** The image coded CCITT T.4 two-dimensional by the JDK's TIFF writer: the bytes of its one strip. */
    private static byte[] t4(BufferedImage img) throws Exception {
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        // Explicit mode is needed before setCompressionType will take the CCITT T.4 setting.
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionType("CCITT T.4");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream os = ImageIO.createImageOutputStream(out)) {
            w.setOutput(os);
            w.write(null, new IIOImage(img, null, null), p);
        }
        // Reads the written TIFF back only to find where its single strip lies, so the result is
        // the bare T.4 data without the TIFF header; only the first strip is used.
        ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
        r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
        TIFFDirectory d = TIFFDirectory.createFromMetadata(r.getImageMetadata(0));
        int at = d.getTIFFField(273).getAsInt(0); // StripOffsets, then StripByteCounts
        return Arrays.copyOfRange(out.toByteArray(), at, at + d.getTIFFField(279).getAsInt(0));
    }

    /** A PDF of JPEG pages of these colours, or (no colours) of 1-bit CCITT pages, G4 but the second G3 2-D (K=1). */
    private void pdf(String path, int pages, int... rgbs) throws Exception {
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(file(path)));
        for (int i = 0; i < pages; i++) {
            // In TYPE_BYTE_BINARY a 0 bit is black, so every byte is inverted; the padding bits
            // get flipped too, but they lie past column 100.
            byte[] bits = ((DataBufferByte) blackLeft().getRaster().getDataBuffer()).getData();
            for (int b = 0; b < bits.length; b++) bits[b] = (byte) ~bits[b]; // CCITT: 1 is black
            // With colours, page i is a JPEG of rgbs[i], so rgbs needs at least as many entries as
            // pages. Without colours, page 1 is CCITT G3 2-D from t4 and every other page is G4.
            // For example, pdf(path, 2) gives a G4 page 0 and a G3 2-D page 1.
            Image image = rgbs.length > 0 ? new Jpeg(jpeg(rgbs[i]))
                    : i == 1 ? Image.getInstance(100, 80, false, Image.CCITTG3_2D, 0, t4(blackLeft()))
                    : Image.getInstance(100, 80, false, Image.CCITTG4, 0, CCITTG4Encoder.compress(bits, 100, 80));
            image.setAbsolutePosition(0, 0);
            // Setting the size before open or newPage makes it apply to the page being started: 64
            // by 80 points, with the image at the origin.
            doc.setPageSize(new Rectangle(64, 80));
            if (doc.isOpen()) doc.newPage(); else doc.open();
            doc.add(image);
        }
        doc.close();
    }

    private MainActivity open() throws Exception {
        // Unlike DiscoveryTest, which opens with an empty path, this passes the folder of files
        // written here.
        phone = new Phone().open(files.getPath());
        // the scanner search at start (it finds none here) ends with its progress dialog
        assertTrue(phone.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        return (MainActivity) phone.top();
    }

    private static File mb(String path) {
        // Resolves the same place as GlobalVariable.SAVING_DIR, the MB folder on external storage.
        return new File(Environment.getExternalStorageDirectory(), "MB/" + path);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.file_exploror);
    }

    /** Each row's texts: name, count or size, date; the badge comes first when shown. */
    private static List<String> row(ListView list, int n) {
        List<String> texts = new ArrayList<>();
        // getView with no recycled view builds the row without any layout pass. texts then
        // collects the visible TextViews depth-first, so a hidden badge is left out.
        texts(list.getAdapter().getView(n, null, list), texts);
        return texts;
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            texts(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads the names from MainActivity.dir for as many entries as the adapter holds, so it
        // relies on dir having the same order as the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(MainActivity.dir.get(i).getName());
        return names;
    }

    /** True when the image shows this colour at (fx, fy) of its size, within what JPEG changes. */
    private static boolean shows(ImageView v, float fx, float fy, int rgb) {
        Drawable d = v == null ? null : v.getDrawable();
        // Layer 1 of a TransitionDrawable is the image it fades to, so the check sees the loaded
        // picture and not the placeholder.
        if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int p = b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * fy));
        // Compares the blue, green and red channels through shifts of 0, 8 and 16 and allows each
        // one to be off by 48. For example, GREEN read back as 0x08b804 passes, because no channel
        // is off by more than 8.
        for (int s = 0; s < 24; s += 8)
            if (Math.abs((p >> s & 0xff) - (rgb >> s & 0xff)) > 48) return false;
        return true;
    }

    private boolean thumbnail(ListView list, int n, int rgb) {
        // getChildAt counts only the rows that are laid out, so this works only for rows that are
        // on screen.
        return shows((ImageView) list.getChildAt(n).findViewById(R.id.fd_Icon1), 0.5f, 0.5f, rgb);
    }

    /** The image view of the viewer's page n. */
    private static ImageView page(Activity a, int n) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            // A fragment gets its page number from either PAGE_EXTRA or IMAGE_DATA_EXTRA, and a
            // missing key reads as 0, so Math.max picks whichever one was set.
            if (f instanceof ImageDetailFragment && f.getView() != null && n == Math.max(
                    f.getArguments().getInt(ImageDetailFragment.PAGE_EXTRA), f.getArguments().getInt(ImageDetailFragment.IMAGE_DATA_EXTRA)))
                return ((ImageDetailFragment) f).getImageView();
        }
        return null;
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    private Activity openRow(int n) throws Exception {
        // Taps row n and then asserts that the viewer is on top.
        phone.command("row " + n);
        phone.run(300);
        assertTrue(phone.top() instanceof DocuDetailsActivity);
        return phone.top();
    }

    private Intent nextIntent() {
        // Each call takes the next started intent off the queue, so two calls return two different
        // intents.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listShowsFoldersWithThumbnailBadgeCountAndDateThenLooseFilesBySize() throws Exception {
        // Only Trip_001 is red, so a red thumbnail shows that the folder's first file is used.
        for (int i = 1; i <= 3; i++) jpg("Trip/Trip_00" + i + ".jpg", i == 1 ? RED : GREEN);
        pdf("Invoice/Invoice_001.pdf", 3, BLUE, RED, GREEN);
        ImageIO.write(blackLeft(), "tiff", file("Memo/Memo_001.tif"));
        // 2600 bytes is about 2.5 KB, and the row must read "2 KB".
        Files.write(file("loose.jpg").toPath(), Arrays.copyOf(jpeg(RED), 2600)); // padded past 2 KB
        // Creates only the Empty folder, since x is never written; the expected names show that an
        // empty folder is not listed.
        file("Empty/x").getParentFile().mkdirs();
        MainActivity main = open();
        ListView list = list(main);

        // The three folders come first, then the loose file.
        assertEquals(Arrays.asList("Trip", "Memo", "Invoice", "loose.jpg"), names(list));
        // The expected date is the folder's own modification time, in the default date-time
        // format.
        String date = DateFormat.getDateTimeInstance().format(new Date(mb("Trip").lastModified()));
        assertEquals(Arrays.asList("JPEG", "Trip", "3 images", date), row(list, 0));
        assertEquals(Arrays.asList("TIF", "Memo", "1 image"), row(list, 1).subList(0, 3));
        assertEquals(Arrays.asList("PDF", "Invoice", "3 images"), row(list, 2).subList(0, 3));
        assertEquals(Arrays.asList("JPEG", "loose.jpg", "2 KB"), row(list, 3).subList(0, 3));
        assertEquals(View.GONE, main.findViewById(R.id.no_files).getVisibility());
        // Thumbnails load in the background, so the test waits for row 0 to show red from Trip_001
        // and row 2 to show blue from the first PDF page.
        assertTrue(phone.runUntil(() -> thumbnail(list, 0, RED) && thumbnail(list, 2, BLUE), 10000));
        ImageView tif = (ImageView) list.getChildAt(1).findViewById(R.id.fd_Icon1);
        // The TIFF thumbnail must be black at 20% of its width and white at 80%.
        assertTrue(shows(tif, 0.2f, 0.5f, 0) && shows(tif, 0.8f, 0.5f, 0xffffff));
    }

    @Test
    public void refreshRereadsTheFolderAndNoFilesShowsOnlyWhenNothingIsListed() throws Exception {
        file("Empty/x").getParentFile().mkdirs();
        MainActivity main = open();
        // With only an empty folder nothing is listed, so the no_files view shows.
        assertEquals(0, list(main).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_files).getVisibility());

        // These files are added under MB after the list was built, so they appear only once the
        // refresh re-reads the folder.
        mb("Scan").mkdirs();
        Files.write(mb("Scan/Scan_001.jpg").toPath(), jpeg(RED));
        phone.command("menu action_refresh");
        assertEquals(Arrays.asList("Scan"), names(list(main)));
        assertEquals(View.GONE, main.findViewById(R.id.no_files).getVisibility());
    }

    @Test
    public void searchKeepsNamesHoldingTheTextInAnyCaseAndClearingBringsAllBack() throws Exception {
        for (String name : new String[]{"Trip", "Strip", "Memo"}) jpg(name + "/" + name + "_001.jpg", RED);
        MainActivity main = open();
        // "tRI" matches Trip and Strip whatever the case and drops Memo; the empty search that
        // follows brings all three back.
        phone.command("search tRI");
        assertEquals(Arrays.asList("Trip", "Strip"), names(list(main)));
        phone.command("search");
        assertEquals(Arrays.asList("Trip", "Strip", "Memo"), names(list(main)));
    }

    @Test
    public void jpegFolderOpensInViewerWithThumbnailStripThatMovesThePager() throws Exception {
        jpg("Trip/Trip_001.jpg", RED);
        jpg("Trip/Trip_002.jpg", GREEN);
        jpg("Trip/Trip_003.jpg", BLUE);
        open();
        Activity viewer = openRow(0);
        assertEquals(3, pager(viewer).getAdapter().getCount());
        assertTrue(phone.runUntil(() -> shows(page(viewer, 0), 0.5f, 0.5f, RED), 10000));
        HListView strip = (HListView) viewer.findViewById(R.id.hlvCustomList);
        assertEquals(3, strip.getAdapter().getCount());
        // Builds the strip's view for position 2 on its own, so its thumbnail can be checked
        // without scrolling.
        ImageView thumb = (ImageView) strip.getAdapter().getView(2, null, strip).findViewById(R.id.imageView);
        assertTrue(phone.runUntil(() -> shows(thumb, 0.5f, 0.5f, BLUE), 10000));

        // Tapping the third thumbnail must move the pager to item 2 and show the blue page there.
        phone.command("tap hlvCustomList 2");
        phone.run(300);
        assertEquals(2, pager(viewer).getCurrentItem());
        assertTrue(phone.runUntil(() -> shows(page(viewer, 2), 0.5f, 0.5f, BLUE), 10000));
        // Starting the viewer with EXTRA_IMAGE 2 must open it on its third image.
        Activity third = Robolectric.buildActivity(DocuDetailsActivity.class, // opened at its third image
                new Intent().putExtra(DocuDetailsActivity.EXTRA_IMAGE, 2)).setup().get();
        assertEquals(2, pager(third).getCurrentItem());
    }

    @Test
    public void pdfShowsOnePagerPageAPdfPageAndOneBitPagesShow() throws Exception {
        pdf("Invoice/Invoice_001.pdf", 3, BLUE, RED, GREEN);
        pdf("Fax/Fax_001.pdf", 2);
        ImageIO.write(blackLeft(), "tiff", file("Memo/Memo_001.tif"));
        open();
        for (int row = 0; row < 3; row++) { // Memo, Invoice, Fax
            Activity viewer = openRow(row);
            // Indexed by row: Memo has 1 page, Invoice 3 and Fax 2, and the pager and the strip
            // must agree.
            assertEquals(new int[]{1, 3, 2}[row], pager(viewer).getAdapter().getCount());
            assertEquals(new int[]{1, 3, 2}[row], ((HListView) viewer.findViewById(R.id.hlvCustomList)).getAdapter().getCount());
            if (row == 1) {
                // The middle page of Invoice was made from RED.
                assertTrue(phone.runUntil(() -> shows(page(viewer, 1), 0.5f, 0.5f, RED), 10000));
            } else {
                assertTrue(phone.runUntil(() -> shows(page(viewer, 0), 0.2f, 0.5f, 0), 10000));
                for (float y : new float[]{0.2f, 0.5f, 0.8f}) { // rows with padding bits stay straight
                    assertTrue(shows(page(viewer, 0), 0.2f, y, 0) && shows(page(viewer, 0), 0.8f, y, 0xffffff));
                }
                // Memo has only one page, so only Fax checks its second page, the one made with
                // K=1.
                assertTrue(row == 0 || phone.runUntil(() -> shows(page(viewer, 1), 0.2f, 0.5f, 0) // the K=1 page
                        && shows(page(viewer, 1), 0.8f, 0.5f, 0xffffff), 10000));
            }
            phone.command("back");
            phone.run(300);
        }
    }

    @Test
    public void aPdfPageWhoseTemporaryTiffCannotBeMadeShowsNothingAndTheNextFileStillLoads() throws Exception {
        // 251 letters plus ".pdf" make a name of 255 bytes.
        pdf("Fax/" + "F".repeat(251) + ".pdf", 1); // the page's TIFF beside it would get a name past 255 bytes
        jpg("Trip/Trip_001.jpg", RED);
        open();
        Activity fax = openRow(1);
        // After waiting 1 s the page must still show no black; the Trip folder opened next must
        // still load its red page.
        phone.run(1000);
        assertFalse(shows(page(fax, 0), 0.2f, 0.5f, 0));
        phone.command("back");
        phone.run(300);
        Activity trip = openRow(0);
        assertTrue(phone.runUntil(() -> shows(page(trip, 0), 0.5f, 0.5f, RED), 10000));
    }

    @Test
    public void viewerSharesAndOpensTheCurrentFileWithItsType() throws Exception {
        jpg("Trip/Trip_001.jpg", RED);
        jpg("Trip/Trip_002.jpg", GREEN);
        pdf("Invoice/Invoice_001.pdf", 2, BLUE, RED);
        open();
        openRow(0);
        // Selecting the second thumbnail makes Trip_002.jpg the current file for both Share and
        // Open with.
        phone.command("tap hlvCustomList 1");
        phone.command("menu detail_share");
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose stream list must hold just the current file.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(android.net.Uri.fromFile(mb("Trip/Trip_002.jpg"))),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        phone.command("menu detail_open_with");
        Intent view = nextIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(android.net.Uri.fromFile(mb("Trip/Trip_002.jpg")), view.getData());
        phone.command("back");
        phone.run(300);

        openRow(1);
        phone.command("menu detail_open_with");
        assertEquals("application/pdf", nextIntent().getType());
    }

    @Test
    public void deleteRemovesTheCurrentPageButRefusesAPdfPage() throws Exception {
        jpg("Trip/Trip_001.jpg", RED);
        jpg("Trip/Trip_002.jpg", GREEN);
        jpg("Trip/Trip_003.jpg", BLUE);
        pdf("Invoice/Invoice_001.pdf", 2, BLUE, RED);
        open();
        Activity viewer = openRow(0);
        phone.command("tap hlvCustomList 1");
        // After deleting the second image and confirming, the file is gone, two pages remain and
        // the pager is back on item 0.
        phone.command("menu detail_delete");
        phone.command("button positive");
        phone.run(300);
        assertFalse(mb("Trip/Trip_002.jpg").exists());
        assertEquals(2, pager(viewer).getAdapter().getCount());
        assertEquals(0, pager(viewer).getCurrentItem());
        phone.command("back");
        phone.run(300);

        Activity pdf = openRow(1);
        // Deleting a PDF page is refused with a toast, and the file and its two pages stay.
        phone.command("menu detail_delete");
        assertTrue(ShadowToast.showedToast(pdf.getString(R.string.cannot_delete_pdf_page)));
        assertTrue(mb("Invoice/Invoice_001.pdf").exists());
        assertEquals(2, pager(pdf).getAdapter().getCount());
    }

    @Test
    public void longPressSelectsDeleteRemovesTheChosenAndSelectAllChoosesEveryRow() throws Exception {
        // C, B and A are listed with loose.jpg last, so long presses on 0 and 3 choose C and
        // loose.jpg.
        for (String name : new String[]{"C", "B", "A"}) jpg(name + "/" + name + "_001.jpg", RED);
        jpg("loose.jpg", RED);
        MainActivity main = open();
        phone.command("long 0");
        assertEquals(1, list(main).getCheckedItemCount());
        phone.command("long 3");
        phone.command("menu delete_entry");
        phone.command("button positive");
        phone.run(300);
        assertEquals(Arrays.asList("B", "A"), names(list(main)));
        assertFalse(mb("C").exists() || mb("loose.jpg").exists());
        assertTrue(mb("B/B_001.jpg").exists());
        // Deleting also clears the selection; select all then checks both remaining rows.
        assertEquals(0, list(main).getCheckedItemCount());

        phone.command("long 0");
        phone.command("menu select_all");
        assertEquals(2, list(main).getCheckedItemCount());
    }

    @Test
    public void renameKeepsEachSuffixRefusesAnExistingNameAndKeepsOkOffWhileEmpty() throws Exception {
        jpg("Trip/Trip_001.jpg", RED);
        // Rename replaces the part before the last underscore, so Trip_2024_002.jpg becomes
        // Holiday_002.jpg.
        jpg("Trip/Trip_2024_002.jpg", RED);
        jpg("Memo/Memo_001.jpg", RED);
        MainActivity main = open();
        phone.command("long 0");
        phone.command("menu rename");
        View ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled while the field is empty, and typing an empty text disables it again.
        assertFalse(ok.isEnabled());
        phone.command("type Memo");
        assertTrue(ok.isEnabled());
        phone.command("type ");
        assertFalse(ok.isEnabled());
        phone.command("type Memo");
        // Memo already exists, so the rename is refused with the name_exist toast and Trip keeps
        // its files.
        phone.command("button positive");
        phone.run(300);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.name_exist)));
        assertTrue(mb("Trip/Trip_001.jpg").exists());

        phone.command("menu rename");
        phone.command("type Holiday");
        phone.command("button positive");
        phone.run(300);
        String[] renamed = mb("Holiday").list();
        Arrays.sort(renamed);
        assertArrayEquals(new String[]{"Holiday_001.jpg", "Holiday_002.jpg"}, renamed);
        assertFalse(mb("Trip").exists());
        // The renamed folder now comes after Memo.
        assertEquals(Arrays.asList("Memo", "Holiday"), names(list(main)));
    }

    @Test
    public void shareSendsEveryFileOfTheChosenFolders() throws Exception {
        jpg("Trip/Trip_001.jpg", RED);
        jpg("Trip/Trip_002.jpg", RED);
        pdf("Invoice/Invoice_001.pdf", 1, RED);
        jpg("Memo/Memo_001.jpg", RED);
        open();
        phone.command("long 0");
        // Rows 0 and 2 are Trip and Invoice; Memo, in row 1, must not be sent.
        phone.command("long 2");
        phone.command("menu share");
        Intent share = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        List<String> sent = new ArrayList<>();
        for (Object uri : share.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) sent.add(uri.toString());
        // The URIs are sorted, so the check does not depend on the order the files were sent in.
        sent.sort(null);
        assertEquals(Arrays.asList("file://" + mb("Invoice/Invoice_001.pdf"), "file://" + mb("Trip/Trip_001.jpg"),
                "file://" + mb("Trip/Trip_002.jpg")), sent);
    }
}
