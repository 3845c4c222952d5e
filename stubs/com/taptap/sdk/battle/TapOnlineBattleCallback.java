// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle;

import com.taptap.sdk.battle.model.FrameData;
import com.taptap.sdk.battle.model.FrameSyncInfo;
import com.taptap.sdk.battle.model.PlayerInfo;

public interface TapOnlineBattleCallback {
    void onDisconnected(int code, String reason);

    void onBattleServiceError();

    void onPlayerEntered(String room, PlayerInfo player);

    void onPlayerLeft(String room, String newOwner, String playerId);

    void onPlayerOffline(String room, String ownerId, String playerId);

    void onPlayerKicked(String room, String reason);

    void onCustomMessageReceived(String from, String data);

    void onFrameSyncStarted(FrameSyncInfo sync);

    void onFrameReceived(FrameData frame);

    void onFrameSyncStopped(String room, int code, int reason);

    void onPlayerCustomPropertiesChanged(String player, String properties);

    void onPlayerCustomStatusChanged(String player, int status);

    void onRoomPropertiesChanged(String room, String properties, String owner);
}
