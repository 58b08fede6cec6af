/*
 * Each start command stops any running engine, writes the chosen profile's config to a cache file
 * and launches the engine on it. A background thread turns the engine's output into log lines and
 * state changes in VpnStatus. mProcess is the only shared state, and it is swapped under the
 * service's lock. That lets the reader of a replaced engine tell it is stale and stay silent.
 * onDestroy kills whichever engine is current.
 */
package com.zaltedor.openvpn.core;

import android.content.Intent;
import android.net.VpnService;

import com.zaltedor.openvpn.R;
import com.zaltedor.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Runs the OpenVPN program (the string resource openvpn_binary) as a child process on the
 * profile's config, and reports its progress through VpnStatus.
 */
public class OpenVPNService extends VpnService {
    public static final String EXTRA_PROFILE_UUID = "com.zaltedor.openvpn.profileUUID";

    private Process mProcess;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.getInstance(this).get(intent.getStringExtra(EXTRA_PROFILE_UUID));
        Process previous;
        // The old engine is detached under the lock but killed outside it, so its reader finds
        // mProcess changed and does not report NOPROCESS over the new attempt.
        synchronized (this) {
            previous = mProcess;
            mProcess = null;
        }
        if (previous != null)
            previous.destroy();

        ProfileManager.setConnectedVpnProfile(profile);
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        try {
            File config = new File(getCacheDir(), "android.conf");
            try (Writer out = new OutputStreamWriter(new FileOutputStream(config), "UTF-8")) {
                out.write(profile.mConfig);
            }
            // Merging stderr into stdout lets one reader drain both streams and log everything the
            // engine prints.
            final Process process = new ProcessBuilder(getString(R.string.openvpn_binary),
                    "--config", config.getPath()).redirectErrorStream(true).start();
            // The process is recorded before the reader starts, so the reader's identity check at
            // the end compares against this process.
            synchronized (this) {
                mProcess = process;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readOutput(process);
                }
            }, "OpenVPN output").start();
        } catch (IOException e) {
            VpnStatus.logInfo(e.toString());
            VpnStatus.updateStateString("NOPROCESS", e.toString(), R.string.state_noprocess,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        // The system does not restart the service on its own after killing it; a new start command
        // is needed.
        return START_NOT_STICKY;
    }

    private void readOutput(Process process) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                VpnStatus.logInfo(line);
                if (line.contains("Initialization Sequence Completed"))
                    VpnStatus.updateStateString("CONNECTED", line, R.string.state_connected,
                            VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
            }
        } catch (IOException e) {
            VpnStatus.logInfo(e.toString());
        }
        // An engine that a newer start replaced says nothing of the state.
        synchronized (this) {
            if (process != mProcess)
                return;
        }
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess,
                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @Override
    public synchronized void onDestroy() {
        if (mProcess != null)
            mProcess.destroy();
        super.onDestroy();
    }
}
