// Stand-in for the TapTap SDK's options (see TapTapSdk.java); there is no screen or SDK log here.
package com.taptap.sdk.core;

public final class TapTapSdkOptions {
    final String clientId, clientToken;

    /**
     * The region is ignored here; the TapTap SDK uses it to choose its servers.
     */
    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }

    public void setScreenOrientation(int orientation) { }

    public void setEnableLog(boolean enable) { }
}
