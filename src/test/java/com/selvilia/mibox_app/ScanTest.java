/*
 * Runs whole scan jobs as a user would. The Phone helper drives MainActivity by commands such as
 * "select spinner3 1" and "tap start_scan", while the scanner field serves the files in its pages
 * folder and records each request in its log. Each test calls open, sometimes after changing the
 * pages, then scan. Results are judged by the files under the first list item's folder, the
 * scanner requests read back through asked, and the toasts, dialogs, notifications and viewer the
 * app shows. The scanner is started in each test and stopped after it.
 */
package com.selvilia.mibox_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvilia.mibox_app.model.Item;
import com.selvilia.netdeliver.AppAcquireService;
import com.selvilia.netdeliver.GlobalVariable;
import com.selvilia.utilities.ErrorCodeHelper;
import com.selvilia.utilities.PdfHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

/** The scan jobs as a user runs them, against the stand-in scanner on two drawn pages (600x800, a 400x450 block). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    /**
     * Three comma-separated parts, the last a capability XML for a scanner with fixed paper; open
     * passes the string on to StandIn.start.
     */
    private static final String FIXED_PAPER = "10.231.7.3,SV-F220,stubs/scanner/cap-fixedpaper.xml";
    /**
     * JUnit makes a new test instance for each test, so each test gets its own scanner serving two
     * pages.
     */
    private final StandIn scanner = new StandIn(2);
    private Phone phone;
    private MainActivity main;

    public ScanTest() throws Exception {
    }

    @After
    public void stopScanner() throws Exception {
        scanner.stop();
    }

    private void open(String... scanners) throws Exception {
        // Waits, with a limit of 20000, until Start Scan is enabled before any setting is picked;
        // a false from runUntil fails the test at once.
        scanner.start(scanners);
        phone = new Phone().open("");
        main = (MainActivity) phone.top();
        assertTrue(phone.runUntil(() -> main.findViewById(R.id.start_scan).isEnabled(), 20000));
    }

    /** Picks the settings ("spinner3 1", ...), taps Start Scan and waits for the service to end. */
    private void scan(String... settings) throws Exception {
        // Settings are applied in order before the tap. A spinner that is not named keeps its
        // current selection, so a later scan in the same test inherits earlier picks.
        for (String s : settings) phone.command("select " + s);
        phone.command("tap start_scan");
        // IS_SCANNING is a static flag on MainActivity. The extra run(500) lets the activity
        // handle what follows the job before the test reads the list.
        assertTrue(phone.runUntil(() -> !MainActivity.IS_SCANNING, 30000));
        phone.run(500);
    }

    /** The duplex spinner's entries come in the capability's (hash) order. */
    private String duplex(String value) {
        // Example: if the array is {"Yes", "No"}, duplex("No") returns "spinner4 1"; a value not
        // in the array gives index -1.
        return "spinner4 " + Arrays.asList((String[]) ReflectionHelpers.getField(main, "duplexParamsArray")).indexOf(value);
    }

    private Item top() {
        // The list's first item is the one the tests treat as the job just made; its path leads to
        // the folder the checks read.
        return (Item) ((ListView) main.findViewById(R.id.file_exploror)).getAdapter().getItem(0);
    }

    private String[] files(File folder) {
        String[] names = folder.list();
        // Sorting makes the order follow the _001, _002 suffixes, since File.list returns names in
        // no fixed order.
        Arrays.sort(names);
        return names;
    }

    private String asked() {
        // reduce keeps the last matching line, so the Scan2App request of the latest job is the
        // one checked; with no request the result is "".
        return scanner.log.stream().filter(l -> l.contains("action=Scan2App")).reduce((a, b) -> b).orElse("");
    }

    private static TextView badge(ListView list) {
        // getView with no convertView builds row 0 afresh; the second child of its cellHack view
        // holds the format badge.
        return (TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.cellHack)).getChildAt(1);
    }

    /** The texts a view shows, children in order. */
    private static String text(View v) {
        // Depth-first: a TextView gives its text, a ViewGroup gives the joined texts of its
        // children, and any other view gives an empty string.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void jpegColorMakesFolderOfJpegs() throws Exception {
        open();
        // With prefix doc, the folder and file names start with doc followed by an 8-digit and a
        // 6-digit group.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("file_prefix", "doc").commit();
        scan("spinner3 0", "spinner5 0");
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Processing")); // the service's last word
        ListView list = main.findViewById(R.id.file_exploror);
        File folder = new File(top().getPath()).getParentFile();
        assertTrue(folder.getName(), folder.getName().matches("doc\\d{8}_\\d{6}"));
        // The first item is the folder itself, named like its directory, with the page count as
        // its data.
        assertEquals(folder.getName(), top().getName());
        assertEquals("JPEG", badge(list).getText().toString());
        assertEquals("2 images", top().getData());
        String[] names = files(folder);
        assertEquals(2, names.length);
        assertTrue(names[0], names[0].matches("doc\\d{8}_\\d{6}_001\\.jpg"));
        assertTrue(names[1], names[1].endsWith("_002.jpg"));
        // Width 600 is the drawn page's width, so the JPEG pages are kept at full size.
        assertEquals(600, ImageIO.read(new File(folder, names[1])).getWidth());
    }

    @Test
    public void pdfMakesOnePdfOfEveryPage() throws Exception {
        open();
        scan("spinner3 1");
        // The whole job is a single file, a PDF of both pages.
        File[] pdf = new File(top().getPath()).getParentFile().listFiles();
        assertEquals(1, pdf.length);
        assertEquals(2, PdfHelper.getPageCount(pdf[0].getPath()));
        ListView list = main.findViewById(R.id.file_exploror);
        assertEquals("PDF", badge(list).getText().toString());
        // The row's TextView02 shows the same page count that Item.getData gives for the JPEG job.
        assertEquals("2 images", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.TextView02)).getText().toString());
        phone.command("notification 0"); // the finish notification opens the PDF in the viewer
        phone.run(300);
        assertTrue(phone.top() instanceof DocuDetailsActivity);
    }

    @Test
    public void tiffBwMakesOneBitTiffs() throws Exception {
        open();
        scan("spinner3 2");
        File folder = new File(top().getPath()).getParentFile();
        String[] names = files(folder);
        assertEquals(2, names.length);
        for (String n : names) {
            assertTrue(n, n.endsWith(".tif"));
            // A pixel size of 1 means the TIFF pages were binarised to one bit per pixel.
            assertEquals(1, ImageIO.read(new File(folder, n)).getColorModel().getPixelSize());
        }
    }

    /** Fixed paper, Auto, BW PDF: asked for gray JPEG pages, each cropped, binarised and merged into one PDF. */
    @Test
    public void bwPdfOnFixedPaperIsCroppedBinarisedAndMerged() throws Exception {
        open(FIXED_PAPER);
        // Per the doc comment these picks mean the Auto area, PDF and BW, yet the request below
        // asks the scanner for gray JPEG.
        scan("spinner2 0", "spinner3 1", "spinner5 2");
        assertTrue(asked(), asked().contains("color=Gray, fileFmt=JPEG, predefScanArea=Auto"));
        File[] pdf = new File(top().getPath()).getParentFile().listFiles();
        assertEquals(1, pdf.length);
        assertEquals(2, PdfHelper.getPageCount(pdf[0].getPath()));
        PdfHelper page = new PdfHelper();
        page.getPDFImages(pdf[0].getPath(), 1);
        // Page 1 of the PDF is a 1-bit image of 400x450, the drawn block's size, so the crop kept
        // only the block.
        assertEquals(1, page.getPgBitPerPixel());
        assertEquals(400, page.getPgWidth());
        assertEquals(450, page.getPgHeight());
        // Tapping the first row opens the viewer on this PDF, with one pager entry per page.
        phone.command("row 0");
        phone.run(300);
        DocuDetailsActivity viewer = (DocuDetailsActivity) phone.top();
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
        // The page image is set as a TransitionDrawable once it has loaded; the 10000 limit bounds
        // that wait.
        assertTrue(phone.runUntil(() -> ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable() instanceof TransitionDrawable, 10000));
    }

    /** JPEG is tied to duplex No: a duplex JPEG job is scanned as one PDF and exported to .jpg pages. */
    @Test
    public void duplexJpegIsScannedAsPdfAndExported() throws Exception {
        open();
        scan("spinner3 0", duplex("Yes"));
        // Although JPEG was picked, the request asks for PDF with duplex Yes.
        assertTrue(asked(), asked().contains("fileFmt=PDF") && asked().contains("duplex=Yes"));
        File folder = new File(top().getPath()).getParentFile();
        String[] names = files(folder);
        assertEquals(2, names.length);
        // The PDF was exported into two .jpg pages at the drawn width of 600.
        for (String n : names) assertTrue(n, n.endsWith(".jpg"));
        assertEquals(600, ImageIO.read(new File(folder, names[0])).getWidth());
    }

    /** Fixed paper, Auto: what the service asks of the scanner instead, and what it makes of it. */
    @Test
    public void fixedPaperAutoFallbacks() throws Exception {
        // a third page: a white 403x450 sheet with a black bar, fed 6 degrees askew on a dark background
        BufferedImage askew = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = askew.createGraphics();
        g.setColor(new Color(20, 20, 20));
        g.fillRect(0, 0, 600, 800);
        // The sheet is drawn rotated 6 degrees about the page centre (300,400) on a near-black
        // background. In sheet coordinates the bar spans 50 to 350 across and 75 to 115 down.
        g.rotate(Math.toRadians(6), 300, 400);
        g.setColor(Color.WHITE);
        g.fillRect(100, 175, 403, 450);
        g.setColor(Color.BLACK);
        g.fillRect(150, 250, 300, 40);
        g.dispose();
        // p2.png becomes the third page served, so the folder must hold three results.
        ImageIO.write(askew, "png", new File(scanner.pages, "p2.png"));
        open(FIXED_PAPER);
        // TIFF BW: scanned as colour JPEG pages, cropped (the askew one straightened) and binarised into 1-bit .tif pages
        scan("spinner2 0", "spinner3 2", duplex("No"));
        // For TIFF BW the scanner is asked for colour JPEG; the 1-bit result comes from the app's
        // own binarising.
        assertTrue(asked(), asked().contains("color=Color, fileFmt=JPEG"));
        File folder = new File(top().getPath()).getParentFile();
        assertEquals(3, files(folder).length);
        for (String n : files(folder)) {
            assertTrue(n, n.endsWith(".tif"));
            BufferedImage page = ImageIO.read(new File(folder, n));
            assertEquals(1, page.getColorModel().getPixelSize());
            // The other pages are cropped to the 400-wide block; only the third, askew page is
            // checked in detail.
            if (!n.endsWith("_003.tif")) {
                assertEquals(400, page.getWidth());
                continue;
            }
            // straightened: about 403x450, with paper in every corner
            assertEquals(403, page.getWidth(), 8);
            assertEquals(450, page.getHeight(), 9);
            // x takes 2 and then width-3, and y likewise, so a 403x450 page is checked at (2,2),
            // (2,447), (400,2) and (400,447).
            for (int x = 2; x < page.getWidth(); x += page.getWidth() - 5)
                for (int y = 2; y < page.getHeight(); y += page.getHeight() - 5)
                    assertEquals(n + " at " + x + "," + y, 0xFFFFFFFF, page.getRGB(x, y));
            // y 95 is the middle of the bar's rows 75 to 115, and x 60 and 340 lie 10 pixels
            // inside its two ends.
            assertEquals(0xFF000000, page.getRGB(60, 95) & page.getRGB(340, 95)); // the bar runs level
            assertEquals(0xFFFFFFFF, page.getRGB(356, 95)); // and ends where it ends on the sheet, at 350
        }
        // duplex colour PDF: scanned as PDF, its pages exported, then merged again into one PDF, once
        List<String> said = new ArrayList<>();
        // The receiver keeps each JOB_TRANSFER message that begins with Making, to count how many
        // merge passes run.
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (i.getStringExtra("MSG").startsWith("Making")) said.add(i.getStringExtra("MSG"));
            }
        }, new IntentFilter("com.selvilia.example.netdeliver.BCReceiver.JOB_TRANSFER"));
        // spinner2 is not picked again, so the Auto area chosen for the first scan stays in force.
        scan("spinner3 1", "spinner5 0", duplex("Yes"));
        assertTrue(asked(), asked().contains("color=Color, fileFmt=PDF") && asked().contains("duplex=Yes"));
        File[] pdf = new File(top().getPath()).getParentFile().listFiles();
        assertEquals(1, pdf.length);
        assertEquals(3, PdfHelper.getPageCount(pdf[0].getPath()));
        // One Making message for all three pages shows the exported pages were merged once, not
        // once per page.
        assertEquals("[Making 3 Image PDF...]", said.toString());
    }

    /** A tap on the progress dialog aborts the job; the aborted PDF job is removed and a new scan runs. */
    @Test
    public void tapOnProgressCancelsScan() throws Exception {
        open();
        phone.command("select spinner3 1");
        phone.command("tap start_scan");
        NotificationManager notes = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification marks the job as running, so the hud tap lands while the job is
        // in progress.
        assertTrue(phone.runUntil(() -> !shadowOf(notes).getAllNotifications().isEmpty(), 10000));
        // hud taps the progress dialog; within 100 its text must switch to the cancelling string.
        phone.command("hud");
        phone.run(100);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.cancelling)));
        // The job counts as ended once IS_SCANNING is cleared and the dialog is gone.
        assertTrue(phone.runUntil(() -> !MainActivity.IS_SCANNING && !ShadowDialog.getLatestDialog().isShowing(), 20000));
        // The app sent AbortScan, and the scanner logged the job as aborted.
        assertTrue(scanner.log.stream().anyMatch(l -> l.contains("action=AbortScan")));
        assertTrue(scanner.log.stream().anyMatch(l -> l.contains("job aborted")));
        // The MB folder under external storage is left empty, so the aborted PDF job left no file
        // behind.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "MB").list().length);
        // A plain JPEG job straight after the abort must still produce both pages.
        scan("spinner3 0");
        assertEquals("2 images", top().getData());
    }

    /** Two jobs for one running service: the second, a plain JPEG job, is not handled with the first's export. */
    @Test
    public void secondJobOfTheSameServiceStartsAfresh() throws Exception {
        open();
        phone.command("select spinner3 0");
        phone.command("select " + duplex("Yes"));
        phone.command("tap start_scan");
        // Robolectric records startService calls but does not run them, so the test takes the
        // duplex JPEG intent the tap produced and drives the service itself.
        Intent duplexJpeg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<AppAcquireService> service = Robolectric.buildService(AppAcquireService.class, duplexJpeg).create();
        // Both commands reach one created service: start id 1 with the duplex JPEG intent, then
        // start id 2 with a copy whose duplex extra is No.
        service.startCommand(0, 1).withIntent(new Intent(duplexJpeg).putExtra("duplex", "No")).startCommand(0, 2);
        // Polls up to 600 times at 100 ms, 60 s in all, until the service calls stopSelf with id
        // 2, which ends the second job.
        for (int i = 0; i < 600 && shadowOf(service.get()).getStopSelfId() != 2; i++) Thread.sleep(100);
        phone.run(500);
        String[] names = files(new File(top().getPath()).getParentFile());
        // The first item's folder must hold exactly two names ending in _002.jpg or _003.jpg.
        assertEquals(Arrays.toString(names), 2, Arrays.stream(names).filter(n -> n.matches(".*_00[23]\\.jpg")).count());
        // Ends the service that was built by hand.
        service.destroy();
    }

    /** A scanner that takes the scan request but never connects back: the job fails after 20 s instead of hanging. */
    @Test
    public void scannerThatNeverConnectsBackFailsTheJob() throws Exception {
        open();
        // Port 0 lets the system pick a free port. The handler replies 200 with no body (length
        // -1) and closes, so the scan request succeeds but nothing ever connects back.
        HttpServer mute = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mute.createContext("/", x -> {
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        mute.start();
        // scanner_ip points the app at this server, host and port.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("scanner_ip", "127.0.0.1:" + mute.getAddress().getPort()).commit();
        // No settings are picked, so the current selections are scanned.
        scan();
        mute.stop(0);
        // The toast reports that the accept on the app's side timed out.
        assertTrue(ShadowToast.showedToast("Post Failed - Exception (Accept timed out)"));
    }

    @Test
    public void emptyPageFolderShowsScannerErrorAndDisablesScan() throws Exception {
        // With no page files, the scanner has nothing to send.
        for (File page : scanner.pages.listFiles()) page.delete();
        open();
        scan();
        // The expected toast starts with the text ErrorCodeHelper gives for this code, followed by
        // the code in parentheses.
        String error = new ErrorCodeHelper(main).QueryErrorText("0xe3070002");
        // Each shown toast's text is read from its shadow's text field by reflection; on failure
        // the latest toast's text is reported.
        assertTrue(ShadowToast.getTextOfLatestToast(), shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(t -> ReflectionHelpers.getField(shadowOf(t), "text").toString().startsWith(error + "(0xe3070002)")));
        // After this error, Start Scan stays disabled.
        assertFalse(main.findViewById(R.id.start_scan).isEnabled());
    }

    /** DebugFile on: originals kept aside and debug.txt asked of the scanner; the finish notification opens the new document. */
    @Test
    public void debugFileKeepsOriginalsAndNotificationOpensViewer() throws Exception {
        // Copying p0.png as p2.png gives the job a third page.
        Files.copy(new File(scanner.pages, "p0.png").toPath(), new File(scanner.pages, "p2.png").toPath()); // three pages
        open();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("DebugFile", true).commit();
        scan("spinner3 0");
        File folder = new File(top().getPath()).getParentFile();
        // Every file in the result folder also exists, under the same name, in
        // SAVING_DIR_ORIGINAL.
        for (String n : files(folder)) assertTrue(n, new File(new GlobalVariable().SAVING_DIR_ORIGINAL, n).exists());
        // The first request queued on DownloadManager fetches debug.txt from the scanner.
        DownloadManager.Request request = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("http://10.231.7.2/debug.txt", shadowOf(request).getUri().toString());
        // Waits up to 5000 for debug.txt to land in the root public folder.
        assertTrue(phone.runUntil(() -> new File(android.os.Environment.getExternalStoragePublicDirectory(""), "debug.txt").exists(), 5000));
        phone.command("notification 0");
        phone.run(300);
        DocuDetailsActivity viewer = (DocuDetailsActivity) phone.top();
        // The viewer opened from the notification pages through all three images.
        assertEquals(3, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
        String shown = ((TextView) viewer.findViewById(R.id.detail_file_name)).getText().toString();
        assertTrue(shown, shown.endsWith("_001.jpg")); // the folder's files by name, as opened from the list
        // detailImageList, a static on MainActivity, must hold the folder's files in sorted name
        // order.
        assertEquals(Arrays.asList(files(folder)), MainActivity.detailImageList.stream().map(Item::getName).collect(Collectors.toList()));
    }
}
