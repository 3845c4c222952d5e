// Stand-in for the TapTap SDK's compliance options (see core/TapTapSdk.java).
package com.taptap.sdk.compliance.option;

public final class TapTapComplianceOptions {
    /**
     * Both flags are ignored here, unlike the TapTap SDK.
     */
    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) { }
}
