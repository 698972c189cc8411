/*
 * Plays the system's part around MainActivity under Robolectric. open sets preferences and the MB
 * folder and pushes MainActivity as screens[0], which receives every NFC intent. command turns one
 * text action into a click, dialog button, menu item or intent, always aimed at the latest dialog
 * or the top screen. run and runUntil advance the main looper and call phoneWork on each round.
 * phoneWork starts and stops AppAcquireService, joins networks the app enabled, copies
 * DownloadManager requests and pops finished screens. show prints the screen and only what
 * appeared since its last call; open must come first, since top, command and show all read the
 * screen stack.
 */
package com.selvilia.mibox_app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvilia.netdeliver.AppAcquireService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part, with Robolectric standing for the phone: grants the permissions, points
 * discovery at the stand-in scanner, fills the MB folder, creates MainActivity and keeps its main
 * looper running, starts what the app asks the phone to start, prints the other intents and what
 * the screen shows, and saves target/screen.png. The user's taps arrive as lines appended to the
 * file named by -Dphone.in (README lists them). Run alone: mvn test -Dtest=Phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /**
     * Stack of screens; the last entry is the one top returns, and those below stay paused and
     * stopped until the ones above finish.
     */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Services built from the app's startService intents; they stay here until a stop request
     * arrives or one stops itself.
     */
    private final List<ServiceController<AppAcquireService>> services = new ArrayList<>();
    /**
     * Counts of toasts, dialogs and download requests already handled, used as starting indexes so
     * each is printed or fetched once.
     */
    private int toastsSeen, dialogsSeen, downloadsSeen;
    /**
     * Notifications already printed, compared with contains, so one object is printed only once.
     */
    private final List<Notification> notificationsSeen = new ArrayList<>();
    /**
     * The last enabled-network pair acted on; it is compared by reference, so the same request is
     * not joined twice.
     */
    private Object joined;

    /** Grants the permissions, writes the search addresses, copies the files, starts MainActivity. */
    public Phone open(String files) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Discovery addresses come from system properties of the same names, defaulting to the
        // 10.231.7 subnet; commit writes them synchronously before MainActivity is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("search_broadcast_ip", System.getProperty("search_broadcast_ip", "10.231.7.255"))
                .putString("search_multicast_ip", System.getProperty("search_multicast_ip", "239.255.7.245"))
                .commit();
        // MB is created even with no files; a null or empty files skips the copy, otherwise
        // copyDirectory merges that folder's contents into MB.
        File mb = new File(Environment.getExternalStorageDirectory(), "MB");
        mb.mkdirs();
        if (files != null && !files.isEmpty()) {
            FileUtils.copyDirectory(new File(files), mb);
        }
        // setup takes the activity through create, start, resume and visible, so it is ready for
        // commands on return.
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        return this;
    }

    /**
     * Fails with IndexOutOfBoundsException before open, since the stack is then empty.
     */
    public Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Runs the main looper for about ms milliseconds, doing the phone's work on the way. */
    public void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // do-while runs at least one round even for ms of zero; each round takes at least 50 ms of
        // real time, so run(500) makes at most about ten rounds.
        do {
            // Advances the looper clock by 50 ms and runs what falls due, so delayed posts fire;
            // the real sleep below gives threads outside the looper time to progress.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            phoneWork();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds, for ms milliseconds at most. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before each 100 ms round, so a condition already true returns
        // true without running the looper; a round that starts just before the deadline can
        // overrun it by up to 100 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(100);
        }
        return true;
    }

    /**
     * One round of system work in a fixed order: stops before starts, so a stop and a start queued
     * together leave only the new service; then self-stopped services, new screens, Wi-Fi joins,
     * downloads and finished screens.
     */
    private void phoneWork() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while (shadowApp.getNextStoppedService() != null) { // the app stops the old service before it starts one
            // Any stop request destroys every tracked service, whichever one it named.
            for (ServiceController<AppAcquireService> s : services) s.destroy();
            services.clear();
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ServiceController<AppAcquireService> service = Robolectric.buildService(AppAcquireService.class, intent);
            // The start id follows the list size, so a second live service gets 2.
            services.add(service.create().startCommand(0, services.size() + 1));
        }
        // Iterates a copy, because matching services are removed inside the loop.
        for (ServiceController<AppAcquireService> s : new ArrayList<>(services)) {
            if (shadowOf((Service) s.get()).isStoppedBySelf()) {
                s.destroy();
                services.remove(s);
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            // An intent without a component gets an empty name and is printed instead of launched.
            String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (cls.equals(DocuDetailsActivity.class.getName()) || cls.equals(SettingActivity.class.getName())) {
                // The current top is paused and stopped before the new screen is pushed, as when
                // another activity covers it.
                screens.get(screens.size() - 1).pause().stop();
                screens.add(cls.endsWith("SettingActivity") ? Robolectric.buildActivity(SettingActivity.class, intent).setup()
                        : Robolectric.buildActivity(DocuDetailsActivity.class, intent).setup());
            } else {
                System.out.println("PHONE intent: " + intent + " " + intent.getExtras());
                // For a chooser, the wrapped target intent and its extras are printed as well.
                if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                    Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("PHONE   share: " + target + " " + target.getExtras());
                }
            }
        }
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Pair of network id and disable-others flag from the app's last enableNetwork call.
        android.util.Pair<Integer, Boolean> asked = shadowOf(wm).getLastEnabledNetwork();
        if (asked != null && asked != joined) { // the app asked to join a network: join it and report it
            joined = asked;
            // Saved configurations keep the SSID in double quotes, which are stripped before wifi
            // sets the connection info.
            String ssid = shadowOf(wm).getWifiConfiguration(asked.first).SSID.replace("\"", "");
            System.out.println("PHONE joins Wi-Fi network " + ssid);
            wifi(ssid);
        }
        org.robolectric.shadows.ShadowDownloadManager downloads = shadowOf((android.app.DownloadManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        // Each new request is fetched for real with 5 s connect and read timeouts; a failed copy
        // is printed and not retried, since downloadsSeen has already moved past it.
        for (; downloadsSeen < downloads.getRequestCount(); downloadsSeen++) { // the phone's DownloadManager at work
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest r = shadowOf(downloads.getRequest(downloadsSeen));
            System.out.println("PHONE download requested: " + r.getUri() + " to " + r.getDestination());
            try {
                FileUtils.copyURLToFile(new java.net.URL(r.getUri().toString()), new File(r.getDestination().getPath()), 5000, 5000);
            } catch (Exception e) {
                System.out.println("PHONE download failed: " + e);
            }
        }
        // Pops finished screens above the first and restarts and resumes the one beneath;
        // screens[0] is never popped this way.
        while (screens.size() > 1 && top().isFinishing()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            screens.get(screens.size() - 1).restart().resume();
        }
    }

    /** Prints what the screen shows and saves it as target/screen.png. */
    public void show() throws Exception {
        Activity a = top();
        System.out.println("PHONE ==== " + a.getClass().getSimpleName() + " title: "
                + (a.getActionBar() != null ? a.getActionBar().getTitle() : a.getTitle()));
        dump(a.getWindow().getDecorView(), "  ");
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // The toast text is read from the shadow's text field by reflection.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("PHONE toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            System.out.println("PHONE dialog shown: " + describe(dialogs.get(dialogsSeen)));
        }
        // Only the newest dialog is printed and drawn, and only while it is showing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("PHONE dialog on top: " + describe(d));
            dump(d.getWindow().getDecorView(), "  | ");
        }
        List<Notification> notes = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification n : notes) {
            if (notificationsSeen.contains(n)) continue; // new or updated
            notificationsSeen.add(n);
            System.out.println("PHONE notification " + notes.indexOf(n) + ": " + n.extras.get(Notification.EXTRA_TITLE)
                    + " / " + n.extras.get(Notification.EXTRA_TEXT));
        }
        View screen = a.getWindow().getDecorView();
        // Each side is at least 1 pixel, because createBitmap rejects a zero width or height
        // before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (d != null && d.isShowing()) {
            View top = d.getWindow().getDecorView();
            // Centres the dialog over the screen: a 1080×1920 screen and a 900×600 dialog give an
            // offset of (90, 660).
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // target is resolved against the working directory.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PHONE screen saved to target/screen.png");
    }

    /**
     * Alert dialogs give title, message and, when they have a list view, their items; other
     * dialogs give only their class name.
     */
    private static String describe(Dialog d) {
        if (d instanceof AlertDialog) {
            ShadowAlertDialog s = shadowOf((AlertDialog) d);
            ListView items = ((AlertDialog) d).getListView();
            return "[" + s.getTitle() + "] " + s.getMessage() + (items != null ? " items " + java.util.Arrays.toString(s.getItems()) : "");
        }
        return d.getClass().getSimpleName();
    }

    /**
     * Prints the visible tree depth-first: non-empty text views with a disabled mark, adapter
     * views as row counts with each row dumped, pagers as page and count. A view that is not
     * visible is skipped along with its children.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("PHONE " + indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText()
                    + (v.isEnabled() ? "" : " (disabled)"));
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            Adapter adapter = list.getAdapter();
            System.out.println("PHONE " + indent + name(v) + ": " + adapter.getCount() + " rows, selected " + list.getSelectedItemPosition());
            // For a Spinner the condition fails at once, so only its count and selection are
            // printed.
            for (int i = 0; i < adapter.getCount() && !(v instanceof android.widget.Spinner); i++) {
                System.out.println("PHONE " + indent + " row " + i + (list instanceof AbsListView && ((AbsListView) list).isItemChecked(i) ? " (checked)" : ""));
                // Each row is built anew through getView with a null convertView, so it shows the
                // adapter's data for that position.
                dump(adapter.getView(i, null, (ViewGroup) v), indent + "   ");
            }
        } else if (v instanceof android.support.v4.view.ViewPager) {
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) v;
            System.out.println("PHONE " + indent + "pager page " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private static String name(View v) {
        // A view without a positive id is named by its class.
        return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
    }

    /**
     * Looks the id up in the app package, then in android (for example button1), and searches a
     * showing dialog before the top screen.
     */
    private View find(String id) {
        Dialog d = ShadowDialog.getLatestDialog();
        int res = top().getResources().getIdentifier(id, "id", top().getPackageName());
        if (res == 0) res = top().getResources().getIdentifier(id, "id", "android");
        View v = d != null && d.isShowing() ? d.findViewById(res) : null;
        return v != null ? v : top().findViewById(res);
    }

    /** One user action, as README lists them. */
    public void command(String line) throws Exception {
        // Splits into at most three words, so the third keeps its spaces: "type wifipwd my pass"
        // gives field wifipwd and text "my pass".
        String[] w = line.trim().split(" ", 3);
        Activity a = top();
        // d is the latest dialog even after dismissal; type, button, item and hud use it as it is.
        Dialog d = ShadowDialog.getLatestDialog();
        switch (w[0]) {
            case "tap": // a view by id, or the n-th row of a list / thumbnail strip
                View v = find(w[1]);
                if (w.length > 2 && v instanceof android.widget.AdapterView) {
                    int n = Integer.parseInt(w[2]);
                    AdapterView<?> list = (AdapterView<?>) v;
                    list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
                } else if (w.length > 2) {
                    // Any other view given a number must have a public performItemClick(View, int,
                    // long); it is called by reflection with a null view and the number as both
                    // position and id.
                    v.getClass().getMethod("performItemClick", View.class, int.class, long.class).invoke(v, null, Integer.parseInt(w[2]), Long.parseLong(w[2]));
                } else {
                    v.performClick();
                }
                break;
            case "row": // tap the n-th row of the screen's list
                ListView list = a instanceof android.app.ListActivity ? ((android.app.ListActivity) a).getListView()
                        : (ListView) find(a instanceof MainActivity ? "file_exploror" : "list");
                int n = Integer.parseInt(w[1]);
                list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
                break;
            case "long": // long press: select the n-th row of the main list
                ((ListView) find("file_exploror")).setItemChecked(Integer.parseInt(w[1]), true);
                break;
            case "menu": // an options-menu item, or with a selection the action-mode item
                int id = a.getResources().getIdentifier(w[1], "id", a.getPackageName());
                // Only MainActivity's action mode is read, from its mMode field; other screens
                // have none.
                android.view.ActionMode mode = a instanceof MainActivity
                        ? (android.view.ActionMode) ReflectionHelpers.getField(a, "mMode") : null;
                MenuItem item = mode != null && mode.getMenu().findItem(id) != null ? mode.getMenu().findItem(id) : null;
                // The action-mode item is used only while a row is checked; otherwise the
                // options-menu item with that id is clicked.
                if (item != null && ((ListView) find("file_exploror")).getCheckedItemCount() > 0) {
                    ((com.android.internal.view.menu.MenuBuilder) mode.getMenu()).performItemAction(item, 0);
                } else {
                    shadowOf(a).clickMenuItem(id);
                }
                break;
            case "select": // spinner position
                ((android.widget.Spinner) find(w[1])).setSelection(Integer.parseInt(w[2]));
                break;
            case "search": // type into the search view ("search" alone clears it)
                SearchView sv = (SearchView) ReflectionHelpers.getField(a, "mSearchView");
                // substring(7) drops the word search and its space and keeps the rest with its
                // spaces; submit is false, so only the query text changes.
                sv.setQuery(w.length > 1 ? line.trim().substring(7) : "", false);
                break;
            case "type": // text into a field of the dialog on top (by id), or its only field
                // With three words the second is a field id; with fewer, the dialog's first
                // EditText found depth-first is used, and type alone clears it.
                EditText field = w.length > 2 ? (EditText) find(w[1]) : firstEdit(d.getWindow().getDecorView());
                field.setText(w.length > 2 ? w[2] : w.length > 1 ? w[1] : "");
                break;
            case "button": // positive, negative or neutral button of the dialog on top
                // Any word other than positive or negative picks the neutral button.
                int which = w[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : w[1].equals("negative")
                        ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                // A disabled button is not clicked, matching a real tap that would do nothing.
                if (((AlertDialog) d).getButton(which).isEnabled()) ((AlertDialog) d).getButton(which).performClick();
                break;
            case "item": // the n-th item of the list dialog on top
                shadowOf((AlertDialog) d).clickOnItem(Integer.parseInt(w[1]));
                break;
            case "hud": // a tap on the progress dialog
                ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).performClick();
                break;
            case "back":
                // A showing dialog takes the back press before the screen.
                if (d != null && d.isShowing()) d.onBackPressed(); else a.onBackPressed();
                break;
            case "notification": // open the n-th notification
                shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getAllNotifications().get(Integer.parseInt(w[1])).contentIntent.send();
                break;
            case "nfc": // a tag with one NDEF text record
                Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
                tag.setType("text/plain");
                tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{
                        new NdefMessage(NdefRecord.createTextRecord("en", line.trim().substring(4)))});
                ((ActivityController<MainActivity>) screens.get(0)).newIntent(tag);
                break;
            case "wifi": // the phone joins the named network and reports it
                wifi(w[1]);
                break;
            case "wait":
                // Seconds, fractions allowed: wait 1.5 runs the looper for 1500 ms.
                run((long) (Double.parseDouble(w[1]) * 1000));
                break;
            // Does nothing here; start prints the screen after every action.
            case "show":
                break;
            default:
                System.out.println("PHONE ? " + line);
        }
    }

    /**
     * Sets the connection SSID and broadcasts a connected Wi-Fi network state, so receivers
     * registered for that action see the join. Being static, tests can call it before open.
     */
    public static void wifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(changed);
    }

    /**
     * Depth-first search returning the first EditText in child order, or null when there is none.
     */
    private static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The start: -Dphone.files names the folder copied into MB, -Dphone.in the file of user actions. */
    @Test
    public void start() throws Exception {
        // The phone is put on the -Dphone.ssid network, ScannerNet by default, before MainActivity
        // starts.
        wifi(System.getProperty("phone.ssid", "ScannerNet"));
        Phone phone = open(System.getProperty("phone.files", ""));
        File in = new File(System.getProperty("phone.in", "target/phone.in"));
        // read is the byte offset consumed so far; the file is polled after each 200 ms round, and
        // only bytes past read are taken.
        long read = 0;
        phone.run(3000);
        phone.show();
        while (true) {
            phone.run(200);
            if (!in.exists() || in.length() <= read) continue;
            try (RandomAccessFile f = new RandomAccessFile(in, "r")) {
                f.seek(read);
                String line;
                // Stops at end of file or at a blank line; the getFilePointer after the loop marks
                // the blank line as consumed too.
                while ((line = f.readLine()) != null && !line.trim().isEmpty()) {
                    read = f.getFilePointer();
                    System.out.println("PHONE > " + line);
                    // quit ends the test and with it the run.
                    if (line.trim().equals("quit")) return;
                    try {
                        // RandomAccessFile.readLine turns each byte into one char, so the line is
                        // turned back into bytes with ISO-8859-1 and decoded as UTF-8: é written
                        // as two bytes returns as one character.
                        phone.command(new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                        phone.run(500);
                    } catch (Exception e) {
                        System.out.println("PHONE could not: " + e);
                    }
                    phone.show();
                }
                read = f.getFilePointer();
            }
        }
    }
}
