// Stand-in for TapTap sign-in (see core/TapTapSdk.java), a sign-in service that is not rebuilt:
// the device has one sample player, who is signed in with a fresh token on every login.
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import java.util.UUID;

public final class TapTapLogin {
    private static TapTapAccount current;

    private TapTapLogin() { }

    /**
     * Scopes are ignored and only onSuccess is called here; TapTap sign-in can also cancel or
     * fail.
     */
    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        TapTapAccount account = new TapTapAccount("sample-open-id", "Sample Player",
            new TapTapAccount.AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
        new Handler(Looper.getMainLooper()).post(() -> {
            current = account;
            callback.onSuccess(account);
        });
    }

    public static TapTapAccount getCurrentTapAccount() { return current; }

    public static void logout() { current = null; }
}
