// Stand-in for the TapTap SDK's achievement options (see core/TapTapSdk.java); nothing here shows a toast.
package com.taptap.sdk.achievement.options;

public final class TapTapAchievementOptions {
    public TapTapAchievementOptions(boolean enableToast) { }
}
