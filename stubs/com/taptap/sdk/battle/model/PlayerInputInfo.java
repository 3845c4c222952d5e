// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle.model;

public final class PlayerInputInfo {
    private final String playerId, data;

    public PlayerInputInfo(String playerId, String data) {
        this.playerId = playerId;
        this.data = data;
    }

    public String getPlayerId() { return playerId; }

    public String getData() { return data; }
}
