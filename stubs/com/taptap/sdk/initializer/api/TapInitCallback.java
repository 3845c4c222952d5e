// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.initializer.api;

public interface TapInitCallback {
    void onInitSuccess();

    void onInitFail(int code, String message);
}
