/*
 * Drives the app through its menu under Robolectric and checks the Settings screen, the IP dialog,
 * the developer unlock, the Wi-Fi picker and the About dialog. A StandIn scanner process serves
 * the search. Each test opens the main screen through Phone, and settings() waits for the latest
 * dialog to close before it picks the settings menu item and waits for SettingActivity on top. The
 * scanner is stopped after every test, and only the tests that call start see a scanner, so the
 * others check the not-connected defaults.
 */
package com.selvilia.mibox_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, the Wi-Fi shortcut and About, as the user reaches them from the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Draws one page into a temporary folder; no process runs until a test calls start.
     */
    private final StandIn scanner = new StandIn(1);
    private final Phone phone = new Phone();

    public SettingsTest() throws Exception {
    }

    /**
     * Runs after every test, including those that never started the scanner, in which case stop
     * has no process to end.
     */
    @After
    public void stopScanner() throws Exception {
        scanner.stop();
    }

    private SettingActivity settings() throws Exception {
        // The dialog is captured once, so one shown later is not awaited; null means none was ever
        // shown and counts as finished.
        Dialog searching = ShadowDialog.getLatestDialog(); // the user waits for the search to end
        assertTrue(phone.runUntil(() -> searching == null || !searching.isShowing(), 10000));
        phone.command("menu action_settings");
        assertTrue(phone.runUntil(() -> phone.top() instanceof SettingActivity, 5000));
        return (SettingActivity) phone.top();
    }

    /**
     * String.valueOf turns a null summary into "null" instead of throwing, but a missing
     * preference still throws here.
     */
    private static String summary(SettingActivity s, String key) {
        return String.valueOf(s.findPreference(key).getSummary());
    }

    @Test
    public void settingsFollowTheScannerCapabilityAndPaperSize() throws Exception {
        // With the scanner not yet started, every summary below shows its default or not-connected
        // text.
        phone.open("");
        SettingActivity s = settings();
        assertEquals("Please enter an IP address", summary(s, "scanner_ip"));
        assertEquals("Not connected", summary(s, "firmware"));
        assertEquals("Not connected", summary(s, "ssid"));
        assertEquals("Not connected", summary(s, "scanner_fw"));
        assertEquals("FILE", summary(s, "file_prefix"));
        assertEquals("yyyyMMdd_HHmmss", summary(s, "time_format"));
        // These capability-dependent preferences are absent until a scanner's capability is known.
        for (String key : new String[]{"auto_orientation", "multi_feed_length", "multi_feed_ultrasonic", "eject_dir"}) {
            assertNull(key, s.findPreference(key));
        }
        // The main screen must be back on top before the search command is sent, and the short run
        // lets the activity switch finish.
        phone.command("back");
        phone.run(200);
        scanner.start();
        phone.command("menu action_search_scanner");
        // The search, and the capability check that follows it, count as done once the scan button
        // becomes enabled.
        assertTrue(phone.runUntil(() -> phone.top().findViewById(R.id.start_scan).isEnabled(), 20000));
        s = settings();
        assertEquals("10.231.7.2", summary(s, "scanner_ip"));
        assertEquals("SV-A410", summary(s, "firmware"));
        // Joins the two firmware summaries so that one assertion checks both.
        assertEquals("1.2.0 2.1.0", summary(s, "scanner_fw") + " " + summary(s, "mibox_fw"));
        assertEquals("Feeding Direction", summary(s, "eject_dir"));
        assertNotNull(s.findPreference("auto_orientation"));
        assertFalse(s.findPreference("multi_feed_length").isEnabled()); // paper size Auto
        assertTrue(s.findPreference("multi_feed_ultrasonic").isEnabled());
        phone.command("back");
        phone.run(500);
        phone.command("select spinner2 1");
        assertTrue(settings().findPreference("multi_feed_length").isEnabled()); // paper size A4
    }

    @Test
    public void settingsOpenWhenTheChosenScannerGaveNoCapability() throws Exception {
        // Two scanners are announced, so the app asks the user to choose one through an alert
        // list.
        scanner.start("10.231.7.2,SV-A410,stubs/scanner/cap-autosize.xml", "10.231.7.3,SV-F220,stubs/scanner/cap-fixedpaper.xml");
        phone.open("");
        assertTrue(phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        scanner.stop(); // gone before the user picks one: its capability download is refused
        phone.command("item 1");
        assertTrue(phone.runUntil(() -> ShadowToast.showedToast("Scanner not found"), 10000));
        // Even after the failed choice, the settings open and show no connected model.
        assertEquals("Not connected", summary(settings(), "firmware"));
    }

    @Test
    public void ipDialogTakesFourOctetsAndStoresThem() throws Exception {
        phone.open("");
        SettingActivity s = settings();
        phone.command("row 1");
        Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        // Typing 256 in the first field, one more than an octet's 255, leaves the field empty and
        // keeps OK disabled.
        phone.command("type ip_one 256");
        assertEquals("", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ip_one)).getText().toString());
        assertFalse(ok.isEnabled());
        // OK becomes enabled only once all four fields hold values.
        for (String field : new String[]{"ip_one 10", "editText2 231", "editText3 7", "editText4 3"}) {
            phone.command("type " + field);
        }
        assertTrue(ok.isEnabled());
        phone.command("button positive");
        // Lets the dialog close and the stored value reach both the shared preferences and the
        // summary.
        phone.run(200);
        assertEquals("10.231.7.3", PreferenceManager.getDefaultSharedPreferences(s).getString("scanner_ip", ""));
        assertEquals("10.231.7.3", summary(s, "scanner_ip"));
    }

    @Test
    public void eightTapsOnTheVersionShowTheDeveloperSettings() throws Exception {
        phone.open("");
        SettingActivity s = settings();
        assertNull(s.findPreference("autocrop"));
        // Only the third to seventh taps are checked, each with 7 - i steps left: 5 at the third
        // tap (i = 2) down to 1 at the seventh (i = 6). The eighth tap reveals the hidden
        // preferences.
        for (int i = 0; i < 8; i++) {
            phone.command("row 9");
            if (i >= 2 && i < 7) assertEquals("You are now " + (7 - i) + " steps away from becoming developer", ShadowToast.getTextOfLatestToast());
        }
        assertNotNull(s.findPreference("autocrop"));
        assertNotNull(s.findPreference("printer"));
    }

    @Test
    public void wifiItemAndMenuOpenTheWifiPicker() throws Exception {
        phone.open("");
        phone.command("menu action_wifi");
        // getNextStartedActivity removes the intent it returns, so the check after the row tap
        // sees only the intent that tap started.
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        settings();
        phone.command("row 6");
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void aboutShowsVersionAndCopyright() throws Exception {
        phone.open("");
        phone.command("menu action_about");
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(about, about.contains("Version 1.0") && about.contains("Copyright"));
    }
}
