package com.zaltedor.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mName;
    // Lower case, as the country flag drawables are named.
    public String mCountryCode;
    public Long mScore;
    // The OpenVPN config text that the engine runs.
    public String mConfig;

    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
