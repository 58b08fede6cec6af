/*
 * Robolectric tests of the connect screen and the screens and services it reaches. Each test
 * starts from TestSupport.reset, so profiles and VPN state from earlier tests do not leak in.
 * openScreen builds a fresh ConnectActivity and returns its server spinner. The refresh test
 * serves the stubs directory over a local HTTP server and points the vpn_list_url setting at it.
 * The other tests seed profiles directly, drive the editor through MainActivity's dialogs, or fire
 * the hourly alarm by hand.
 */
package com.zaltedor.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaltedor.openvpn.R;
import com.zaltedor.openvpn.TestSupport;
import com.zaltedor.openvpn.VpnProfile;
import com.zaltedor.openvpn.core.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The server list, refresh, profile editor and reminder of the connect screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private Application app;
    private ConnectActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.reset(app);
    }

    private Spinner openScreen() {
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        return activity.findViewById(R.id.spinner_vpn);
    }

    private void assertListed(Spinner spinner, String... names) {
        assertEquals(names.length, spinner.getCount());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((VpnProfile) spinner.getItemAtPosition(i)).getName());
    }

    @Test
    public void listsSavedProfilesByScoreWithCountryAndFlag() {
        // Columns are name, country code, score and the country text the row is expected to show;
        // "zz" is no ISO country, so its row expects unknown.
        String[][] rows = {{"Berlin", "de", "30", "Germany"}, {"Paris", "fr", "10", "France"}, {"Mars", "zz", "20", "unknown"}};
        for (String[] row : rows) {
            VpnProfile profile = new VpnProfile(row[0]);
            profile.mCountryCode = row[1];
            profile.mScore = Long.valueOf(row[2]);
            ProfileManager.getInstance(app).saveProfile(app, profile);
        }
        Spinner spinner = openScreen();

        // Rows come out by ascending score: Paris 10, Mars 20, Berlin 30.
        assertListed(spinner, "Paris", "Mars", "Berlin");
        for (int i = 0; i < 3; i++) {
            // Spinner row i matches rows[(i + 1) % 3]: i=0 gives rows[1] Paris, i=1 gives rows[2]
            // Mars, and i=2 gives rows[0] Berlin.
            String[] row = rows[(i + 1) % 3];
            View view = spinner.getAdapter().getView(i, null, spinner);
            assertEquals(row[3], ((TextView) view.findViewById(R.id.spinner_tv_vpncountry)).getText().toString());
            assertEquals(row[0], ((TextView) view.findViewById(R.id.spinner_tv_vpnname)).getText().toString());
            // The expected flag drawable is country_ plus the lower-case code, or country_unknown
            // for the row expected to show unknown.
            String flag = "country_" + (row[3].equals("unknown") ? "unknown" : row[1]);
            assertEquals(app.getResources().getIdentifier(flag, "drawable", app.getPackageName()),
                    shadowOf(((ImageView) view.findViewById(R.id.spinner_iv_icon)).getDrawable()).getCreatedFromResId());
        }

        // A profile that shares Mars's score of 20 and has no country must still be listed, so
        // equal scores do not collapse rows.
        VpnProfile sameScore = new VpnProfile("Rome");
        sameScore.mScore = 20L;
        ProfileManager.getInstance(app).saveProfile(app, sameScore);
        assertEquals(4, openScreen().getCount());
    }

    @Test
    public void refreshFillsTheListOnceAndKeepsItWhenTheListIsUnreachable() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // The request path maps straight onto the stubs directory, so /servers.csv serves
            // stubs/servers.csv.
            byte[] body = Files.readAllBytes(Paths.get("stubs" + exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("vpn_list_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/servers.csv").apply();
        Spinner spinner = openScreen();
        try {
            assertEquals(Activity.RESULT_OK, TestSupport.refresh(activity).getIntExtra("download_result", 0));
            assertListed(spinner, "Amsterdam", "Frankfurt", "Nowhere");
            // A second refresh of the same list updates the profiles found by name instead of
            // adding copies; the count of three checked after the failed refresh depends on this.
            assertEquals(Activity.RESULT_OK, TestSupport.refresh(activity).getIntExtra("download_result", 0));
        } finally {
            http.stop(0);
        }
        // With the server stopped, the download fails with RESULT_CANCELED, and the profiles and
        // spinner rows already loaded must remain.
        assertEquals(Activity.RESULT_CANCELED, TestSupport.refresh(activity).getIntExtra("download_result", 0));
        assertEquals(3, ProfileManager.getInstance(app).getProfiles().size());
        assertListed(spinner, "Amsterdam", "Frankfurt", "Nowhere");
    }

    private AlertDialog tap(ListView list, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) {
                list.performItemClick(null, i, i);
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void editRenamesAndDeletesProfiles() throws Exception {
        VpnProfile renamed = TestSupport.saveStubProfile(app, "Amsterdam");
        TestSupport.saveStubProfile(app, "Frankfurt");
        Spinner spinner = openScreen();
        // Menu.FIRST + 1 is the menu item that opens MainActivity; the test builds that activity
        // from the recorded intent.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = (ListView) shadowOf(main).getContentView();

        AlertDialog dialog = tap(list, "Amsterdam");
        ((EditText) shadowOf(dialog).getView()).setText("Rotterdam");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping the new name proves the list was rebuilt; cancelling closes that dialog without
        // changing anything.
        tap(list, "Rotterdam").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Reads the profile's own UUID.vp file to check that the rename reached disk, not only the
        // object in memory.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(app.getFilesDir() + "/" + renamed.getUUID() + ".vp"))) {
            assertEquals("Rotterdam", ((VpnProfile) in.readObject()).getName());
        }
        tap(list, "Frankfurt").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());

        main.finish();
        // Runs the main looper for a second so the connect screen can handle the editor closing
        // before the rows are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertListed(spinner, "Rotterdam");
    }

    @Test
    public void hourlyAlarmPostsAReminderThatOpensTheConnectScreen() throws Exception {
        openScreen();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        // Fires the alarm's pending intent by hand instead of waiting an hour; idling then
        // delivers it to the receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(reminder).getContentTitle().toString());
        assertEquals(ConnectActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
