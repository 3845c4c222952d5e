/*
 * Checks ArenaRoom through the JSON events it hands to its first constructor argument. Each test
 * calls room methods, idles the Robolectric main looper so posted replies are delivered, then
 * compares the kind fields collected in events. setUp connects and removes the connect event but
 * keeps its player_id, so every test starts with an empty list and knows its own id. The second
 * constructor argument receives Runnables to dispatch. Runnable::run runs them at once; one test
 * instead holds them in a list to control when they act.
 */
package com.torlatro.doofusheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taptap.sdk.battle.SendCustomMessageListener;
import com.taptap.sdk.battle.TapTapOnlineBattle;
import com.taptap.sdk.battle.model.ErrorResponse;
import com.taptap.sdk.battle.model.PlayerInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArenaRoomTest {
    private final List<JSONObject> events = new ArrayList<>();
    private final ArenaRoom room = new ArenaRoom(events::add, Runnable::run);
    private String player;

    @Before
    public void setUp() {
        room.connect();
        idle();
        player = events.remove(0).optString("player_id");
    }

    @After
    public void tearDown() { room.disconnect(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private List<String> kinds() {
        return events.stream().map(event -> event.optString("kind")).collect(Collectors.toList());
    }

    /**
     * Reads the room field of the newest event. Tests call it right after an arena_room event to
     * get the id of the room just entered or matched.
     */
    private String lastRoom() { return events.get(events.size() - 1).optString("room"); }

    @Test
    public void enteringRetriesWhileInARoomOrOnAnotherMatch() {
        room.enter("match-a", "", 1);
        idle();
        String entered = lastRoom();
        // The second enter and the leave both run before idle, so the second enter is made while
        // still in the first room and is expected to draw arena_room_retry.
        room.enter("match-a", "", 2);
        room.leave();
        idle();
        // Entering match-b with the room id from match-a is expected to draw another retry, the
        // third event, carrying request 3. The same id under match-a then enters normally.
        room.enter("match-b", entered, 3);
        idle();
        assertEquals(List.of("arena_room", "arena_room_retry", "arena_room_retry"), kinds());
        assertEquals(3, events.get(2).optInt("request"));
        room.enter("match-a", entered, 4);
        idle();
        assertEquals("arena_room", kinds().get(3));
    }

    @Test
    public void practiceStartsForTheOwnerWithTwoReadyPlayersAndCarriesLikes() throws Exception {
        room.matchPractice("{}", 1);
        idle();
        String practice = lastRoom();
        // A player leaving with someone-else as new owner takes ownership from this player, so the
        // peer entering next is expected to start nothing.
        room.onPlayerLeft(practice, "someone-else", "ghost");
        room.onPlayerEntered(practice, new PlayerInfo("peer", 1, ""));
        idle();
        // Ownership returns to this player as the peer leaves. When the peer enters again, owner
        // plus peer make two players, and arena_practice_started follows arena_peer_entered.
        room.onPlayerLeft(practice, player, "peer");
        room.onPlayerEntered(practice, new PlayerInfo("peer", 1, ""));
        idle();
        // A like during the practice is expected to go out as an arena_frame whose likes array
        // holds this player's id.
        room.like();
        idle();
        assertEquals(List.of("arena_room", "arena_peer_left", "arena_peer_entered", "arena_peer_left",
            "arena_peer_entered", "arena_practice_started", "arena_frame"), kinds());
        assertEquals(player, events.get(6).getJSONArray("likes").getString(0));
        room.finishPractice("done", "peer");
        idle();
        // After finishPractice a like adds no event, and the next matchPractice brings only
        // arena_room, for eight events in all.
        room.like();
        room.matchPractice("{}", 2);
        idle();
        assertEquals("arena_room", kinds().get(7));
        assertEquals(8, events.size());
    }

    @Test
    public void aKickedOwnerStartsTheNextPracticeAgain() {
        for (int request = 1; request <= 2; request++) {
            room.matchPractice("{}", request);
            idle();
            room.onPlayerEntered(lastRoom(), new PlayerInfo("peer", 1, ""));
            idle();
            // A kick is expected to report arena_disconnected. The loop then checks that the next
            // matchPractice as owner starts a practice again, so the same four kinds appear twice.
            room.onPlayerKicked(lastRoom(), "kicked");
            idle();
        }
        List<String> once = List.of("arena_room", "arena_peer_entered", "arena_practice_started", "arena_disconnected");
        assertEquals(Stream.concat(once.stream(), once.stream()).collect(Collectors.toList()), kinds());
    }

    @Test
    public void finishTimersActOnlyThroughDispatch() {
        List<Runnable> queued = new ArrayList<>();
        // This owner hands dispatched work to queued instead of running it, so the test decides
        // when finish steps act.
        ArenaRoom owner = new ArenaRoom(events::add, queued::add);
        // drain alternates idling the looper with running queued tasks until both are empty,
        // because tasks may post replies and replies may queue tasks.
        Runnable drain = () -> { idle(); while (!queued.isEmpty()) { queued.remove(0).run(); idle(); } };
        owner.connect();
        drain.run();
        owner.matchPractice("{}", 1);
        drain.run();
        owner.onPlayerEntered(lastRoom(), new PlayerInfo("peer", 1, ""));
        drain.run();
        owner.finishPractice("done", "peer");
        // Advancing the looper clock lets whatever finishPractice scheduled come due, but anything
        // it hands to dispatch waits in queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Frame sync still runs until dispatch hands on the finish, so a like still goes out.
        owner.like();
        idle();
        assertEquals("arena_frame", kinds().get(kinds().size() - 1));
        // Runs only the tasks queued so far, iterating a copy because running them can queue more.
        // clear then drops anything those runs added, and tasks queued during the next idle are
        // never run.
        new ArrayList<>(queued).forEach(Runnable::run);
        queued.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // Nor has the room been left before dispatch runs the stop's result.
        boolean[] inRoom = {false};
        // Probes TapTapOnlineBattle directly. With type 0 no receivers are checked, so onSuccess
        // runs only if that class still holds a current room for this device, and fails otherwise.
        TapTapOnlineBattle.sendCustomMessage("probe", 0, List.of(), new SendCustomMessageListener() {
            @Override public void onSuccess() { inRoom[0] = true; }
            @Override public void onFailure(ErrorResponse response) { }
        });
        idle();
        assertTrue(inRoom[0]);
    }

    @Test
    public void repliesAfterADisconnectAreIgnored() {
        room.enter("match-a", "", 1);
        // The disconnect happens before idle, so the reply the enter posted is delivered
        // afterwards and is expected to add no event. Only arena_disconnected with code 7 remains.
        room.onDisconnected(7, "closed");
        idle();
        assertEquals(List.of("arena_disconnected"), kinds());
        assertEquals(7, events.get(0).optInt("code"));
    }
}
