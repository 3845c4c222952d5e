// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.leaderboard.data.response;

public final class SubmitScoresResponse { }
