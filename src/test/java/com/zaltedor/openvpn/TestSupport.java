/*
 * Helpers shared by the Robolectric tests. reset clears the profiles and static state the process
 * keeps between tests. saveStubProfile seeds a profile from the stub server list. refresh drives
 * the connect screen's Refresh from end to end. Because the download runs on the service's worker
 * thread, refresh polls with waitFor, idling the main looper each round so that posted work and
 * broadcast receivers run.
 */
package com.zaltedor.openvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;

import com.zaltedor.openvpn.core.ProfileManager;
import com.zaltedor.openvpn.core.VpnStatus;
import com.zaltedor.openvpn.services.DownloadVpnFilesService;

import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

public final class TestSupport {

    /** Clears what the process keeps across tests, as a fresh start of the app has it. */
    public static void reset(Context context) {
        ProfileManager pm = ProfileManager.getInstance(context);
        // Removing entries while iterating the values of a ConcurrentHashMap is allowed; the
        // iterator does not throw.
        for (VpnProfile profile : pm.getProfiles())
            pm.removeProfile(context, profile);
        ProfileManager.setConnectedVpnProfile(null);
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /** Saves the row of stubs/servers.csv with that name as a profile. */
    public static VpnProfile saveStubProfile(Context context, String name) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/servers.csv"))) {
            String[] fields = line.split(",");
            if (fields[0].equals(name)) {
                VpnProfile profile = new VpnProfile(name);
                profile.mCountryCode = fields[1].toLowerCase();
                profile.mScore = Long.valueOf(fields[2]);
                profile.mConfig = new String(Base64.decode(fields[3], Base64.DEFAULT));
                ProfileManager.getInstance(context).saveProfile(context, profile);
                return profile;
            }
        }
        throw new AssertionError("no stub server " + name);
    }

    /** Chooses "Refresh", runs the started service as the system would, and returns its broadcast. */
    public static Intent refresh(Activity activity) throws InterruptedException {
        // Counting finish broadcasts first means the one returned belongs to this refresh, even
        // when earlier refreshes in the same test broadcast too.
        int before = finishBroadcasts(activity).size();
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        // Robolectric only records the service start; building the service from that recorded
        // intent and calling startCommand hands the intent to its worker thread.
        Robolectric.buildService(DownloadVpnFilesService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(() -> finishBroadcasts(activity).size() > before, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        return finishBroadcasts(activity).get(before);
    }

    private static List<Intent> finishBroadcasts(Activity activity) {
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.zaltedor.openvpn.finishreceiver".equals(i.getAction())).collect(Collectors.toList());
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is in nanoseconds: 10000 ms becomes 10,000,000,000 ns past now.
        long end = System.nanoTime() + millis * 1_000_000;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks the condition once more, so a timeout fails with this message instead of passing
        // silently.
        assertTrue("condition not met in " + millis + " ms", condition.getAsBoolean());
    }

    private TestSupport() {
    }
}
