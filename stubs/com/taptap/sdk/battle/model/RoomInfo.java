// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle.model;

import java.util.List;

public final class RoomInfo {
    private final String id, type, ownerId, customProperties;
    private final List<PlayerInfo> players;

    public RoomInfo(String id, String type, String ownerId, String customProperties, List<PlayerInfo> players) {
        this.id = id;
        this.type = type;
        this.ownerId = ownerId;
        this.customProperties = customProperties;
        this.players = players;
    }

    public String getId() { return id; }

    public String getType() { return type; }

    public String getOwnerId() { return ownerId; }

    public String getCustomProperties() { return customProperties; }

    public List<PlayerInfo> getPlayers() { return players; }
}
