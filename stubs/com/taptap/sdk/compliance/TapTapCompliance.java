// Stand-in for TapTap's real-name compliance service (see core/TapTapSdk.java). Its verdict is 500
// (allowed) unless a test sets another code.
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TapTapCompliance {
    public static final int ALLOWED = 500;
    private static final List<TapTapComplianceCallback> callbacks = new ArrayList<>();
    private static int verdict = ALLOWED;

    private TapTapCompliance() { }

    public static void setVerdict(int code) { verdict = code; }

    public static void registerComplianceCallback(TapTapComplianceCallback callback) { callbacks.add(callback); }

    public static void unregisterComplianceCallback(TapTapComplianceCallback callback) { callbacks.remove(callback); }

    public static void startup(Activity activity, String openId) {
        int code = verdict;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (TapTapComplianceCallback callback : new ArrayList<>(callbacks))
                callback.onComplianceResult(code, Collections.emptyMap());
        });
    }

    /** No session is kept here, so there is nothing to end. */
    public static void exit() { }
}
