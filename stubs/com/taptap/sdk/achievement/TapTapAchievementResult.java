// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.achievement;

public final class TapTapAchievementResult {
    private final String achievementId;
    private final long currentSteps;

    TapTapAchievementResult(String achievementId, long currentSteps) {
        this.achievementId = achievementId;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId() { return achievementId; }

    public long getCurrentSteps() { return currentSteps; }
}
