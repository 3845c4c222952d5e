// Stand-in for TapTap's leaderboard service (see core/TapTapSdk.java): it keeps each board's last
// submitted score for the process and has no leaderboard screen.
package com.taptap.sdk.leaderboard.androidx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TapTapLeaderboard {
    private static final int NO_BOARD = 400;
    private static final List<TapTapLeaderboardCallback> callbacks = new ArrayList<>();
    private static final Map<String, Long> scores = new HashMap<>();

    private TapTapLeaderboard() { }

    public static void registerLeaderboardCallback(TapTapLeaderboardCallback callback) { callbacks.add(callback); }

    public static void unregisterLeaderboardCallback(TapTapLeaderboardCallback callback) { callbacks.remove(callback); }

    public static void submitScores(List<SubmitScoresRequest.ScoreItem> items,
            ITapTapLeaderboardResponseCallback<SubmitScoresResponse> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        for (SubmitScoresRequest.ScoreItem item : items) {
            if (item.getLeaderboardId().isEmpty()) {
                main.post(() -> callback.onFailure(NO_BOARD, "leaderboard id is empty"));
                return;
            }
        }
        for (SubmitScoresRequest.ScoreItem item : items) scores.put(item.getLeaderboardId(), item.getScore());
        main.post(() -> callback.onSuccess(new SubmitScoresResponse()));
    }

    public static void openLeaderboard(Activity activity, String boardId, String collection) {
        if (!boardId.isEmpty()) {
            Log.i("TapTapLeaderboard", "no leaderboard screen here: " + boardId + " " + collection);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (TapTapLeaderboardCallback callback : new ArrayList<>(callbacks))
                callback.onLeaderboardResult(NO_BOARD, "leaderboard id is empty");
        });
    }
}
