/*
 * Keeps every VPN profile in a map keyed by UUID string and mirrors it to one serialized file per
 * profile. getInstance builds the singleton and reads the files once. After that, saveProfile and
 * removeProfile change the map and the file together, and all reads come from the map. The last
 * connected profile is a separate static that lives only in memory.
 */
package com.zaltedor.openvpn.core;

import android.content.Context;

import com.zaltedor.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per process. Each profile is kept in the app's files dir as "UUID.vp", and the same
 * instances are handed out every time: the connect screen matches them by reference.
 */
public class ProfileManager {
    private static final String EXTENSION = ".vp";

    private static ProfileManager instance;
    private static VpnProfile mLastConnectedVpn;

    // Read by the UI thread while the download service writes it.
    private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    /**
     * Synchronized so that two first callers cannot both build and load an instance; the context
     * of the first call decides which files dir is read.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadVPNList(context);
        }
        return instance;
    }

    private void loadVPNList(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (!file.getName().endsWith(EXTENSION))
                continue;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(profile.getUUID().toString(), profile);
            } catch (IOException | ClassNotFoundException e) {
                VpnStatus.logInfo("Could not load " + file.getName() + ": " + e);
            }
        }
    }

    /**
     * A live view of the map: later saves and removals show through it, and its order is not
     * fixed.
     */
    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
        File file = new File(context.getFilesDir(), profile.getUUID() + EXTENSION);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStatus.logInfo("Could not save " + profile.getName() + ": " + e);
        }
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        new File(context.getFilesDir(), profile.getUUID() + EXTENSION).delete();
    }

    public VpnProfile get(String uuid) {
        // ConcurrentHashMap rejects null keys, hence the explicit check.
        return uuid == null ? null : profiles.get(uuid);
    }

    public VpnProfile getProfileByName(String name) {
        // When several profiles share a name, the first one met in the map's unspecified order is
        // returned.
        for (VpnProfile profile : profiles.values()) {
            if (profile.getName().equals(name))
                return profile;
        }
        return null;
    }

    public static VpnProfile getLastConnectedVpn() {
        return mLastConnectedVpn;
    }

    public static void setConnectedVpnProfile(VpnProfile profile) {
        mLastConnectedVpn = profile;
    }
}
