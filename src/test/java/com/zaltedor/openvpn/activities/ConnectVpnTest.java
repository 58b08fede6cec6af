/*
 * Drives the connect screen under Robolectric through four paths: a connect and user-confirmed
 * disconnect against a local openvpn process, a timeout after 31 simulated seconds that
 * disconnects without a prompt, a refusal when no network is active, and the battery and
 * background-data dialogs that come before launch. Each test saves a profile for a named server,
 * builds ConnectActivity and taps its connect control. launchVpn then passes the started LaunchVPN
 * activity, and the OpenVPNService it starts, along by hand. The server and service fields carry
 * state into tearDown, which destroys the service and waits for VpnStatus to report inactive
 * before stopping the process.
 */
package com.zaltedor.openvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.zaltedor.openvpn.LaunchVPN;
import com.zaltedor.openvpn.R;
import com.zaltedor.openvpn.TestSupport;
import com.zaltedor.openvpn.core.ICSOpenVPNApplication;
import com.zaltedor.openvpn.core.OpenVPNService;
import com.zaltedor.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Connect, timeout and disconnect, through Debian's openvpn and the stand-in server of stubs/server.ovpn. */
@RunWith(RobolectricTestRunner.class)
public class ConnectVpnTest {
    private Application app;
    private ConnectActivity activity;
    /**
     * Set only by connectsAndDisconnects; tearDown destroys it when non-null so the openvpn
     * process does not outlive the test.
     */
    private Process server;
    /**
     * Non-null once launchVpn has run; a test that destroys the service itself sets this back to
     * null so tearDown does not destroy it a second time.
     */
    private ServiceController<OpenVPNService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.reset(app);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
            // Waits up to 5000 ms for VpnStatus to report no active VPN, so the next test does not
            // begin while the service is still shutting down.
            TestSupport.waitFor(() -> !VpnStatus.isVPNActive(), 5000);
        }
        if (server != null)
            server.destroy();
    }

    /**
     * Saves a profile naming stubServer, builds and fully sets up ConnectActivity, taps the
     * connect control, then drains the main looper so dialogs and activity starts caused by the
     * click are in place before the caller asserts.
     */
    private void openScreenAndTap(String stubServer) throws Exception {
        TestSupport.saveStubProfile(app, stubServer);
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        activity.findViewById(R.id.ll_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands LaunchVPN, then the service that it starts, on as the system would. */
    private void launchVpn() {
        // Takes the intent the tap queued; the assertion fails early if the tap started anything
        // other than LaunchVPN.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        LaunchVPN launchVPN = Robolectric.buildActivity(LaunchVPN.class, launch).create().get();
        // The system's VPN permission screen answers yes.
        shadowOf(launchVPN).receiveResult(shadowOf(launchVPN).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Approving the permission queued a service start on the application; building the service
        // from that intent and calling startCommand with flags 0 and start id 1 does what the
        // system would do.
        service = Robolectric.buildService(OpenVPNService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        // Discards the merged output so an unread pipe cannot fill up and block the server
        // process.
        server = new ProcessBuilder("openvpn", "--config", "stubs/server.ovpn")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        openScreenAndTap("Amsterdam");
        launchVpn();

        // Polls for up to 20 seconds because the connection runs over real sockets and threads,
        // not only the main looper.
        TestSupport.waitFor(() -> text(R.id.tv_connected).equals("Connected to Amsterdam (NL)"), 20000);
        assertEquals("Disconnect", text(R.id.tv_connect));
        assertEquals("Initialization Sequence Completed", text(R.id.tv_statuslog));
        assertEquals(app.getString(R.string.congratulations), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        // The interstitial's show clears the loaded flag that loadAd set, so false here means it
        // was shown.
        assertFalse("the interstitial is shown", ((ICSOpenVPNApplication) app).isAdLoaded());

        activity.findViewById(R.id.ll_connect).performClick();
        Intent disconnect = shadowOf(activity).getNextStartedActivity();
        DisconnectVPN asking = Robolectric.buildActivity(DisconnectVPN.class, disconnect).setup().get();
        // Confirms the prompt that DisconnectVPN raised during setup; idling then lets the click's
        // work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OpenVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(asking.isFinishing());
        // Robolectric only records the stop request, so the test destroys the service itself and
        // nulls the field to keep tearDown from repeating it.
        service.destroy();
        service = null;

        TestSupport.waitFor(() -> text(R.id.tv_connect).equals("Connect"), 10000);
    }

    @Test
    @Config(instrumentedPackages = "com.zaltedor.openvpn.activities") // its clock follows idleFor
    public void unreachableServerTimesOutAndDisconnectsWithoutAsking() throws Exception {
        openScreenAndTap("Nowhere");
        launchVpn();

        // Moves the main looper clock forward 31 seconds with no server answering, so the screen's
        // timeout must fire within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(app.getString(R.string.timeout), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        Intent disconnect = shadowOf(activity).getNextStartedActivity();
        // The default passed is true, so this passes only if the extra is present and set to
        // false.
        assertFalse(disconnect.getBooleanExtra(ConnectActivity.EXTRA_SHOWDIALOG, true));

        DisconnectVPN silent = Robolectric.buildActivity(DisconnectVPN.class, disconnect).setup().get();
        // With the extra false, DisconnectVPN finishes during setup and stops the service without
        // any prompt.
        assertTrue(silent.isFinishing());
        assertEquals(OpenVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkShowsErrorAndStartsNothing() throws Exception {
        // A null active network makes the screen see no connectivity at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openScreenAndTap("Amsterdam");

        assertEquals(app.getString(R.string.no_network), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        // Null means the tap queued no activity, so LaunchVPN was never started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Registers an empty ResolveInfo so the package manager resolves the intent, letting the
     * screen treat that settings screen as present.
     */
    private void addSettingsScreen(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void dozeThenDataSavingDialogsSaveDontAskAndGoOnToConnect() throws Exception {
        // Not ignoring battery optimizations, together with background data restricted, makes both
        // prompts appear in turn.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        addSettingsScreen(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        Intent dataSettings = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                Uri.parse("package:" + app.getPackageName()));
        addSettingsScreen(dataSettings);
        openScreenAndTap("Amsterdam");

        AlertDialog doze = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) doze.findViewById(R.id.cbDontAsk)).setChecked(true);
        // With the don't-ask box checked, the negative button stores nodoze as true, which the
        // next assertion reads.
        doze.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("nodoze", false));

        AlertDialog dataSaving = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog shows the data-saving prompt replaced the doze one rather than the
        // same dialog staying on top.
        assertNotSame(doze, dataSaving);
        dataSaving.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true, so this passes only if nodata was stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("nodata", true));
        // Started activities come out oldest first: LaunchVPN, then the data settings screen.
        assertEquals(LaunchVPN.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(dataSettings.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }
}
