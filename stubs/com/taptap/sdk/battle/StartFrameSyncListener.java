// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle;

import com.taptap.sdk.battle.model.ErrorResponse;

public interface StartFrameSyncListener {
    void onSuccess();

    void onFailure(ErrorResponse response);
}
