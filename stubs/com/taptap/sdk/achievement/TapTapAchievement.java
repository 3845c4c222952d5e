// Stand-in for TapTap's achievement service (see core/TapTapSdk.java): it keeps each
// achievement's steps for the process and has no achievement screen.
package com.taptap.sdk.achievement;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TapTapAchievement {
    private static final int UNLOCKED = 70001, PROGRESS = 70002;
    private static final List<TapAchievementCallback> callbacks = new ArrayList<>();
    private static final Map<String, Long> steps = new HashMap<>();

    private TapTapAchievement() { }

    public static void registerCallback(TapAchievementCallback callback) { callbacks.add(callback); }

    public static void unregisterCallback(TapAchievementCallback callback) { callbacks.remove(callback); }

    public static void unlock(String id) { answer(UNLOCKED, new TapTapAchievementResult(id, steps.getOrDefault(id, 0L))); }

    public static void increment(String id, int added) {
        answer(PROGRESS, new TapTapAchievementResult(id, steps.merge(id, (long) added, Long::sum)));
    }

    public static void showAchievements() { Log.i("TapTapAchievement", "no achievement screen here"); }

    private static void answer(int code, TapTapAchievementResult result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (TapAchievementCallback callback : new ArrayList<>(callbacks)) callback.onAchievementSuccess(code, result);
        });
    }
}
