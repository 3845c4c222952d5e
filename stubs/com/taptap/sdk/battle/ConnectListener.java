// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle;

import com.taptap.sdk.battle.model.ErrorResponse;

public interface ConnectListener {
    void onSuccess(String playerId);

    void onFailure(ErrorResponse response);
}
