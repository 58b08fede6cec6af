package com.zaltedor.openvpn.activities;

import android.app.Activity;

/**
 * The base of the app's screens.
 */
public abstract class BaseActivity extends Activity {
}
