// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle.model;

public final class CreateRoomConfig {
    private final RoomConfig roomConfig;
    private final PlayerConfig playerConfig;

    public CreateRoomConfig(RoomConfig roomConfig, PlayerConfig playerConfig) {
        this.roomConfig = roomConfig;
        this.playerConfig = playerConfig;
    }

    public RoomConfig getRoomConfig() { return roomConfig; }

    public PlayerConfig getPlayerConfig() { return playerConfig; }
}
