package com.zaltedor.openvpn.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.zaltedor.openvpn.R;
import com.zaltedor.openvpn.VpnProfile;
import com.zaltedor.openvpn.core.ProfileManager;
import com.zaltedor.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads the server list from the setting "vpn_list_url", one server a line:
 * "name,country code,score,OpenVPN config in Base64", lines starting with '#' skipped. Each row
 * updates the profile of that name or adds a new one. Then "com.zaltedor.openvpn.finishreceiver"
 * is broadcast with "download_result": Activity.RESULT_OK, or RESULT_CANCELED when the list
 * cannot be read.
 */
public class DownloadVpnFilesService extends IntentService {

    public DownloadVpnFilesService() {
        super("DownloadVpnFilesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("vpn_list_url", getString(R.string.vpn_list_url));
        int result = Activity.RESULT_OK;
        ProfileManager pm = ProfileManager.getInstance(this);

        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                String[] fields = line.split(",");
                VpnProfile profile = pm.getProfileByName(fields[0]);
                if (profile == null)
                    profile = new VpnProfile(fields[0]);
                profile.mCountryCode = fields[1].toLowerCase(Locale.ROOT);
                profile.mScore = Long.valueOf(fields[2]);
                profile.mConfig = new String(Base64.decode(fields[3], Base64.DEFAULT), "UTF-8");
                pm.saveProfile(this, profile);
            }
        } catch (IOException e) {
            VpnStatus.logInfo("Could not download the server list: " + e);
            result = Activity.RESULT_CANCELED;
        }

        Intent finished = new Intent("com.zaltedor.openvpn.finishreceiver");
        finished.putExtra("download_result", result);
        sendBroadcast(finished);
    }
}
