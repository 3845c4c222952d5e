// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle.model;

public final class FrameSyncInfo {
    private final RoomInfo roomInfo;
    private final long seed;

    public FrameSyncInfo(RoomInfo roomInfo, long seed) {
        this.roomInfo = roomInfo;
        this.seed = seed;
    }

    public RoomInfo getRoomInfo() { return roomInfo; }

    public long getSeed() { return seed; }
}
