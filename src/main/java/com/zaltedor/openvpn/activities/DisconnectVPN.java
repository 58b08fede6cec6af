/*
 * Stops the VPN by stopping OpenVPNService, either at once or after a yes/no confirmation;
 * onCreate picks the path from the intent extra, and the dialog's dismiss listener ends the
 * activity.
 */
package com.zaltedor.openvpn.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zaltedor.openvpn.R;
import com.zaltedor.openvpn.core.OpenVPNService;

/**
 * Asks whether to disconnect, unless ConnectActivity.EXTRA_SHOWDIALOG is false, then stops
 * OpenVPNService. It finishes either way.
 */
public class DisconnectVPN extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to true, so an intent without it still asks first.
        if (!getIntent().getBooleanExtra(ConnectActivity.EXTRA_SHOWDIALOG, true)) {
            stopVPN();
            finish();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.disconnect_question)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopVPN();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal follows any button or a back press, so finishing here covers
                        // yes, no and cancel alike; yes stops the service before the dialog
                        // closes.
                        finish();
                    }
                })
                .show();
    }

    private void stopVPN() {
        stopService(new Intent(this, OpenVPNService.class));
    }
}
