// Stand-in for the TapTap SDK's signed-in account (see core/TapTapSdk.java).
package com.taptap.sdk.login;

/**
 * Unlike the TapTap SDK's account, this stub has no union id or avatar.
 */
public final class TapTapAccount {
    private final String openId, name;
    private final AccessToken accessToken;

    TapTapAccount(String openId, String name, AccessToken accessToken) {
        this.openId = openId;
        this.name = name;
        this.accessToken = accessToken;
    }

    public String getOpenId() { return openId; }

    public String getName() { return name; }

    public AccessToken getAccessToken() { return accessToken; }

    public static final class AccessToken {
        private final String kid, macKey;

        AccessToken(String kid, String macKey) {
            this.kid = kid;
            this.macKey = macKey;
        }

        public String getKid() { return kid; }

        public String getMacKey() { return macKey; }
    }
}
