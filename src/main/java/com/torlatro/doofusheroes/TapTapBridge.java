/*
 * Connects a Godot game on Android to the TapTap SDK for privacy consent, login with a compliance
 * check, achievements, leaderboards, community pages, cloud saves and an arena room. Calls from
 * Godot are posted to the UI thread, and results go back as JSON strings on the single "sdk_event"
 * signal, which is emitted on the render thread. Consent must be stored before login will start.
 * Login then runs SDK init once, then beginLogin, then beginCompliance, then handleCompliance. The
 * shared flags busy and request track the one login in flight, and complianceAllowed opens every
 * feature after it.
 */
package com.torlatro.doofusheroes;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.taptap.sdk.achievement.TapAchievementCallback;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.TapTapAchievementResult;
import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapEventOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard;
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.moment.TapTapMoment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TapTapBridge extends GodotPlugin {
    /**
     * POLICY_VERSION is compared for exact equality, so any other stored number counts as no
     * consent. CLOUD_MAX_BYTES bounds both the files sent for upload and the downloaded data.
     * CLOUD_VERSION_CHANGED is reported when a remote archive no longer matches what the caller
     * expected.
     */
    private static final int POLICY_VERSION = 3, CLOUD_MAX_BYTES = 10_000_000, CLOUD_VERSION_CHANGED = 409;
    /**
     * A smallestScreenWidthDp of 600 or more selects landscape; anything smaller selects portrait.
     */
    private static final int TABLET_MIN_DP = 600;
    /**
     * Cloud archive names are CLOUD_PREFIX plus the per-install slot id, and listing keeps only
     * archives whose names start with this prefix.
     */
    private static final String CLOUD_PREFIX = "nyaro_v1_", PRIVACY_PREFS = "game_privacy";
    private static final String ACCEPTED_POLICY = "accepted_version";
    private static final String BATTLE_LIKES_BOARD = "b8crpiqgcwwa2830t3";
    /**
     * Bound to the main looper, so the cloud timeout posted here runs on the same thread as the
     * other cloud steps.
     */
    private final Handler cloudHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a board id to the newest positive sync request id for that board. Example: syncing
     * board A with id 5 and then id 6 leaves A mapped to 6, so the result for 5 is dropped.
     */
    private final Map<String, Integer> leaderboardUploads = new HashMap<>();
    /**
     * ArenaRoom gets a sink for its events and a way to run work on the UI thread.
     */
    private final ArenaRoom arenaRoom = new ArenaRoom(this::arenaEvent, this::runOnUiThread);
    /**
     * Non-null while a cloud operation is pending; cloudSave refuses a second one until this is
     * cleared.
     */
    private CloudRequest cloudRequest;
    private TapInitCallback initCallback;
    private TapTapComplianceCallback complianceCallback;
    private TapTapLeaderboardCallback leaderboardCallback;
    private TapAchievementCallback achievementCallback;
    /**
     * Holds the id of the newest login call. It also marks the session when leaderboard scores are
     * submitted.
     */
    private int request;
    private boolean initializing, ready, busy, destroyed, requireInteractiveLogin, accountRestricted, complianceAllowed;
    /**
     * Kept only so that event() can remove the token from messages sent to Godot.
     */
    private String clientToken = "";

    public TapTapBridge(Godot godot) { super(godot); }

    @Override public String getPluginName() { return "DoofusTapTap"; }

    @UsedByGodot
    public boolean hasPrivacyConsent() {
        Activity activity = getActivity();
        // With no stored value the default 0 is read, which does not match POLICY_VERSION, so
        // there is no consent.
        return activity != null && activity.getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE)
            .getInt(ACCEPTED_POLICY, 0) == POLICY_VERSION;
    }

    @UsedByGodot
    public boolean acceptPrivacy() {
        Activity activity = getActivity();
        if (activity == null || destroyed) return false;
        // commit() writes synchronously, and its success is what Godot receives.
        boolean saved = activity.getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE).edit()
            .putInt(ACCEPTED_POLICY, POLICY_VERSION).commit();
        if (saved) Log.i("DoofusPrivacy", "consent_accepted");
        return saved;
    }

    @UsedByGodot
    public boolean revokePrivacy() {
        Activity activity = getActivity();
        if (activity == null) return false;
        // Only the stored key is removed and the flags are left unchanged. However, login and
        // cloudAllowed read consent again, so new logins and cloud operations are refused
        // afterwards.
        boolean removed = activity.getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE).edit()
            .remove(ACCEPTED_POLICY).commit();
        if (removed) Log.i("DoofusPrivacy", "consent_refused");
        return removed;
    }

    private void arenaEvent(JSONObject data) {
        // Serialized on the calling thread. The flags are checked again on the render thread, so
        // events stop once compliance ends.
        String text = data.toString();
        runOnRenderThread(() -> { if (!destroyed && complianceAllowed) emitSignal("sdk_event", text); });
    }

    @UsedByGodot
    public String arenaCredential() {
        // Empty means no arena access.
        if (destroyed || !complianceAllowed) return "";
        // Returns a JSON object with the kid and mac_key of the current access token. Any
        // exception yields "", which is the same as no access.
        try {
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            if (account == null || account.getAccessToken() == null) return "";
            JSONObject data = new JSONObject();
            data.put("kid", account.getAccessToken().getKid());
            data.put("mac_key", account.getAccessToken().getMacKey());
            return data.toString();
        } catch (Exception ignored) { return ""; }
    }
    /**
     * Each arena call hops to the UI thread and checks the flags again there, because they can
     * change between the call and the run.
     */
    @UsedByGodot public void arenaConnect() { runOnUiThread(() -> { if (!destroyed && complianceAllowed) arenaRoom.connect(); }); }
    @UsedByGodot public void arenaEnter(String mode, String room, int request) { runOnUiThread(() -> {
        if (!destroyed && complianceAllowed) arenaRoom.enter(mode, room, request);
    }); }
    @UsedByGodot public void arenaMatchPractice(String mode, int request) { runOnUiThread(() -> {
        if (!destroyed && complianceAllowed) arenaRoom.matchPractice(mode, request);
    }); }
    /**
     * This call has no flag check, so leaving still works after compliance has ended.
     */
    @UsedByGodot public void arenaLeave() { runOnUiThread(arenaRoom::leave); }
    @UsedByGodot public void arenaSend(String payload, String token) { runOnUiThread(() -> {
        if (!destroyed && complianceAllowed) arenaRoom.send(payload, token);
    }); }
    @UsedByGodot public void arenaLike() { runOnUiThread(() -> { if (!destroyed && complianceAllowed) arenaRoom.like(); }); }
    @UsedByGodot public void arenaFinishPractice(String mode, String token) { runOnUiThread(() -> {
        if (!destroyed && complianceAllowed) arenaRoom.finishPractice(mode, token);
    }); }

    @Override public View onMainCreate(Activity activity) {
        // Picks the orientation from the smallest width. If the current orientation differs, the
        // Godot surface is hidden until a layout with the matching shape arrives. Example: a phone
        // with smallestScreenWidthDp 411 that opens in landscape targets portrait, and it stays
        // hidden until a layout such as 1080x2400 arrives, where h > w.
        Configuration config = activity.getResources().getConfiguration();
        boolean tabletWindow = config.smallestScreenWidthDp >= TABLET_MIN_DP;
        activity.setRequestedOrientation(tabletWindow
            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keep the first surface off screen until Android reports the new orientation.
        int target = tabletWindow ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        if (config.orientation != target) {
            SurfaceView surface = getGodot().getRenderView().getView();
            surface.setVisibility(View.INVISIBLE);
            View.OnLayoutChangeListener reveal = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int l, int t, int r, int b,
                    int ol, int ot, int or, int ob) {
                    int w = r - l, h = b - t;
                    // Zero-size layouts are skipped, so only a real layout with the target shape
                    // reveals the surface.
                    if (w > 0 && h > 0 && (tabletWindow ? w > h : h > w)) {
                        view.removeOnLayoutChangeListener(this);
                        view.setVisibility(View.VISIBLE);
                    }
                }
            };
            surface.addOnLayoutChangeListener(reveal);
            // Fallback: if no matching layout arrives, the surface is shown anyway after 1500 ms
            // and the listener is dropped.
            surface.postDelayed(() -> { surface.removeOnLayoutChangeListener(reveal); surface.setVisibility(View.VISIBLE); }, 1_500);
        }
        return null; // Godot's own render view remains the visible surface.
    }
    @Override
    public Set<SignalInfo> getPluginSignals() { return Collections.singleton(new SignalInfo("sdk_event", String.class)); }

    /**
     * Builds the JSON for Godot with kind, request id, message, and also open_id and name when an
     * account is given. If building fails, the event is dropped. The log line adds the raw message
     * only for score_failed.
     */
    private void event(String kind, int id, String message, TapTapAccount account) {
        if (destroyed) return;
        JSONObject data = new JSONObject();
        try {
            data.put("kind", kind); data.put("request", id);
            String sanitized = message == null ? "" : message;
            if (!clientToken.isEmpty()) sanitized = sanitized.replace(clientToken, "<redacted>");
            // The token is redacted before truncating to 400 characters, so a cut can never leave
            // part of the token behind.
            data.put("message", sanitized.substring(0, Math.min(400, sanitized.length())));
            if (account != null) { data.put("open_id", account.getOpenId()); data.put("name", account.getName()); }
        } catch (Exception ignored) { return; }
        Log.i("DoofusTapTap", kind + " request=" + id + (kind.equals("score_failed") ? " " + message : ""));
        String text = data.toString();
        runOnRenderThread(() -> { if (!destroyed) emitSignal("sdk_event", text); });
    }

    @UsedByGodot
    public void login(String clientId, String token, int orientation, int id) {
        // A call made while busy or restricted returns with no event, so the earlier request keeps
        // its id.
        runOnUiThread(() -> {
            if (destroyed || busy || accountRestricted) return;
            // busy and request are set before the failure checks, because finishFailure reports
            // only when both match this id.
            busy = true; request = id; clientToken = token;
            Activity activity = getActivity();
            if (activity == null) { finishFailure(id, "登录界面尚未就绪，请重试。"); return; }
            if (!hasPrivacyConsent()) { finishFailure(id, "请先同意本游戏的隐私政策。"); return; }
            if (ready) { beginLogin(id); return; }
            // If init is already running, the call only records itself as the pending request. The
            // init callback starts login only when request still equals the id that began init.
            if (initializing) return;
            initializing = true;
            // The feature callbacks are registered inside the first successful init, and ready
            // stays true afterwards, so later logins skip straight to beginLogin.
            initCallback = new TapInitCallback() {
                @Override public void onInitSuccess() {
                    initializing = false; ready = true; TapTapSdk.removeInitCallback(this);
                    TapTapMoment.setCallback((code, result) -> {
                        // Only these two moment codes become events; any other code is ignored.
                        if (code == 30000)
                            event("community_opened", 0, "", null);
                        else if (code == 30100)
                            event("community_closed", 0, "", null);
                    });
                    leaderboardCallback = (code, result) -> {
                        // Any nonzero leaderboard code is reported as a display failure.
                        if (code != 0)
                            event("leaderboard_failed", 0, "排行榜暂时无法显示（" + code + "）。", null);
                    };
                    TapTapLeaderboard.registerLeaderboardCallback(leaderboardCallback);
                    achievementCallback = new TapAchievementCallback() {
                        @Override public void onAchievementSuccess(int code, TapTapAchievementResult result) {
                            // Only these two codes with a result produce an event;
                            // achievementEvent turns 70002 into a progress event.
                            if ((code == 70001 || code == 70002) && result != null)
                                achievementEvent(result.getAchievementId(), true, code,
                                    result.getCurrentSteps());
                        }
                        @Override public void onAchievementFailure(String id, int code, String message) {
                            // A failure that carries an achievement id is reported per
                            // achievement; one without an id is treated as the achievement view
                            // failing.
                            if (id != null && !id.isEmpty()) achievementEvent(id, false, code);
                            else event("achievement_view_failed", 0,
                                "TapTap 成就暂时无法打开（" + code + "）。", null);
                        }
                    };
                    TapTapAchievement.registerCallback(achievementCallback);
                    event("initialized", id, "", null);
                    if (busy && request == id) beginLogin(id);
                }
                @Override public void onInitFail(int code, String message) {
                    // ready stays false, so the next login call tries init again.
                    initializing = false; TapTapSdk.removeInitCallback(this);
                    finishFailure(id, "TapTap 初始化失败（" + code + "）：" + message);
                }
            };
            try {
                Log.i("DoofusPrivacy", "sdk_init_after_consent");
                TapTapSdk.addInitCallback(initCallback);
                TapTapSdkOptions options = new TapTapSdkOptions(clientId, token, 0);
                options.setScreenOrientation(orientation); options.setEnableLog(false);
                TapTapEventOptions eventOptions = new TapTapEventOptions.Builder()
                    .enableTapTapEvent(false).disableReflectionOAID(true).build();
                TapTapSdk.init(activity, options, new TapTapAchievementOptions(false),
                    new TapTapComplianceOptions(true, false), eventOptions);
            } catch (Throwable error) {
                // initializing is reset so that a later login can retry init instead of waiting
                // forever.
                initializing = false;
                if (initCallback != null) TapTapSdk.removeInitCallback(initCallback);
                finishFailure(id, "TapTap 服务暂时无法启动，请重试。");
            }
        });
    }

    private void beginLogin(int id) {
        if (!busy || request != id || destroyed) return;
        try {
            // After a logout, requireInteractiveLogin skips the cached account, so the player must
            // go through the TapTap login screen again.
            TapTapAccount account = requireInteractiveLogin ? null : TapTapLogin.getCurrentTapAccount();
            if (account != null && account.getOpenId() != null && !account.getOpenId().isEmpty()) {
                beginCompliance(id, account);
                return;
            }
            TapTapLogin.loginWithScopes(getActivity(), new String[]{"public_profile"},
                new TapTapCallback<TapTapAccount>() {
                    @Override public void onSuccess(TapTapAccount tapAccount) {
                        // Results for a request that was superseded or already finished are
                        // ignored.
                        if (!busy || request != id) return;
                        if (tapAccount == null || tapAccount.getOpenId() == null || tapAccount.getOpenId().isEmpty())
                            finishFailure(id, "未能获取登录信息，请重试。");
                        else runOnUiThread(() -> beginCompliance(id, tapAccount));
                    }
                    @Override public void onCancel() {
                        // Cancelling gets its own kind with no message, and busy is cleared so the
                        // player can try again.
                        if (busy && request == id) { busy = false; event("login_cancelled", id, "", null); }
                    }
                    @Override public void onFail(TapTapException error) {
                        finishFailure(id, error == null ? "TapTap 登录失败，请重试。" : error.getMessage());
                    }
                });
        } catch (Throwable error) { finishFailure(id, "TapTap 登录暂时不可用，请重试。"); }
    }

    private void beginCompliance(int id, TapTapAccount account) {
        if (!busy || request != id || destroyed) return;
        try {
            // A repeated login ends the previous compliance session before starting a new one.
            if (complianceCallback != null) {
                TapTapCompliance.unregisterComplianceCallback(complianceCallback); TapTapCompliance.exit();
            }
            complianceCallback = new TapTapComplianceCallback() {
                @Override public void onComplianceResult(int code, Map<String, ?> extra) {
                    runOnUiThread(() -> {
                        // Stale events must not mutate a newer session.
                        if (destroyed || request != id || complianceCallback != this) return;
                        handleCompliance(id, account, code);
                    });
                }
            };
            TapTapCompliance.registerComplianceCallback(complianceCallback);
            TapTapCompliance.startup(getActivity(), account.getOpenId());
        } catch (Throwable error) {
            // stopCompliance clears complianceCallback, so a late result from the failed session
            // fails the complianceCallback != this check.
            stopCompliance();
            finishFailure(id, "TapTap 实名验证暂时无法启动，请重试。");
        }
    }

    private void handleCompliance(int id, TapTapAccount account, int code) {
        // Only code 500 grants access and ends the login. Codes 1030, 1050 and 1100 restrict the
        // account, 1000 and 1001 log out, and 1200 and 9002 stop the session for a retry. Any
        // other code is ignored and leaves busy set.
        switch (code) {
            case 500 -> {
                // The guard keeps a repeated code 500 from sending a second login_success once
                // busy is false.
                if (busy && !accountRestricted) {
                    complianceAllowed = true; requireInteractiveLogin = false; busy = false;
                    event("login_success", id, "", account);
                }
            }
            case 1030 -> blockAccount(id, "当前账号不在允许游玩的时段。");
            case 1050 -> blockAccount(id, "当前账号的可游玩时长已用完。");
            case 1100 -> blockAccount(id, "当前账号未达到游玩年龄要求。");
            case 1000 -> clearLoginSession(id, false);
            case 1001 -> clearLoginSession(id, true);
            case 1200, 9002 -> {
                stopCompliance(); busy = false;
                event("compliance_retry", id, code == 9002
                    ? "已关闭实名验证，点击可重试。" : "TapTap 实名验证暂时无法完成，请重试。", null);
            }
            default -> { }
        }
    }

    private void blockAccount(int id, String message) {
        // The compliance session stays registered and request keeps this id. accountRestricted
        // blocks later login calls until switchAccount with the same id clears it.
        complianceAllowed = false; busy = false; accountRestricted = true;
        event("compliance_blocked", id, message, null);
    }

    private void stopCompliance() {
        // Closes everything that compliance gates: the feature flag, pending leaderboard ids and
        // the arena connection.
        complianceAllowed = false; leaderboardUploads.clear(); arenaRoom.disconnect();
        TapTapComplianceCallback callback = complianceCallback;
        // The field is cleared before the SDK calls, so a repeated stop returns early. Each
        // cleanup step has its own catch, so one failure does not skip the other.
        complianceCallback = null;
        if (callback == null) return;
        try { TapTapCompliance.unregisterComplianceCallback(callback); }
        catch (Exception ignored) { Log.w("DoofusTapTap", "Compliance callback cleanup failed"); }
        try { TapTapCompliance.exit(); }
        catch (Exception ignored) { Log.w("DoofusTapTap", "Compliance session cleanup failed"); }
    }

    private void clearLoginSession(int id, boolean showAccountSelection) {
        // accountRestricted is cleared so that the next login is accepted, and
        // requireInteractiveLogin forces the login screen instead of the cached account.
        stopCompliance(); requireInteractiveLogin = true; accountRestricted = false; busy = false;
        try { TapTapLogin.logout(); }
        catch (Exception ignored) { Log.w("DoofusTapTap", "TapTap logout failed"); }
        // The player has to log in again; if the old account is still shown, it must be switched in the TapTap client.
        event(showAccountSelection ? "account_switch" : "account_exited", id,
            showAccountSelection ? "请重新登录。若仍显示旧账号，请先在 TapTap 客户端切换。" : "已退出 TapTap 登录，可重新登录。", null);
    }

    @UsedByGodot
    public void switchAccount(int id) {
        runOnUiThread(() -> {
            // Only the restricted login's own id can trigger the switch; a mismatched id does
            // nothing.
            if (!destroyed && request == id && accountRestricted) clearLoginSession(id, true);
        });
    }

    private void finishFailure(int id, String message) {
        // Reports only for the matching in-flight request, so failures from stale callbacks are
        // silent.
        if (busy && request == id) { busy = false; event("login_failed", id, message, null); }
    }

    @UsedByGodot
    public void unlockAchievement(String achievementId) {
        runOnUiThread(() -> {
            // Ids must be 1 to 40 ASCII letters or digits; any other id is dropped without an
            // event.
            if (destroyed || achievementId == null || !achievementId.matches("[A-Za-z0-9]{1,40}")) return;
            try {
                if (!complianceAllowed || TapTapLogin.getCurrentTapAccount() == null)
                    achievementEvent(achievementId, false, 80002);
                else TapTapAchievement.unlock(achievementId);
            } catch (Throwable error) {
                achievementEvent(achievementId, false, 80100);
            }
        });
    }

    private void achievementEvent(String achievementId, boolean synced, int code) {
        // Events without step data report current_steps as 0.
        achievementEvent(achievementId, synced, code, 0);
    }

    private void achievementEvent(String achievementId, boolean synced, int code, long currentSteps) {
        if (destroyed || achievementId == null || !achievementId.matches("[A-Za-z0-9]{1,40}")) return;
        // Code 70002 is always a progress event, whatever synced is. Example: unlock code 70001
        // with synced true gives achievement_synced, and local code 80002 gives
        // achievement_failed.
        String kind = code == 70002
            ? "achievement_progress"
            : synced ? "achievement_synced" : "achievement_failed";
        JSONObject data = new JSONObject();
        try {
            data.put("kind", kind); data.put("achievement_id", achievementId);
            data.put("code", code); data.put("current_steps", currentSteps);
        }
        catch (Exception ignored) { return; }
        Log.i("DoofusTapTap", kind + " " + achievementId + " code=" + code + " steps=" + currentSteps);
        String text = data.toString();
        runOnRenderThread(() -> { if (!destroyed) emitSignal("sdk_event", text); });
    }

    @UsedByGodot
    public void incrementAchievement(String achievementId, int steps, int displayedProgress, int targetProgress) {
        runOnUiThread(() -> {
            // steps must be from 1 to 100,000,000. displayedProgress and targetProgress are used
            // only in the not-sent event, so Godot can restore its display.
            if (destroyed || achievementId == null || !achievementId.matches("[A-Za-z0-9]{1,40}")
                    || steps < 1 || steps > 100_000_000) return;
            try {
                if (!complianceAllowed || TapTapLogin.getCurrentTapAccount() == null) {
                    // Without a TapTap session the progress is not sent; Godot is told instead.
                    JSONObject data = new JSONObject();
                    data.put("kind", "achievement_progress_not_sent");
                    data.put("achievement_id", achievementId);
                    data.put("previous", displayedProgress);
                    data.put("target", targetProgress);
                    String text = data.toString();
                    runOnRenderThread(() -> { if (!destroyed) emitSignal("sdk_event", text); });
                }
                else TapTapAchievement.increment(achievementId, steps);
            } catch (Throwable error) {
                achievementEvent(achievementId, false, 80100);
            }
        });
    }

    private boolean cloudAllowed(String openId) {
        if (destroyed || !complianceAllowed || !hasPrivacyConsent() || getActivity() == null) return false;
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        // The openId sent with the request must match the current account, so a request made under
        // an earlier account fails here.
        return account != null && !openId.isEmpty() && openId.equals(account.getOpenId());
    }

    private String cloudSlot() throws IOException {
        // The slot file sits in the no-backup directory, which Android leaves out of automatic
        // backups, so a fresh install generates its own id.
        AtomicFile slot = new AtomicFile(new File(getActivity().getNoBackupFilesDir(), "nyaro-cloud-slot"));
        if (slot.getBaseFile().exists()) {
            String id = new String(slot.readFully(), StandardCharsets.US_ASCII);
            // Only a 36-character string of lowercase hex digits and dashes is reused. Anything
            // else is replaced by a new UUID written over it.
            if (id.matches("[a-f0-9-]{36}")) return CLOUD_PREFIX + id;
        }
        String id = UUID.randomUUID().toString();
        FileOutputStream output = slot.startWrite();
        try { output.write(id.getBytes(StandardCharsets.US_ASCII)); slot.finishWrite(output); }
        catch (IOException error) { slot.failWrite(output); throw error; }
        return CLOUD_PREFIX + id;
    }

    private void cloudEvent(int id, String status, Object result) {
        Log.i("DoofusCloudSave", "request=" + id + " result=" + status
            + ("failed".equals(status) ? " code=" + result : ""));
        JSONObject data = new JSONObject();
        try { data.put("kind", "cloud_save"); data.put("request", id); data.put("status", status); data.put("data", result); }
        catch (Exception ignored) { return; }
        String text = data.toString();
        runOnRenderThread(() -> { if (!destroyed) emitSignal("sdk_event", text); });
    }

    @UsedByGodot
    public void cloudSave(String operation, String openId, int id, String uuid, String fileId,
            String localPath, String summary, String extra) {
        runOnUiThread(() -> {
            // A refused call reports failure without touching cloudRequest, so an operation
            // already in flight continues.
            if (!cloudAllowed(openId) || cloudRequest != null) { cloudEvent(id, "failed", 0); return; }
            CloudRequest active = null;
            try {
                String slot = cloudSlot();
                active = new CloudRequest(id, operation, openId, slot, localPath, uuid, fileId,
                    summary, extra);
                cloudRequest = active;
                // This status callback is removed again in complete, whichever way the request
                // ends.
                TapTapCloudSave.registerCloudSaveCallback(active.status);
                switch (operation) {
                    case "list" -> TapTapCloudSave.getArchiveList(active);
                    case "download" -> TapTapCloudSave.getArchiveData(uuid, fileId, active);
                    case "upload", "replace" -> {
                        File source = new File(localPath);
                        // Missing, empty or oversized source files fail before any network call.
                        if (!source.isFile() || source.length() == 0 || source.length() > CLOUD_MAX_BYTES) {
                            active.complete("failed", 0); return;
                        }
                        // Only an upload without a uuid creates a new archive. An update, or any
                        // replace, first fetches the list and checks it in updateFromList.
                        if (uuid.isEmpty() && "upload".equals(operation))
                            TapTapCloudSave.createArchive(active.metadata(slot), localPath, null, active);
                        else TapTapCloudSave.getArchiveList(active);
                    }
                    default -> { active.complete("failed", 0); return; }
                }
                // Only a request that is still pending gets the timeout.
                if (cloudRequest == active)
                    cloudHandler.postDelayed(active.timeout, 45_000);
            } catch (Throwable error) {
                // If the request object exists, it is completed so its status callback and field
                // are cleared; otherwise only an event is sent.
                if (active != null) active.complete("failed", 0);
                else cloudEvent(id, "failed", 0);
            }
        });
    }

    @UsedByGodot
    public void openAchievements() {
        runOnUiThread(() -> {
            if (!complianceAllowed || destroyed || getActivity() == null) {
                // Fails with an event rather than silently, so the game can show the message.
                event("achievement_view_failed", 0, "TapTap 成就服务尚未就绪。", null);
                return;
            }
            try { TapTapAchievement.showAchievements(); }
            catch (Throwable error) {
                event("achievement_view_failed", 0, "TapTap 成就暂时无法打开，请重试。", null);
            }
        });
    }

    @UsedByGodot
    public void openCommunity(String sceneId) {
        runOnUiThread(() -> {
            if (!complianceAllowed || destroyed) {
                event("community_failed", 0, "TapTap 社区尚未就绪。", null);
                return;
            }
            try {
                // A null or empty scene id opens the main community page instead of a scene.
                if (sceneId == null || sceneId.isEmpty()) TapTapMoment.open();
                else TapTapMoment.openScene(sceneId);
            } catch (Throwable error) {
                event("community_failed", 0, "暂时无法打开 TapTap 社区，请重试。", null);
            }
        });
    }

    @UsedByGodot
    public void openLeaderboard(String boardId) {
        runOnUiThread(() -> {
            if (!complianceAllowed || destroyed || getActivity() == null) {
                event("leaderboard_failed", 0, "排行榜服务尚未就绪。", null);
                return;
            }
            try {
                // The board id is passed as given, with the fixed collection argument "public".
                TapTapLeaderboard.openLeaderboard(getActivity(), boardId, "public");
            } catch (Throwable error) {
                event("leaderboard_failed", 0, "暂时无法打开排行榜，请重试。", null);
            }
        });
    }

    @UsedByGodot
    public void submitBattleLikes(int delta) {
        runOnUiThread(() -> {
            // Non-positive deltas are ignored. Submitting with id 0 creates no map entry and no
            // score event, so only a log line records the result.
            if (!complianceAllowed || destroyed || delta <= 0) return;
            Log.i("DoofusTapTap", "leaderboard submit board=" + BATTLE_LIKES_BOARD + " delta=" + delta);
            submitLeaderboardScore(BATTLE_LIKES_BOARD, delta, 0, request);
        });
    }

    @UsedByGodot
    public void syncLeaderboardScore(String boardId, String scoreText, int requestId) {
        runOnUiThread(() -> {
            if (!complianceAllowed || destroyed) {
                event("score_failed", requestId, "排行榜服务尚未就绪。", null);
                return;
            }
            final long score;
            try { score = Long.parseLong(scoreText); }
            catch (NumberFormatException error) {
                event("score_failed", requestId, "排行榜分值无效。", null);
                return;
            }
            // Only positive ids are tracked. A newer sync for the same board replaces the older
            // id, whose result is then dropped.
            if (requestId > 0) leaderboardUploads.put(boardId, requestId);
            submitLeaderboardScore(boardId, score, requestId, request);
        });
    }

    private void submitLeaderboardScore(String board, long score, int id, int loginRequest) {
        // SDK callbacks hop to the UI thread. A synchronous exception completes directly, because
        // callers already run on the UI thread.
        try { TapTapLeaderboard.submitScores(
                Collections.singletonList(new SubmitScoresRequest.ScoreItem(board, score)),
                new ITapTapLeaderboardResponseCallback<SubmitScoresResponse>() {
                    @Override public void onSuccess(SubmitScoresResponse response) {
                        runOnUiThread(() -> completeLeaderboardScore(board, id, loginRequest, true, "", score));
                    }
                    @Override public void onFailure(int code, String ignored) {
                        runOnUiThread(() -> completeLeaderboardScore(board, id, loginRequest, false,
                            "成绩上传暂不可用（" + code + "）。", 0));
                    }
                });
        } catch (Throwable error) {
            completeLeaderboardScore(board, id, loginRequest, false, "成绩上传暂不可用。", 0);
        }
    }

    private void completeLeaderboardScore(String board, int id, int loginRequest,
            boolean success, String message, long score) {
        // remove(board, id) succeeds only while the board still maps to this id, so results for
        // superseded ids or for ids cleared by stopCompliance stop here.
        if (id > 0 && !leaderboardUploads.remove(board, id)) return;
        // loginRequest is the login request id captured at submit time. Once a later login
        // changes request, results from the earlier session are dropped.
        if (destroyed || !complianceAllowed || request != loginRequest) return;
        if (success) Log.i("DoofusTapTap", "leaderboard accepted board=" + board + " submitted=" + score);
        else Log.w("DoofusTapTap", "leaderboard failed board=" + board + " request=" + id + " " + message);
        // Only tracked submissions, with a positive id, report back to Godot.
        if (id > 0) event(success ? "score_synced" : "score_failed", id, message, null);
    }

    @Override
    public void onMainDestroy() {
        // destroyed is set first, so lambdas already queued for either thread return without
        // emitting.
        destroyed = true;
        if (cloudRequest != null) {
            cloudHandler.removeCallbacks(cloudRequest.timeout);
            TapTapCloudSave.unregisterCloudSaveCallback(cloudRequest.status);
            // A pending cloud request is dropped here without sending its result.
            cloudRequest = null;
        }
        stopCompliance();
        if (initCallback != null) TapTapSdk.removeInitCallback(initCallback);
        // The moment callback is set only on successful init, so it is cleared only when ready is
        // true.
        if (ready) TapTapMoment.setCallback(null);
        if (leaderboardCallback != null)
            TapTapLeaderboard.unregisterLeaderboardCallback(leaderboardCallback);
        if (achievementCallback != null) TapTapAchievement.unregisterCallback(achievementCallback);
        super.onMainDestroy();
    }

    /**
     * One object acts as the SDK request callback, the status callback and the timeout. Whichever
     * of result, error or timeout reaches complete first wins, and the others find cloudRequest
     * changed.
     */
    private final class CloudRequest implements TapCloudSaveRequestCallback {
        final int id; final String operation, openId, slot, path, uuid, fileId;
        final String summary, extra;
        /**
         * Status errors are moved to the UI thread through finish before completing.
         */
        final TapCloudSaveCallback status = code -> finish("failed", code);
        /**
         * The timeout is posted on the main looper and so calls complete directly.
         */
        final Runnable timeout = () -> complete("failed", 0);

        CloudRequest(int id, String operation, String openId, String slot, String path,
                String uuid, String fileId, String summary, String extra) {
            this.id = id; this.operation = operation; this.openId = openId; this.slot = slot;
            this.path = path; this.uuid = uuid; this.fileId = fileId; this.summary = summary;
            this.extra = extra;
        }

        void finish(String status, Object result) {
            runOnUiThread(() -> complete(status, result));
        }

        void complete(String status, Object result) {
            if (cloudRequest != this) return;
            cloudRequest = null;
            cloudHandler.removeCallbacks(timeout);
            TapTapCloudSave.unregisterCloudSaveCallback(this.status);
            // If the account changed or consent was withdrawn meanwhile, the real result is
            // replaced by a failure with code 300001.
            if (cloudAllowed(openId)) cloudEvent(id, status, result);
            else cloudEvent(id, "failed", 300001);
        }

        @Override public void onArchiveListResult(List<ArchiveData> list) {
            // For upload and replace, the list is only a check before updating; only a list
            // request returns it to Godot.
            if ("upload".equals(operation) || "replace".equals(operation)) {
                // Continue the upload on the UI thread, not inside the SDK callback.
                runOnUiThread(() -> updateFromList(list));
                return;
            }
            JSONArray result = new JSONArray();
            try {
                for (ArchiveData item : list) {
                    // Archives that do not carry CLOUD_PREFIX are skipped. owned marks the archive
                    // whose name is this install's slot.
                    if (!item.getName().startsWith(CLOUD_PREFIX)) continue;
                    JSONObject value = new JSONObject(); value.put("uuid", item.getUuid());
                    value.put("file_id", item.getFileId());
                    value.put("summary", item.getSummary()); value.put("modified", item.getModifiedTime());
                    value.put("extra", item.getExtra()); value.put("owned", slot.equals(item.getName()));
                    result.put(value);
                }
                finish("listed", result);
            } catch (Exception error) { finish("failed", 0); }
        }

        private ArchiveMetadata metadata(String name) {
            // Playtime is always sent as 0, while summary and extra come from the Godot call.
            return new ArchiveMetadata.Builder().setName(name).setSummary(summary).setExtra(extra)
                .setPlaytime(0).build();
        }

        private void updateFromList(List<ArchiveData> list) {
            if (cloudRequest != this) return;
            if (!cloudAllowed(openId)) { complete("failed", 300001); return; }
            try {
                // The remote archive must still have the caller's fileId. For upload it must also
                // belong to this slot, while replace may update another slot's archive and keeps
                // that archive's name. Example: if a fileId changed on another device, the loop
                // breaks and 409 is reported.
                for (ArchiveData remote : list) if (uuid.equals(remote.getUuid())) {
                    if (!fileId.equals(remote.getFileId()) || (!slot.equals(remote.getName())
                            && !"replace".equals(operation))) break;
                    TapTapCloudSave.updateArchive(uuid, metadata(remote.getName()), path, null, this);
                    return;
                }
                complete("failed", CLOUD_VERSION_CHANGED);
            } catch (Throwable error) { complete("failed", 0); }
        }

        @Override public void onArchiveDataResult(byte[] data) {
            runOnUiThread(() -> {
                if (cloudRequest != this) return;
                // Empty or oversized downloads are refused before anything is written to path.
                if (!cloudAllowed(openId) || data.length == 0 || data.length > CLOUD_MAX_BYTES)
                { complete("failed", 0); return; }
                // FileOutputStream truncates path, so the file holds exactly the downloaded bytes
                // when this succeeds.
                try (FileOutputStream output = new FileOutputStream(path)) { output.write(data); }
                catch (IOException error) { complete("failed", 0); return; }
                complete("downloaded", 0);
            });
        }

        @Override public void onArchiveCreated(ArchiveData archive) { uploaded(archive); }
        @Override public void onArchiveUpdated(ArchiveData archive) { uploaded(archive); }

        private void uploaded(ArchiveData archive) {
            // The new uuid and file_id are returned so that the next update can pass them as its
            // expected version.
            JSONObject result = new JSONObject();
            try {
                result.put("uuid", archive.getUuid()); result.put("file_id", archive.getFileId());
                result.put("owned", slot.equals(archive.getName())); finish("uploaded", result);
            } catch (Exception error) { finish("failed", 0); }
        }

        /**
         * Nothing in this class requests covers or deletions, so these callbacks do nothing.
         */
        @Override public void onArchiveCoverResult(byte[] cover) {}
        @Override public void onArchiveDeleted(ArchiveData archive) {}
        /**
         * SDK request errors pass their code through to Godot as a failed result.
         */
        @Override public void onRequestError(int code, String ignored) { finish("failed", code); }
    }
}
