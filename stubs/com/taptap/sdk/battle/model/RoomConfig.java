// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle.model;

import java.util.Map;

public final class RoomConfig {
    private final int maxPlayers;
    private final String type, customProperties;

    /** The match parameters and the room's name are not used by the stand-in's matching. */
    public RoomConfig(int maxPlayers, String type, Map<String, String> matchParams, String name, String customProperties) {
        this.maxPlayers = maxPlayers;
        this.type = type;
        this.customProperties = customProperties;
    }

    public int getMaxPlayers() { return maxPlayers; }

    public String getType() { return type; }

    public String getCustomProperties() { return customProperties; }
}
