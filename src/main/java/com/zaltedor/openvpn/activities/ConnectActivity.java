/*
 * Drives the main VPN connect screen: a spinner of server profiles sorted by score, one
 * connect/disconnect button, a status area and a native banner ad. A connect tap runs a fixed
 * chain (battery-optimization prompt, then data-saver prompt, then the connect dialog), which
 * launches the VPN and polls every 500 ms until the connection matches the chosen profile or 30
 * seconds pass. Connection state arrives through updateState from VpnStatus and is shared with the
 * timeout poller through connectionStatus, profileSelected, timeout and pDialog. The profile list
 * is rebuilt from the ProfileManager on a download-result broadcast and by a repeating refresh
 * task.
 */
package com.zaltedor.openvpn.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.zaltedor.openvpn.LaunchVPN;
import com.zaltedor.openvpn.R;
import com.zaltedor.openvpn.VpnProfile;
import com.zaltedor.openvpn.core.ICSOpenVPNApplication;
import com.zaltedor.openvpn.core.ProfileManager;
import com.zaltedor.openvpn.core.VpnStatus;
import com.zaltedor.openvpn.services.DownloadVpnFilesService;
import com.zaltedor.openvpn.services.RepeatingNotificationReceiver;
import com.zaltedor.openvpn.utils.Util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Registered as a VpnStatus state listener only between onResume and onPause, so updateState runs
 * only while the screen is in the foreground.
 */
public class ConnectActivity extends BaseActivity implements VpnStatus.StateListener {

    /**
     * Menu ids are offset from Menu.FIRST so they do not collide with 0 (Menu.NONE).
     * onOptionsItemSelected passes any other id to the superclass.
     */
    private static final int MENU_REFRESH = Menu.FIRST;
    private static final int MENU_PROFILES = Menu.FIRST + 1;

    /**
     * These values pick the branch in VpnProfileComparator.compare. Any other value makes every
     * distinct pair compare as -1.
     */
    public static final int SORT_METHOD_NAME = 1;
    public static final int SORT_METHOD_SCORE = 2;
    public static final int SORT_METHOD_COUNTRY = 3;
    /**
     * Boolean extra for DisconnectVPN. The timeout path sets it to false because the timeout
     * message is already shown in pDialog.
     */
    public static final String EXTRA_SHOWDIALOG = "EXTRA_SHOWDIALOG";

    /**
     * Delay in milliseconds between runs of refreshTask, so the profile count is checked twice a
     * second.
     */
    private static final int REFRESH_INTERVAL = 500;

    private ArrayAdapter<VpnProfile> mArrayadapter;

    private Spinner vpnListSpinner;

    /**
     * Runs checkTimeoutTask on the main looper, so the poller can touch views and pDialog
     * directly.
     */
    private Handler mHandlerCheckTimeout;
    /**
     * Created with no looper argument inside onCreate, so it is bound to the main thread's looper
     * as well.
     */
    private Handler mHandlerRefresh;

    private static final int CHECK_INTERVAL = 500;
    /**
     * 30000 ms is 30 seconds. With CHECK_INTERVAL at 500 ms, that is about 60 polls before a
     * connect attempt is declared timed out.
     */
    private static final int TIMEOUT_MAX_TIME = 30000;

    /**
     * Set by VpnConnectDialog to an error or a progress dialog. checkTimeoutTask later dismisses
     * it on success or turns it into the timeout warning in place.
     */
    private SweetAlertDialog pDialog;
    /**
     * Written by updateState on the UI thread and read by checkTimeoutTask, which only treats the
     * attempt as done at LEVEL_CONNECTED.
     */
    private VpnStatus.ConnectionStatus connectionStatus = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;

    private LinearLayout llConnectBtn;
    private TextView tvConnectBtn;
    private ImageView ivConnectBtn;
    private Animation zoomInOut;

    private LinearLayout llConnected;
    private TextView tvConnected;
    private TextView tvStatus;
    private TextView tvStatusLog;

    /**
     * True until the first LEVEL_CONNECTED update after a not-connected state. Clearing it keeps
     * the congratulations dialog to one showing per connection.
     */
    private boolean previouslyNotConnected;
    private long startTime;
    /**
     * Set while the timeout warning is showing, so a NOTCONNECTED update from the forced
     * disconnect does not restart the button's animation. It is cleared when the user confirms the
     * warning.
     */
    private boolean timeout;

    /**
     * Holds whichever prompt is open, battery or data saver. Each prompt's dismiss listener clears
     * it before moving to the next step.
     */
    private AlertDialog dialogDoze = null;

    /**
     * The profile chosen on the last connect tap. VpnConnectDialog connects to it, and
     * checkTimeoutTask compares the connected profile against it.
     */
    private VpnProfile profileSelected;

    private ICSOpenVPNApplication applicationInst;
    /**
     * Keeps updateState from showing the interstitial again on every connected update. It is reset
     * only when the ad is closed.
     */
    private boolean isAdDisplayed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must exist before initLayout and setListAdapter look them up, so
        // setContentView comes first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        initLayout();
        setListAdapter(this);

        mHandlerCheckTimeout = new Handler(Looper.getMainLooper());
        // startRefreshTask first runs from onResume, after onCreate, so mHandlerRefresh always
        // exists by the time refreshTask posts to it.
        mHandlerRefresh = new Handler();

        startRepeatingService();
        timeout = false;
        initBannerAds();
        applicationInst = ((ICSOpenVPNApplication) getApplication());
        isAdDisplayed = false;
        previouslyNotConnected = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending polls so neither handler runs the tasks against a destroyed
        // activity.
        stopConnectTimeoutCheckTask();
        stopRefreshTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with removeStateListener in onPause, so state callbacks stop while the activity is
        // not visible.
        VpnStatus.addStateListener(this);
        startRefreshTask();

        // Registered here and unregistered in onPause, so a download result broadcast while the
        // activity is paused does not update the list.
        registerReceiver(updateReceiver, new IntentFilter("com.zaltedor.openvpn.finishreceiver"));
    }

    @Override
    public void onPause() {
        super.onPause();
        VpnStatus.removeStateListener(this);

        unregisterReceiver(updateReceiver);
    }

    /**
     * State updates can arrive off the UI thread, so all work is posted through runOnUiThread. The
     * method does nothing until some VPN has been connected at least once, because
     * ProfileManager.getLastConnectedVpn is null before that.
     */
    @Override
    public void updateState(final String state, final String logmessage, final int localizedResId,
                            final VpnStatus.ConnectionStatus level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String lastLog = VpnStatus.getLastCleanLogMessage(ConnectActivity.this);
                connectionStatus = level;
                boolean connected = VpnStatus.isVPNActive();

                VpnProfile currentConnected = ProfileManager.getLastConnectedVpn();

                if (currentConnected == null || tvConnected == null)
                    return;

                // The connected branch needs both VpnStatus.isVPNActive and LEVEL_CONNECTED.
                // NOTCONNECTED resets the button (unless a timeout warning is up) and re-arms the
                // congratulations dialog. Any intermediate level, such as while connecting, only
                // hides the status row.
                if (!connected || level != VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                    if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                        if (!timeout) {
                            setBtnToConnect();
                        }
                        previouslyNotConnected = true;
                        llConnected.setVisibility(View.INVISIBLE);
                    } else {
                        llConnected.setVisibility(View.INVISIBLE);
                    }
                } else {
                    llConnected.setVisibility(View.VISIBLE);
                    tvConnected.setText("Connected to " + currentConnected.mName +
                            " (" + currentConnected.getCountryCode().toUpperCase() + ")");
                    setBtnToDisconnect();

                    // The interstitial is shown once per connected session. Its close listener
                    // requests the next ad and clears isAdDisplayed so a later connection can show
                    // one again.
                    if (applicationInst.isAdLoaded() && !isAdDisplayed) {
                        applicationInst.displayLoadedAd();
                        isAdDisplayed = true;
                        applicationInst.mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                applicationInst.requestNewInterstitial();
                                isAdDisplayed = false;
                            }
                        });
                    }

                    // Runs once per transition into the connected state, because
                    // previouslyNotConnected is set back to true only by a NOTCONNECTED update.
                    if (previouslyNotConnected) {
                        previouslyNotConnected = false;
                        SweetAlertDialog cDialog = new SweetAlertDialog(ConnectActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                        cDialog.setCustomImage(R.drawable.shield_blue);
                        cDialog.setTitleText(getString(R.string.congratulations))
                                .setContentText(getString(R.string.congratulations_text)
                                        + "\n" + currentConnected.mName + " (" + currentConnected.getCountryCode().toUpperCase() + ")"
                                        + "\n" + getString(R.string.congratulations_security))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                    }
                                }).show();
                    }
                }
                // The status text and the latest log line are updated on every callback, even when
                // the row holding the connection name is hidden.
                tvStatus.setText(state);
                tvStatusLog.setText(lastLog);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_ALWAYS places both items on the action bar as icons rather than in the
        // overflow menu.
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh)
                .setIcon(R.drawable.ic_action_refresh)
                .setAlphabeticShortcut('r')
                .setTitleCondensed(getString(R.string.menu_refresh))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, MENU_PROFILES, 0, R.string.menu_edit)
                .setIcon(R.drawable.ic_action_mode_edit)
                .setAlphabeticShortcut('e')
                .setTitleCondensed(getString(R.string.menu_edit))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnValue = true;

        if (id == MENU_REFRESH) {
            // Refresh only starts the download service. The list changes later, when
            // updateReceiver gets the service's result broadcast.
            startDownloadService();
        } else if (id == MENU_PROFILES) {
            Intent i = new Intent(ConnectActivity.this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Rebuilds the spinner's list only when download_result is RESULT_OK (-1). A missing extra
     * reads as 0, which is not RESULT_OK, so such intents are ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int res = extras.getInt("download_result");
                if (res == Activity.RESULT_OK) {
                    Collection<VpnProfile> allvpn = getPM().getProfiles();
                    // The comparator sorts the profiles by score and also decides which ones the
                    // TreeSet treats as duplicates.
                    TreeSet<VpnProfile> sortedSet = new TreeSet<>(new VpnProfileComparator(SORT_METHOD_SCORE));

                    sortedSet.addAll(allvpn);
                    mArrayadapter.clear();
                    mArrayadapter.addAll(sortedSet);
                    mArrayadapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Starts the service that fetches VPN files. Its result comes back through the broadcast
     * handled by updateReceiver.
     */
    public void startDownloadService() {
        Intent i = new Intent(ConnectActivity.this, DownloadVpnFilesService.class);
        startService(i);
    }

    /**
     * Looks up the views, clears the status texts and puts the button into its connect look. The
     * button's click handler reads the spinner, so setListAdapter must have set vpnListSpinner
     * before any tap.
     */
    private void initLayout() {
        tvConnectBtn = (TextView) findViewById(R.id.tv_connect);
        tvConnectBtn.setText(getString(R.string.connect));

        ivConnectBtn = (ImageView) findViewById(R.id.iv_connect);
        ivConnectBtn.setImageDrawable(getDrawable(R.drawable.ic_disconnected_blue));

        llConnectBtn = (LinearLayout) findViewById(R.id.ll_connect);
        llConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile is read from the spinner at tap time, so the choice applies without
                // any separate confirm step.
                VpnProfile profile = (VpnProfile) vpnListSpinner.getSelectedItem();
                startOrStopVPN(profile);
            }
        });
        zoomInOut = AnimationUtils.loadAnimation(this, R.anim.scale_up_down);

        tvConnected = (TextView) findViewById(R.id.tv_connected);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        tvStatusLog = (TextView) findViewById(R.id.tv_statuslog);

        llConnected = (LinearLayout) findViewById(R.id.ll_connectionstatus);

        tvConnected.setText("");
        tvStatus.setText("");
        tvStatusLog.setText("");
        llConnected.setVisibility(View.INVISIBLE);

        setBtnToConnect();
    }

    /**
     * Stops the pulsing animation and shows the disconnect label and icon. The null check covers
     * calls from updateState before initLayout has run.
     */
    private void setBtnToDisconnect() {
        if (llConnectBtn != null) {
            llConnectBtn.clearAnimation();
            llConnectBtn.setVisibility(View.VISIBLE);

            tvConnectBtn.setText(getString(R.string.disconnect));
            ivConnectBtn.setImageDrawable(getDrawable(R.drawable.ic_connected_blue));
        }
    }

    private void setBtnToConnect() {
        if (llConnectBtn != null) {
            // The pulsing zoom animation marks the idle state. setBtnToDisconnect and
            // VpnConnectDialog clear it.
            llConnectBtn.startAnimation(zoomInOut);
            llConnectBtn.setVisibility(View.VISIBLE);

            tvConnectBtn.setText(getString(R.string.connect));
            ivConnectBtn.setImageDrawable(getDrawable(R.drawable.ic_disconnected_blue));
        }
    }

    /**
     * Creates the adapter once, then refills it with the score-sorted profiles and attaches it to
     * the spinner. The adapter is reused across calls.
     */
    private void setListAdapter(Context ctx) {
        if (mArrayadapter == null) {
            mArrayadapter = new VPNArrayAdapter(ctx, R.layout.spinner_row, R.id.spinner_tv_vpnname);
        }

        Collection<VpnProfile> allvpn = getPM().getProfiles();
        TreeSet<VpnProfile> sortedset = new TreeSet<>(new VpnProfileComparator(SORT_METHOD_SCORE));

        sortedset.addAll(allvpn);
        mArrayadapter.clear();
        mArrayadapter.addAll(sortedset);
        vpnListSpinner = (Spinner) findViewById(R.id.spinner_vpn);
        vpnListSpinner.setAdapter(mArrayadapter);
        mArrayadapter.notifyDataSetChanged();
    }

    private void startOrStopVPN(VpnProfile profile) {
        // The comparison is by reference, so tapping a profile other than the active one starts a
        // new connection rather than a disconnect.
        if (VpnStatus.isVPNActive() && ProfileManager.getLastConnectedVpn() == profile) {
            Intent disconnectVPN = new Intent(this, DisconnectVPN.class);
            startActivity(disconnectVPN);
        } else {
            profileSelected = profile;
            prepareVpn();
        }
    }

    /**
     * Saves the profile first so LaunchVPN can look it up by the UUID passed in the extra.
     */
    private void startVPN(VpnProfile profile) {
        getPM().saveProfile(ConnectActivity.this, profile);
        Intent intent = new Intent(ConnectActivity.this, LaunchVPN.class);
        intent.putExtra("com.zaltedor.openvpn.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }

    /**
     * Shows each profile as a row with the country name, the profile name and a flag image, in
     * both the closed spinner and its dropdown.
     */
    private class VPNArrayAdapter extends ArrayAdapter<VpnProfile> {
        private Context mContext;

        public VPNArrayAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            mContext = context;

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call. convertView is not reused.
            View row = getLayoutInflater().inflate(R.layout.spinner_row, parent, false);
            VpnProfile profile = getItem(position);

            String countryCode = profile.getCountryCode();
            TextView country = (TextView) row.findViewById(R.id.spinner_tv_vpncountry);
            country.setText(getCountryNameFromCode(countryCode));

            TextView vpnName = (TextView) row.findViewById(R.id.spinner_tv_vpnname);
            vpnName.setText(profile.getName());

            ImageView icon = (ImageView) row.findViewById(R.id.spinner_iv_icon);
            int id = getCountryIconId(mContext, countryCode);
            icon.setImageResource(id);

            return row;
        }

        /**
         * Flags follow the drawable naming pattern country_<code>. An unrecognised code maps to
         * country_unknown. getIdentifier returns 0 when no drawable matches the name.
         */
        private int getCountryIconId(Context context, String code) {
            if (!Util.countryCodeExists(code))
                code = "unknown";

            return context.getResources().getIdentifier("drawable/country_" + code, null, context.getPackageName());
        }
    }

    /**
     * Builds a Locale with an empty language and the given region, and returns its display name in
     * the default locale. For example, with an English default locale, DE gives Germany. Codes
     * rejected by Util.countryCodeExists give the literal "unknown".
     */
    public static String getCountryNameFromCode(String code) {
        String countryName;
        if (!Util.countryCodeExists(code)) {
            countryName = "unknown";
        } else {
            Locale locale = new Locale("", code);
            countryName = locale.getDisplayCountry();
        }
        return countryName;
    }

    /**
     * Entry to the connect chain: checkDoze, then checkDataSaving, then VpnConnectDialog. Each
     * step calls the next either directly or from its dialog's dismiss listener.
     */
    private void prepareVpn() {
        checkDoze();
    }

    /**
     * On API 23 and up, it prompts only when the app is battery-optimized, the settings screen can
     * be resolved and the user has not opted out via the nodoze preference. Every path, including
     * any way of closing the dialog, continues to checkDataSaving. Below API 23, it goes straight
     * to VpnConnectDialog.
     */
    private void checkDoze() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Intent doze = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            if (Util.batteryOptimizing(this) && getPackageManager().resolveActivity(doze, 0) != null) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                if (!prefs.getBoolean("nodoze", false)) {
                    View view = LayoutInflater.from(this).inflate(R.layout.dialog_doze, null, false);
                    final CheckBox cbDontAsk = (CheckBox) view.findViewById(R.id.cbDontAsk);
                    dialogDoze = new AlertDialog.Builder(this)
                            .setView(view)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The don't-ask checkbox value is saved on both buttons, so
                                    // checking it stops future prompts whichever answer is chosen.
                                    prefs.edit().putBoolean("nodoze", cbDontAsk.isChecked()).apply();
                                    // Opening the settings screen does not pause the chain.
                                    // Dismissing the dialog still calls checkDataSaving, so
                                    // connecting goes ahead while the settings screen is open.
                                    startActivity(doze);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prefs.edit().putBoolean("nodoze", cbDontAsk.isChecked()).apply();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialogDoze = null;
                                    checkDataSaving();
                                }
                            })
                            .create();
                    dialogDoze.show();
                } else {
                    checkDataSaving();
                }
            } else {
                checkDataSaving();
            }
        } else {
            VpnConnectDialog();
        }
    }

    /**
     * Same pattern as checkDoze for the data saver, on API 24 and up, using the nodata preference.
     * Every path ends in VpnConnectDialog.
     */
    private void checkDataSaving() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The package: URI opens the background-data settings for this app only.
            final Intent settings = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            if (Util.dataSaving(this) && getPackageManager().resolveActivity(settings, 0) != null) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                if (!prefs.getBoolean("nodata", false)) {
                    View view = LayoutInflater.from(this).inflate(R.layout.dialog_datasaving, null, false);
                    final CheckBox cbDontAsk = (CheckBox) view.findViewById(R.id.cbDontAsk);
                    dialogDoze = new AlertDialog.Builder(this)
                            .setView(view)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prefs.edit().putBoolean("nodata", cbDontAsk.isChecked()).apply();
                                    startActivity(settings);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prefs.edit().putBoolean("nodata", cbDontAsk.isChecked()).apply();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialogDoze = null;
                                    VpnConnectDialog();
                                }
                            })
                            .create();
                    dialogDoze.show();
                } else {
                    VpnConnectDialog();
                }
            } else {
                VpnConnectDialog();
            }
        } else {
            VpnConnectDialog();
        }
    }

    /**
     * Does nothing if no profile was chosen. Without network it shows an error and stops.
     * Otherwise it hides the button, starts the VPN, shows a non-cancelable progress dialog and
     * starts the timeout poll.
     */
    private void VpnConnectDialog() {
        if (profileSelected != null) {
            Resources res = getResources();

            if (!(Util.isConnected(this))) {
                pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
                pDialog.setTitleText(res.getString(R.string.no_network));
                pDialog.setContentText(res.getString(R.string.not_connected_to_network));
                pDialog.show();
            } else {
                llConnectBtn.clearAnimation();
                // The button stays hidden during the attempt, so a second tap cannot start a
                // parallel connection while the progress dialog is up.
                llConnectBtn.setVisibility(View.INVISIBLE);

                startVPN(profileSelected);

                pDialog = new SweetAlertDialog(ConnectActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                pDialog.setTitleText(res.getString(R.string.connecting_vpn));
                pDialog.setContentText(res.getString(R.string.please_wait));
                // A non-cancelable dialog keeps the user on this screen until checkTimeoutTask
                // dismisses it or shows the timeout warning.
                pDialog.setCancelable(false);
                pDialog.show();

                startConnectTimeoutCheckTask();
            }
        }
    }

    /**
     * Resets the clock and the timeout flag, then runs the first check synchronously. Later checks
     * are posted by the task itself.
     */
    private void startConnectTimeoutCheckTask() {
        startTime = System.currentTimeMillis();
        timeout = false;
        checkTimeoutTask.run();
    }

    private void stopConnectTimeoutCheckTask() {
        // Removes only pending posts. A run already in progress still finishes.
        mHandlerCheckTimeout.removeCallbacks(checkTimeoutTask);
    }

    /**
     * Each run succeeds when the state is LEVEL_CONNECTED and the connected profile equals
     * profileSelected. It times out once more than 30000 ms have passed since startTime, and
     * otherwise reschedules itself after 500 ms. For example, when a check runs 30500 ms after the
     * start, it takes the timeout branch.
     */
    Runnable checkTimeoutTask = new Runnable() {

        @Override
        public void run() {
            VpnProfile currentConnected = ProfileManager.getLastConnectedVpn();

            if (connectionStatus == VpnStatus.ConnectionStatus.LEVEL_CONNECTED
                    && currentConnected.equals(profileSelected)) {
                if (pDialog != null) {
                    pDialog.dismissWithAnimation();
                    stopConnectTimeoutCheckTask();
                }
            } else if (System.currentTimeMillis() - startTime > TIMEOUT_MAX_TIME) {
                // Resetting startTime means that if pDialog is null, the next timeout check
                // happens only after another full 30 seconds.
                startTime = System.currentTimeMillis();
                llConnectBtn.setVisibility(View.INVISIBLE);

                if (pDialog != null) {
                    // The progress dialog is turned into a warning in place. Its confirm handler
                    // shows the button again, clears timeout and restores the connect look.
                    pDialog.setTitleText(getString(R.string.timeout))
                            .setContentText(getString(R.string.connection_timeout))
                            .setConfirmText(getString(R.string.dialog_ok))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    llConnectBtn.setVisibility(View.VISIBLE);
                                    timeout = false;
                                    setBtnToConnect();
                                    pDialog.dismissWithAnimation();
                                }
                            })
                            .changeAlertType(SweetAlertDialog.WARNING_TYPE);

                    // Set before the forced disconnect so the NOTCONNECTED update that follows
                    // does not call setBtnToConnect while the warning is up.
                    timeout = true;
                    Intent disconnectVPN = new Intent(ConnectActivity.this, DisconnectVPN.class);
                    disconnectVPN.putExtra(EXTRA_SHOWDIALOG, false);
                    startActivity(disconnectVPN);
                    stopConnectTimeoutCheckTask();
                }
            } else {
                mHandlerCheckTimeout.postDelayed(checkTimeoutTask, CHECK_INTERVAL);
            }
        }
    };

    /**
     * Every 500 ms, the list is rebuilt only when the number of score-sorted profiles differs from
     * the adapter's count. Edits that keep the count the same are not picked up here.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                Collection<VpnProfile> allvpn = getPM().getProfiles();
                TreeSet<VpnProfile> sortedset = new TreeSet<>(new VpnProfileComparator(SORT_METHOD_SCORE));
                sortedset.addAll(allvpn);
                if (mArrayadapter.getCount() != sortedset.size()) {
                    mArrayadapter.clear();
                    mArrayadapter.addAll(sortedset);
                    mArrayadapter.notifyDataSetChanged();
                }
            } finally {
                // Posting from finally keeps the polling loop alive even if reading the profiles
                // throws.
                mHandlerRefresh.postDelayed(refreshTask, REFRESH_INTERVAL);
            }
        }
    };

    /**
     * Used as the TreeSet ordering, so it also decides which profiles count as duplicates. Only the
     * same instance compares as 0; under SORT_METHOD_NAME, so do two profiles with the same name.
     */
    private static class VpnProfileComparator implements Comparator<VpnProfile> {

        /**
         * One of the SORT_METHOD_* values, fixed at construction.
         */
        private int mSortMethod;
        public VpnProfileComparator(int sortMethod) {
            mSortMethod = sortMethod;
        }

        @Override
        public int compare(VpnProfile lhs, VpnProfile rhs) {
            if (lhs == rhs)
                return 0;

            // A null on either side compares as -1. Because it is not 0, the TreeSet keeps it as a
            // separate element.
            if (lhs == null || rhs == null)
                return -1;

            // Compares display names, so the order follows the current locale's country names.
            // Equal names fall through to return 1 instead of 0.
            if (mSortMethod == SORT_METHOD_COUNTRY) {
                if (lhs.mCountryCode != null && rhs.mCountryCode != null) {
                    String countryl = getCountryNameFromCode(lhs.mCountryCode);
                    String countryr = getCountryNameFromCode(rhs.mCountryCode);

                    if (countryl.compareTo(countryr) != 0)
                        return countryl.compareTo(countryr);
                } else
                    return -1;
            } else if (mSortMethod == SORT_METHOD_NAME) {
                if (lhs.mName != null && rhs.mName != null)
                    return lhs.mName.compareTo(rhs.mName);
                else
                    return -1;
            } else if (mSortMethod == SORT_METHOD_SCORE) {
                // Profiles are ordered by mScore in ascending natural order. Equal scores fall
                // through to return 1, like equal country names, so neither profile is dropped.
                if (lhs.mScore != null && rhs.mScore != null) {
                    // compareTo is called only after both scores are checked for null. A missing
                    // score on either side returns -1.
                    if (lhs.mScore.compareTo(rhs.mScore) != 0)
                        return lhs.mScore.compareTo(rhs.mScore);
                } else
                    return -1;
            } else {
                // An unknown sort method orders every distinct pair as -1, so each profile is
                // still kept.
                return -1;
            }

            return 1;

        }
    }

    /**
     * Fires every hour. With RTC, the alarm does not wake the device. The PendingIntent is the same
     * on every onCreate, so the alarm replaces the previous one instead of adding a second.
     */
    private void startRepeatingService() {
        Intent myIntent = new Intent(this, RepeatingNotificationReceiver.class);
        // Request code 0 and no flags. getBroadcast returns the existing PendingIntent for an
        // equal intent, which is what lets the alarm replace the earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The first trigger time is now, so the first broadcast can come soon after onCreate.
        // Later ones follow at inexact hourly spacing.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    /**
     * Runs one refresh right away on the calling thread. That run then keeps itself going through
     * mHandlerRefresh.
     */
    private void startRefreshTask() {
        refreshTask.run();
    }

    /**
     * Only removes the pending post of refreshTask, which ends the repeating loop.
     */
    private void stopRefreshTask() {
        mHandlerRefresh.removeCallbacks(refreshTask);
    }

    private void initBannerAds() {
        // Loads a native express ad into the layout's ad view. The request marks the emulator and
        // one listed device as test devices. The listener callbacks are empty.
        NativeExpressAdView mAdView = (NativeExpressAdView) findViewById(R.id.nativeAdView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("BA31F283A7CD35C5AA47F2B0DE6F12DD")
                .build();

        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
    }
}
