// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle.model;

public final class PlayerConfig {
    private final int status;
    private final String customProperties;

    public PlayerConfig(int status, String customProperties) {
        this.status = status;
        this.customProperties = customProperties;
    }

    public int getStatus() { return status; }

    public String getCustomProperties() { return customProperties; }
}
