// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.leaderboard.callback;

public interface ITapTapLeaderboardResponseCallback<T> {
    void onSuccess(T response);

    void onFailure(int code, String message);
}
