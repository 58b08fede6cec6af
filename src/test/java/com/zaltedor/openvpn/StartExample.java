package com.zaltedor.openvpn;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltedor.openvpn.activities.ConnectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see the README): opens the connect screen under Robolectric, chooses "Refresh", which
 * reads the list from vpn_list_url's default (stubs/ served on port 8080), and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        TestSupport.refresh(activity);
        Spinner spinner = activity.findViewById(R.id.spinner_vpn);
        for (int i = 0; i < spinner.getCount(); i++) {
            View row = spinner.getAdapter().getView(i, null, spinner);
            System.out.println("server: " + text(row, R.id.spinner_tv_vpncountry) + " | " + text(row, R.id.spinner_tv_vpnname));
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("button: " + text(screen, R.id.tv_connect));
        System.out.println("status: " + text(screen, R.id.tv_status) + " | " + text(screen, R.id.tv_statuslog));
    }
}
