// Stand-in for the TapTap SDK's event options (see TapTapSdk.java); no events are sent here.
package com.taptap.sdk.core;

public final class TapTapEventOptions {
    public static final class Builder {
        public Builder enableTapTapEvent(boolean enable) { return this; }

        public Builder disableReflectionOAID(boolean disable) { return this; }

        public TapTapEventOptions build() { return new TapTapEventOptions(); }
    }
}
