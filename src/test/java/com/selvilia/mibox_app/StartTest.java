package com.selvilia.mibox_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        new File("target/screen.png").delete();
        Phone phone = new Phone().open("");
        MainActivity main = (MainActivity) phone.top();
        assertTrue(phone.runUntil(() -> main.findViewById(R.id.start_scan).isEnabled(), 20000));
        assertEquals("SV-A410  10.231.7.2", main.getActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_files).getVisibility());
        phone.show();
        assertTrue(new File("target/screen.png").length() > 0);
    }
}
