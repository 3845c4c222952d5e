// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle.model;

public final class PlayerInfo {
    private final String id, customProperties;
    private final int status;

    public PlayerInfo(String id, int status, String customProperties) {
        this.id = id;
        this.status = status;
        this.customProperties = customProperties;
    }

    public String getId() { return id; }

    public int getStatus() { return status; }

    public String getCustomProperties() { return customProperties; }
}
