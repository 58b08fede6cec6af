/*
 * Turns a launch intent that carries a profile UUID into a running VPN. onCreate looks up the
 * profile through ProfileManager and asks the system for VPN consent. onActivityResult starts
 * OpenVPNService with the UUID once consent is granted. The activity finishes on every path, so it
 * never shows a screen of its own.
 */
package com.zaltedor.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.zaltedor.openvpn.core.OpenVPNService;
import com.zaltedor.openvpn.core.ProfileManager;

/**
 * Started with ACTION_MAIN and the profile's UUID in EXTRA_KEY: gets the VPN permission, starts
 * OpenVPNService for that profile and finishes.
 */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "com.zaltedor.openvpn.shortcutProfileUUID";

    private static final int START_VPN_PROFILE = 70;

    private VpnProfile mSelectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (Intent.ACTION_MAIN.equals(intent.getAction()))
            mSelectedProfile = ProfileManager.getInstance(this).get(intent.getStringExtra(EXTRA_KEY));
        if (mSelectedProfile == null) {
            finish();
            return;
        }

        // prepare returns null when this app already holds VPN consent; the result handler is then
        // called directly with RESULT_OK, so both paths meet in one place.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null)
            startActivityForResult(prepare, START_VPN_PROFILE);
        else
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            Intent startVPN = new Intent(this, OpenVPNService.class);
            startVPN.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, mSelectedProfile.getUUID().toString());
            startService(startVPN);
        }
        finish();
    }
}
