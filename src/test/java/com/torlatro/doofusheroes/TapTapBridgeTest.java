/*
 * Checks TapTapBridge by collecting the first argument of each signal, parsed as a JSON object, in
 * events, then comparing kind fields and request ids. Replies arrive through the Robolectric main
 * looper, so tests call idle() before reading events. The login helper accepts privacy first,
 * because login fails without consent. setUp resets the compliance verdict and the login session
 * through static calls, whose state outlasts a single test, then builds a fresh activity, Godot
 * and bridge. tearDown calls onMainDestroy.
 */
package com.torlatro.doofusheroes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.godotengine.godot.Godot;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TapTapBridgeTest {
    private final List<JSONObject> events = new ArrayList<>();
    private Activity activity;
    private Godot godot;
    private TapTapBridge bridge;

    @Before
    public void setUp() {
        TapTapCompliance.setVerdict(TapTapCompliance.ALLOWED);
        TapTapLogin.logout();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        godot = new Godot(activity);
        godot.setSignalListener((name, args) -> {
            // Each signal must carry a JSON object string as its first argument. Anything else
            // fails the test through AssertionError instead of being skipped.
            try { events.add(new JSONObject((String) args[0])); }
            catch (Exception error) { throw new AssertionError(error); }
        });
        bridge = new TapTapBridge(godot);
    }

    @After
    public void tearDown() { bridge.onMainDestroy(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private List<String> kinds() {
        return events.stream().map(event -> event.optString("kind")).collect(Collectors.toList());
    }

    private JSONObject last() { return events.get(events.size() - 1); }

    private void login(int id) {
        bridge.acceptPrivacy();
        // The last argument is the request id, which the resulting events echo as request, as the
        // login test checks for 3.
        bridge.login("client-id", "client-token", 0, id);
        idle();
    }

    /**
     * Runs one cloudSave with a fixed open id, summary and extra, then idles. It asserts that the
     * newest event answers this request before returning it. Operations used here are upload,
     * list, download and replace.
     */
    private JSONObject cloud(String operation, int id, String uuid, String fileId, File file) {
        bridge.cloudSave(operation, "sample-open-id", id, uuid, fileId, file.getPath(), "summary", "extra");
        idle();
        JSONObject event = last();
        assertEquals(id, event.optInt("request"));
        return event;
    }

    @Test
    public void privacyConsentFollowsThePolicyVersion() {
        assertFalse(bridge.hasPrivacyConsent());
        assertTrue(bridge.acceptPrivacy());
        assertTrue(bridge.hasPrivacyConsent());
        assertTrue(bridge.revokePrivacy());
        assertFalse(bridge.hasPrivacyConsent());
        // Consent is kept in the game_privacy preferences under accepted_version. A stored value
        // of 2 is not accepted, so hasPrivacyConsent depends on which version is stored, not only
        // on whether one is.
        activity.getSharedPreferences("game_privacy", Context.MODE_PRIVATE).edit().putInt("accepted_version", 2).commit();
        assertFalse(bridge.hasPrivacyConsent());
    }

    @Test
    public void loginNeedsConsentAndAWorkingSdk() {
        // Without consent request 1 fails, and with consent an empty client id fails request 2.
        // Request 3 brings initialized then login_success.
        bridge.login("client-id", "client-token", 0, 1);
        idle();
        bridge.acceptPrivacy();
        bridge.login("", "client-token", 0, 2);
        idle();
        bridge.login("client-id", "client-token", 0, 3);
        idle();
        assertEquals(List.of("login_failed", "login_failed", "initialized", "login_success"), kinds());
        assertEquals(3, last().optInt("request"));
        assertEquals("sample-open-id", last().optString("open_id"));
        assertEquals("Sample Player", last().optString("name"));
    }

    @Test
    public void complianceCodesEndOrLockTheSession() {
        // With 1050 the first login gives initialized and compliance_blocked, and the second,
        // allowed login adds nothing. account_switch and login_success follow switchAccount and
        // the third login. Then 1000 is expected to give account_exited and 9002 compliance_retry.
        TapTapCompliance.setVerdict(1050);
        login(1);
        TapTapCompliance.setVerdict(TapTapCompliance.ALLOWED);
        login(2);
        bridge.switchAccount(1);
        login(3);
        TapTapCompliance.setVerdict(1000);
        login(4);
        TapTapCompliance.setVerdict(9002);
        login(5);
        assertEquals(List.of("initialized", "compliance_blocked", "account_switch", "login_success",
            "account_exited", "compliance_retry"), kinds());
    }

    @Test
    public void achievementsReportUnlocksAndSummedSteps() {
        bridge.unlockAchievement("first");
        idle();
        // Before login, unlocking is expected to fail with code 80002.
        assertEquals("achievement_failed", last().optString("kind"));
        assertEquals(80002, last().optInt("code"));
        login(1);
        bridge.unlockAchievement("first");
        // TapTapAchievement keeps step totals for the whole process, summing each increment, and
        // the two calls are expected to end at current_steps 5. The id wins must therefore stay
        // unused by other tests.
        bridge.incrementAchievement("wins", 2, 0, 10);
        bridge.incrementAchievement("wins", 3, 2, 10);
        idle();
        List<JSONObject> results = events.subList(events.size() - 3, events.size());
        assertEquals("achievement_synced", results.get(0).optString("kind"));
        assertEquals("achievement_progress", results.get(2).optString("kind"));
        assertEquals(5, results.get(2).optLong("current_steps"));
    }

    @Test
    public void communityOpensOnlyAfterLogin() {
        // Opening before login is expected to give community_failed. After login, opening gives
        // community_opened and then community_closed.
        bridge.openCommunity("");
        login(1);
        bridge.openCommunity("");
        idle();
        assertEquals(List.of("community_failed", "initialized", "login_success", "community_opened",
            "community_closed"), kinds());
    }

    @Test
    public void onlyTheNewestScoreOfABoardReports() {
        login(1);
        events.clear();
        bridge.syncLeaderboardScore("board", "10", 5);
        idle();
        // Scores 11 and 12 are sent without idling between them, and only request 7, the newest
        // for the board, is expected to report. Score 10 reported because it was idled alone.
        bridge.syncLeaderboardScore("board", "11", 6);
        bridge.syncLeaderboardScore("board", "12", 7);
        idle();
        // A score that is not a number is expected to give score_failed for request 8, and
        // submitBattleLikes adds no event. That leaves requests 5, 7 and 8.
        bridge.syncLeaderboardScore("board", "many", 8);
        bridge.submitBattleLikes(3);
        idle();
        assertEquals(List.of("score_synced", "score_synced", "score_failed"), kinds());
        assertEquals(List.of(5, 7, 8), events.stream().map(event -> event.optInt("request")).collect(Collectors.toList()));
    }

    @Test
    public void cloudSavesGuardTheirVersionAndSlot() throws Exception {
        login(1);
        File save = new File(activity.getFilesDir(), "save.json");
        Files.write(save.toPath(), "{\"level\":3}".getBytes(StandardCharsets.UTF_8));
        // The upload answers with data describing the archive, including owned, uuid and file_id,
        // which later steps reuse.
        JSONObject uploaded = cloud("upload", 2, "", "", save).getJSONObject("data");
        assertTrue(uploaded.getBoolean("owned"));
        String uuid = uploaded.getString("uuid"), fileId = uploaded.getString("file_id");
        JSONObject listed = cloud("list", 3, "", "", save);
        assertEquals("listed", listed.getString("status"));
        // The store lives as long as the process, so other tests' archives are listed too, not owned.
        JSONArray archives = listed.getJSONArray("data");
        // Each listed archive must be owned exactly when its uuid is the one just uploaded.
        for (int index = 0; index < archives.length(); index++)
            assertEquals(uuid.equals(archives.getJSONObject(index).getString("uuid")), archives.getJSONObject(index).getBoolean("owned"));
        assertTrue(listed.toString().contains(uuid));
        File copy = new File(activity.getFilesDir(), "copy.json");
        // Downloading by uuid and file id writes the archive to copy.json, which must match
        // save.json byte for byte.
        assertEquals("downloaded", cloud("download", 4, uuid, fileId, copy).getString("status"));
        assertArrayEquals(Files.readAllBytes(save.toPath()), Files.readAllBytes(copy.toPath()));
        // Uploading over the archive with a file id other than its current one is expected to
        // answer with data 409.
        assertEquals(409, cloud("upload", 5, uuid, "stale", save).getInt("data"));
        // A new slot for this install makes the archive another slot's.
        assertTrue(new File(activity.getNoBackupFilesDir(), "nyaro-cloud-slot").delete());
        // With the slot file gone, even the right file id is expected to be refused with 409.
        assertEquals(409, cloud("upload", 6, uuid, fileId, save).getInt("data"));
        // replace is expected to overwrite the archive anyway, and the result is not owned.
        JSONObject replaced = cloud("replace", 7, uuid, fileId, save);
        assertEquals("uploaded", replaced.getString("status"));
        assertFalse(replaced.getJSONObject("data").getBoolean("owned"));
        File empty = new File(activity.getFilesDir(), "empty.json");
        assertTrue(empty.createNewFile());
        // An empty file is expected to fail the upload with data 0.
        JSONObject failed = cloud("upload", 8, "", "", empty);
        assertEquals("failed", failed.getString("status"));
        assertEquals(0, failed.getInt("data"));
    }

    @Test
    public void arenaRunsOnlyWithCompliance() throws Exception {
        // Before login arenaCredential returns an empty string. After login it returns a JSON
        // object with non-empty kid and mac_key.
        assertEquals("", bridge.arenaCredential());
        login(1);
        JSONObject credential = new JSONObject(bridge.arenaCredential());
        assertFalse(credential.getString("kid").isEmpty());
        assertFalse(credential.getString("mac_key").isEmpty());
        bridge.arenaConnect();
        idle();
        // arena_connected carries this device's player_id, which must come first in the players of
        // the room entered next.
        String player = last().getString("player_id");
        bridge.arenaEnter("match", "", 2);
        idle();
        assertEquals("arena_room", last().getString("kind"));
        assertEquals(player, last().getJSONArray("players").getString(0));
        bridge.arenaLeave();
        idle();
        // With verdict 1050, the new login and arenaEnter are both made before idle. The expected
        // tail is only compliance_blocked, with no second login_success and no arena_room for
        // request 4.
        TapTapCompliance.setVerdict(1050);
        bridge.login("client-id", "client-token", 0, 3);
        bridge.arenaEnter("match", "", 4);
        idle();
        assertEquals(List.of("initialized", "login_success", "arena_connected", "arena_room", "compliance_blocked"), kinds());
    }

    @Test
    public void phoneScreenLocksToPortrait() {
        // On the default phone configuration, onMainCreate is expected to request portrait and
        // leave the render view visible.
        bridge.onMainCreate(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, godot.getRenderView().getView().getVisibility());
    }

    /**
     * The sw600dp-port qualifier makes Robolectric report a portrait screen at least 600dp wide,
     * which is expected to be locked to landscape.
     */
    @Test
    @Config(qualifiers = "sw600dp-port")
    public void tabletScreenLocksToLandscapeAndHidesTheSurfaceMeanwhile() {
        bridge.onMainCreate(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        SurfaceView surface = godot.getRenderView().getView();
        // The surface must stay INVISIBLE through 1499 ms of looper time and turn VISIBLE one
        // millisecond later, at 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_499));
        assertEquals(View.INVISIBLE, surface.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.VISIBLE, surface.getVisibility());
    }

    @Test
    public void nothingIsEmittedAfterShutdown() throws Exception {
        login(1);
        events.clear();
        File save = new File(activity.getFilesDir(), "save.json");
        Files.write(save.toPath(), new byte[] {1});
        // The upload starts and the bridge shuts down before idle, so the upload's reply is
        // delivered after onMainDestroy. It must emit nothing, and neither may the calls that
        // follow.
        bridge.cloudSave("upload", "sample-open-id", 2, "", "", save.getPath(), "", "");
        bridge.onMainDestroy();
        idle();
        bridge.unlockAchievement("first");
        bridge.syncLeaderboardScore("board", "1", 3);
        bridge.openCommunity("");
        idle();
        assertEquals(List.of(), events);
    }
}
