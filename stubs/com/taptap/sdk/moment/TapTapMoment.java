// Stand-in for the TapTap community (see core/TapTapSdk.java): there is no screen here, so the
// community reports that it opened and then that it closed.
package com.taptap.sdk.moment;

import android.os.Handler;
import android.os.Looper;

public final class TapTapMoment {
    private static final int OPENED = 30000, CLOSED = 30100;
    private static Callback callback;

    private TapTapMoment() { }

    public static void setCallback(Callback listener) { callback = listener; }

    public static void open() { openScene(""); }

    public static void openScene(String sceneId) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> report(OPENED, sceneId));
        main.post(() -> report(CLOSED, sceneId));
    }

    private static void report(int code, String sceneId) {
        if (callback != null) callback.onCallback(code, sceneId);
    }

    public interface Callback {
        void onCallback(int code, String message);
    }
}
