// Stand-in for the TapTap SDK. Its services (sign-in, compliance, battle server, cloud save,
// leaderboards, achievements, community) live on TapTap's servers and apps, which can't be reached
// here, so each class in stubs/com/taptap does their work in this process. Replies are posted to
// the main looper, as if they came from the network.
package com.taptap.sdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

public final class TapTapSdk {
    private static final int MISSING_CLIENT = 100;
    private static final List<TapInitCallback> callbacks = new ArrayList<>();

    private TapTapSdk() { }

    public static void addInitCallback(TapInitCallback callback) { callbacks.add(callback); }

    public static void removeInitCallback(TapInitCallback callback) { callbacks.remove(callback); }

    public static void init(Activity activity, TapTapSdkOptions options, Object... moduleOptions) {
        boolean valid = !options.clientId.isEmpty() && !options.clientToken.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            // A copy, since callbacks remove themselves.
            for (TapInitCallback callback : new ArrayList<>(callbacks)) {
                if (valid) callback.onInitSuccess();
                else callback.onInitFail(MISSING_CLIENT, "client id or client token is empty");
            }
        });
    }
}
