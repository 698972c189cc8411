/*
 * Checks the first launch against a running scanner. The main screen must find the scanner, name
 * it with its IP in the action bar, show the empty-file notice and toast the find. A progress
 * dialog must show the capability check, and the spinners must hold their defaults. Last, the
 * screen is rendered to target/screen.png.
 */
package com.selvilia.mibox_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private final StandIn scanner = new StandIn(1);

    public StartTest() throws Exception {
    }

    @After
    public void stopScanner() throws Exception {
        scanner.stop();
    }

    @Test
    public void startShowsEmptyListAndFoundScanner() throws Exception {
        scanner.start();
        // Deleting the file first makes the size check at the end prove that this run wrote it.
        new File("target/screen.png").delete();
        Phone phone = new Phone().open("");
        MainActivity main = (MainActivity) phone.top();
        assertTrue(phone.runUntil(() -> main.findViewById(R.id.start_scan).isEnabled(), 20000));
        assertEquals("SV-A410  10.231.7.2", main.getActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_files).getVisibility());
        assertTrue(ShadowToast.showedToast("Found scanner SV-A410"));
        boolean checking = false;
        // Searches every dialog shown so far, since the capability dialog may already be gone, and
        // reads its message from the private mMessage field.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            checking |= d instanceof com.selvilia.utilities.ProgressHUD && main.getString(R.string.checking_capability)
                    .equals(((TextView) ReflectionHelpers.getField(d, "mMessage")).getText().toString());
        }
        assertTrue(checking);
        // The spinners' items are drawable resource ids, so the selections are compared as ids.
        assertEquals(R.drawable.scan_settings_300dpi, ((Spinner) main.findViewById(R.id.spinner1)).getSelectedItem());
        assertEquals(R.drawable.scan_settings_no, ((Spinner) main.findViewById(R.id.spinner4)).getSelectedItem());
        assertEquals(R.drawable.area_autosize, ((Spinner) main.findViewById(R.id.spinner2)).getItemAtPosition(0));
        // spinner2 holds five paper sizes, and auto size is the first of them.
        assertEquals(5, ((Spinner) main.findViewById(R.id.spinner2)).getCount());
        phone.show();
        assertTrue(new File("target/screen.png").length() > 0);
    }
}
