// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.achievement;

public interface TapAchievementCallback {
    void onAchievementSuccess(int code, TapTapAchievementResult result);

    void onAchievementFailure(String achievementId, int code, String message);
}
