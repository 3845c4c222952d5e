// Stand-in for the TapTap SDK, whose services can't be reached here (see core/TapTapSdk.java).
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception { }
