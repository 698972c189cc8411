/*
 * Robolectric tests of how MainActivity finds scanners, connects to one and notices when it goes
 * away. Each test starts the scanner field with one or more comma-separated entries: an IP
 * address, a model and a capability XML path, with extra fields in some tests. It then opens
 * MainActivity through Phone and uses runUntil to wait, within a time bound, for a dialog, a toast
 * or a change in the scan button's enabled state. The @After method stops the scanner, so no test
 * inherits one that is still running.
 */
package com.selvilia.mibox_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.selvilia.database.FileDataSource;
import com.selvilia.mibox_app.support.DeviceCapabilityHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Discovery, choosing, searching again and watching the connection, against the stand-in scanner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoveryTest {
    private static final String A410 = "10.231.7.2,SV-A410,stubs/scanner/cap-autosize.xml";
    private final StandIn scanner = new StandIn(1);
    private Phone phone;
    private MainActivity main;

    /**
     * Declares throws Exception because Java makes every constructor declare the checked
     * exceptions of field initializers such as new StandIn(1).
     */
    public DiscoveryTest() throws Exception {
    }

    @After
    public void stopScanner() throws Exception {
        scanner.stop();
    }

    private void open() throws Exception {
        phone = new Phone().open("");
        main = (MainActivity) phone.top();
    }

    private boolean scanEnabled() {
        return main.findViewById(R.id.start_scan).isEnabled();
    }

    /**
     * Returns null unless the latest dialog is an AlertDialog that is showing. Waiting on a
     * non-null result therefore skips over a progress dialog and catches only the chooser or an
     * error alert.
     */
    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    @Test
    public void chooserListsBothScannersAndConnectsToTheSecond() throws Exception {
        scanner.start(A410, "10.231.7.3,SV-F220,stubs/scanner/cap-fixedpaper.xml");
        open();
        assertTrue(phone.runUntil(() -> alert() != null, 15000));
        assertArrayEquals(new CharSequence[]{"SV-A410    02:00:0A:E7:07:02", "SV-F220    02:00:0A:E7:07:03"},
                shadowOf(alert()).getItems());
        // Items are counted from 0, so item 1 picks the SV-F220. The checks that follow look at
        // its title, its firmware preference, its paper size from cap-fixedpaper and its stored
        // device information.
        phone.command("item 1");
        assertTrue(phone.runUntil(this::scanEnabled, 15000));
        assertEquals("SV-F220  10.231.7.3", main.getActionBar().getTitle().toString());
        assertEquals("1.0.4", PreferenceManager.getDefaultSharedPreferences(main).getString("scanner_fw", ""));
        assertEquals("NoAuto", DeviceCapabilityHelper.PaperSize);
        FileDataSource stored = new FileDataSource(main);
        stored.open();
        assertEquals("Stand-in Scanner Works", stored.getDeviceInformation("SV-F220").getDeviceInformation().get("Manufacture"));
    }

    @Test
    public void searchFromMenuFindsNothingOnceTheScannerIsStopped() throws Exception {
        scanner.start();
        open();
        assertTrue(phone.runUntil(this::scanEnabled, 20000));
        // The scanner is stopped before the menu search starts, so the search finds nothing: a
        // toast appears and scanning stays disabled.
        scanner.stop();
        phone.command("menu action_search_scanner");
        assertTrue(phone.runUntil(() -> ShadowToast.showedToast("Scanner not found"), 10000));
        assertFalse(scanEnabled());
    }

    /** The searching dialog tapped away before the search has started its threads: the search's result is dropped. */
    @Test
    public void searchCancelledBeforeItStarts() throws Exception {
        scanner.start();
        List<Runnable> held = new ArrayList<>();
        // Queuing the AsyncTask runnables in held keeps them from running, so the "hud" command
        // dismisses the dialog before any search work starts. The runnables are then handed to the
        // real thread pool, and after 5 s scanning must still be off and the dialog closed.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the background work starts late
        open();
        phone.command("hud");
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        phone.run(5000);
        assertFalse(scanEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void stoppedScannerIsNoticedWithinOnePoll() throws Exception {
        scanner.start();
        open();
        assertTrue(phone.runUntil(this::scanEnabled, 20000));
        phone.screens.get(0).pause().resume(); // the user leaves the app and comes back
        scanner.stop();
        long stopped = System.currentTimeMillis();
        // the next 20 s poll catches it, long before a second one would (Phone.run keeps the clock with real time)
        assertTrue(phone.runUntil(() -> !scanEnabled(), 30000));
        assertEquals("Scanner disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanAreaNotGivenAsWidthByHeightIsLeftOut() throws Exception {
        Path cap = Files.createTempFile("cap", ".xml");
        // Copies the autosize file with only its 148x210 area renamed to A5, so the only
        // difference is one area that is not written as width by height.
        Files.writeString(cap, Files.readString(Path.of("stubs/scanner/cap-autosize.xml"))
                .replace("\"148x210\"", "\"A5\""));
        scanner.start("10.231.7.2,SV-A410," + cap);
        open();
        assertTrue(phone.runUntil(this::scanEnabled, 20000));
        assertEquals(4, ((Spinner) main.findViewById(R.id.spinner2)).getCount()); // Auto, A4, Letter, Legal
    }

    @Test
    public void refusedScannersGetTheirErrorDialogs() throws Exception {
        // The N/A model with a trailing 0 must bring up the power-off alert; after it is closed,
        // the entry with 1,ScanToApp must bring up the scan-to-mobile alert and leave scanning
        // disabled.
        scanner.start("10.231.7.2,N/A,stubs/scanner/cap-autosize.xml,0");
        open();
        assertTrue(phone.runUntil(() -> alert() != null, 15000));
        assertEquals(main.getString(R.string.device_power_off), shadowOf(alert()).getMessage().toString());
        phone.command("button positive");
        scanner.start(A410 + ",1,ScanToApp");
        phone.command("menu action_search_scanner");
        assertTrue(phone.runUntil(() -> alert() != null, 15000));
        assertEquals(main.getString(R.string.scanner_not_supported_scan_to_mobile), shadowOf(alert()).getMessage().toString());
        assertFalse(scanEnabled());
        phone.command("button positive");
        // After both refusals the settings menu still has to open SettingActivity.
        phone.command("menu action_settings");
        assertTrue(phone.runUntil(() -> phone.top() instanceof SettingActivity, 5000));
    }
}
