// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.battle.model;

public final class ErrorResponse {
    private final int code;

    public ErrorResponse(int code) { this.code = code; }

    public int getCode() { return code; }
}
