// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.leaderboard.data.request;

public final class SubmitScoresRequest {
    public static final class ScoreItem {
        private final String leaderboardId;
        private final long score;

        public ScoreItem(String leaderboardId, long score) {
            this.leaderboardId = leaderboardId;
            this.score = score;
        }

        public String getLeaderboardId() { return leaderboardId; }

        public long getScore() { return score; }
    }
}
