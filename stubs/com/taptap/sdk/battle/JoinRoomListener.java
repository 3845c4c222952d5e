// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle;

import com.taptap.sdk.battle.model.ErrorResponse;
import com.taptap.sdk.battle.model.RoomInfo;

public interface JoinRoomListener {
    void onSuccess(RoomInfo info);

    void onFailure(ErrorResponse response);
}
