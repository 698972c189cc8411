/*
 * Feeds NFC tag intents to MainActivity through Phone and checks three outcomes. A tag naming the
 * current network connects straight away. A tag naming another network first asks to switch Wi-Fi.
 * A tag without a network name, or for a secured network, shows the matching dialog. Each test
 * sets the phone's network with Phone.wifi, opens MainActivity with no files, sends actions
 * through Phone.command and advances the main looper with run or runUntil; the scanner object is
 * stopped after every test.
 */
package com.selvilia.mibox_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Tapping the scanner's NFC tag: the phone joins the tag's network if need be and connects to the scanner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NfcTest {
    private static final String TAG = "nfc SSID=ScannerNet;IPV4_W=10.231.7.2;WiFiAuthMode=OPEN;WiFiEncrypt=NONE";
    private final StandIn scanner = new StandIn(1);
    private final Phone phone = new Phone();

    public NfcTest() throws Exception {
    }

    @After
    public void stopScanner() throws Exception {
        scanner.stop();
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Waits up to 20 s for the top screen's start_scan view to become enabled; runUntil returns
     * false on timeout, which fails assertTrue. The title is then expected to read NFC, two spaces
     * and the tag's address.
     */
    private void assertConnectedByTag() throws Exception {
        assertTrue(phone.runUntil(() -> phone.top().findViewById(R.id.start_scan).isEnabled(), 20000));
        assertEquals("NFC  10.231.7.2", phone.top().getActionBar().getTitle().toString());
    }

    @Test
    public void tagOnTheScannersNetworkConnectsStraight() throws Exception {
        scanner.start();
        Phone.wifi("ScannerNet");
        ShadowNfcAdapter.setNfcHardwareExists(true); // a phone with NFC
        // The shadow's hardware flag and the package manager feature are both set, so NFC is
        // reported present before MainActivity is opened.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        phone.open("");
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(phone.top());
        shadowOf(nfc).setEnabled(true); // NFC was off at the start; the user turns it on and comes back
        // Pausing and resuming the first screen replays the user's return to the app, so the
        // resume runs with NFC already enabled.
        phone.screens.get(0).pause().resume();
        assertNotNull(shadowOf(nfc).getIntent()); // foreground dispatch has its intent
        phone.command(TAG);
        assertConnectedByTag();
        // No dialog is expected, since the phone is already on the tag's network.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tagOnAnotherNetworkSwitchesWifiFirst() throws Exception {
        scanner.start();
        Phone.wifi("Other");
        phone.open("").command(TAG);
        // Half a second of looper time lets the app compare the current network with the tag's and
        // show the switch dialog.
        phone.run(500);
        assertEquals("Switch Wi-Fi to network ScannerNet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        phone.command("nfc SSID=Lobby;IPV4_W=10.231.7.9;WiFiAuthMode=OPEN;WiFiEncrypt=NONE"); // another tag meanwhile
        // Confirming after a second tag arrived must still end on ScannerNet; Phone.phoneWork
        // joins the network the app enabled.
        phone.command("button positive");
        assertConnectedByTag();
        // The expected SSID carries double quotes, as getConnectionInfo().getSSID() returns it
        // here.
        assertEquals("\"ScannerNet\"", wifi().getConnectionInfo().getSSID());
    }

    @Test
    public void securedTagAsksForPasswordAndTagWithoutSsidSaysSo() throws Exception {
        Phone.wifi("ScannerNet");
        // The record has no SSID field, so the app must report that the tag holds no Wi-Fi
        // information.
        phone.open("").command("nfc IPV4_W=10.231.7.2;WiFiAuthMode=OPEN;WiFiEncrypt=NONE");
        phone.run(500);
        assertEquals("The tag holds no Wi-Fi information.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        phone.command("button positive");
        phone.run(200);
        WifiConfiguration open = new WifiConfiguration(); // Secure was saved as an open network
        open.SSID = "\"Secure\"";
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // An open entry named Secure is saved before the secured tag arrives: cancelling must
        // leave it as the only entry, and confirming must leave exactly one entry, holding the
        // password.
        wifi().addNetwork(open);
        String secure = "nfc SSID=Secure;IPV4_W=10.231.7.2;WiFiAuthMode=WPA2PSK;WiFiEncrypt=AES";
        phone.command(secure);
        phone.run(500);
        // The negative button cancels the password dialog.
        phone.command("button negative");
        phone.run(200);
        assertEquals(1, wifi().getConfiguredNetworks().size()); // cancelled: the saved network stays
        phone.command(secure);
        phone.run(500);
        assertEquals("SSID: Secure", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wifides)).getText().toString());
        // With a single word after type, Phone fills the dialog's first text field.
        phone.command("type secret12");
        phone.command("button positive");
        // Waits up to 5 s for phoneWork to join the network the app enabled.
        assertTrue(phone.runUntil(() -> "\"Secure\"".equals(wifi().getConnectionInfo().getSSID()), 5000));
        assertEquals(1, wifi().getConfiguredNetworks().size());
        // The password is stored in double quotes, the WifiConfiguration form of a WPA passphrase.
        assertEquals("\"secret12\"", wifi().getConfiguredNetworks().get(0).preSharedKey);
    }
}
