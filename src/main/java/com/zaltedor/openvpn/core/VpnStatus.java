package com.zaltedor.openvpn.core;

import android.content.Context;

import com.zaltedor.openvpn.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    private static String mLastState = "NOPROCESS";
    private static String mLastStateMessage = "";
    private static int mLastStateResId = R.string.state_noprocess;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastLogMessage;

    /**
     * The new listener is sent the current state at once, so a screen that was paused sees what
     * changed meanwhile.
     */
    public static synchronized void addStateListener(StateListener sl) {
        stateListeners.add(sl);
        sl.updateState(mLastState, mLastStateMessage, mLastStateResId, mLastLevel);
    }

    public static void removeStateListener(StateListener sl) {
        stateListeners.remove(sl);
    }

    public static synchronized void updateStateString(String state, String message, int resId,
                                                      ConnectionStatus level) {
        mLastState = state;
        mLastStateMessage = message;
        mLastStateResId = resId;
        mLastLevel = level;
        for (StateListener sl : stateListeners)
            sl.updateState(state, message, resId, level);
    }

    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static synchronized void logInfo(String message) {
        mLastLogMessage = message;
    }

    /**
     * The engine's last line without its "yyyy-MM-dd HH:mm:ss " timestamp, or the localized text
     * of the current state before the engine has said anything.
     */
    public static synchronized String getLastCleanLogMessage(Context context) {
        if (mLastLogMessage == null)
            return context.getString(mLastStateResId);
        return mLastLogMessage.replaceFirst("^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ", "");
    }
}
