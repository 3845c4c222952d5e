// Stand-in for TapTap's battle server (see core/TapTapSdk.java), a game server that is not rebuilt:
// its rooms live in this process for as long as it runs, and this device has one player. The other
// players' devices are not here, so a custom message that passes the checks is only acknowledged.
package com.taptap.sdk.battle;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.battle.model.CreateRoomConfig;
import com.taptap.sdk.battle.model.ErrorResponse;
import com.taptap.sdk.battle.model.FrameData;
import com.taptap.sdk.battle.model.FrameSyncInfo;
import com.taptap.sdk.battle.model.MatchRoomConfig;
import com.taptap.sdk.battle.model.PlayerConfig;
import com.taptap.sdk.battle.model.PlayerInfo;
import com.taptap.sdk.battle.model.PlayerInputInfo;
import com.taptap.sdk.battle.model.RoomConfig;
import com.taptap.sdk.battle.model.RoomInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

public final class TapTapOnlineBattle {
    private static final int NOT_CONNECTED = 1001, NO_ROOM = 1002, ROOM_UNAVAILABLE = 1003, NOT_IN_ROOM = 1004;
    private static final Map<String, Room> rooms = new LinkedHashMap<>();
    private static final Random random = new Random();
    private static TapOnlineBattleCallback callback;
    private static String playerId, roomId;
    private static int frame;

    private TapTapOnlineBattle() { }

    public static void registerOnlineBattleCallback(TapOnlineBattleCallback battleCallback) { callback = battleCallback; }

    public static void unRegisterOnlineBattleCallback(TapOnlineBattleCallback battleCallback) {
        if (callback == battleCallback) callback = null;
    }

    public static void connect(ConnectListener listener) {
        leaveCurrent();
        String id = playerId = "player-" + UUID.randomUUID();
        post(() -> listener.onSuccess(id));
    }

    public static void disconnect(DisconnectListener listener) {
        leaveCurrent();
        playerId = null;
        if (listener != null) post(listener::onSuccess);
    }

    public static void createRoom(CreateRoomConfig config, CreateRoomListener listener) {
        if (playerId == null) { fail(listener::onFailure, NOT_CONNECTED); return; }
        RoomInfo info = enter(newRoom(config.getRoomConfig()), config.getPlayerConfig());
        post(() -> listener.onSuccess(info));
    }

    public static void joinRoom(String id, PlayerConfig player, JoinRoomListener listener) {
        Room room = rooms.get(id);
        if (playerId == null) fail(listener::onFailure, NOT_CONNECTED);
        else if (room == null || !room.hasSeat()) fail(listener::onFailure, ROOM_UNAVAILABLE);
        else {
            RoomInfo info = enter(room, player);
            post(() -> listener.onSuccess(info));
        }
    }

    public static void matchRoom(MatchRoomConfig config, MatchRoomListener listener) {
        if (playerId == null) { fail(listener::onFailure, NOT_CONNECTED); return; }
        RoomConfig wanted = config.getRoomConfig();
        Room room = rooms.values().stream()
            .filter(candidate -> candidate.config.getType().equals(wanted.getType()) && candidate.hasSeat())
            .findFirst().orElseGet(() -> newRoom(wanted));
        RoomInfo info = enter(room, config.getPlayerConfig());
        post(() -> listener.onSuccess(info));
    }

    public static void leaveRoom(LeaveRoomListener listener) {
        if (roomId == null) { fail(listener::onFailure, NO_ROOM); return; }
        leaveCurrent();
        post(listener::onSuccess);
    }

    public static void startFrameSync(StartFrameSyncListener listener) {
        Room room = roomId == null ? null : rooms.get(roomId);
        if (room == null) { fail(listener::onFailure, NO_ROOM); return; }
        frame = 0;
        FrameSyncInfo sync = new FrameSyncInfo(room.info(), random.nextLong());
        post(listener::onSuccess);
        push(battle -> battle.onFrameSyncStarted(sync));
    }

    public static void sendFrameInput(String data, SendFrameInputListener listener) {
        if (roomId == null) { fail(listener::onFailure, NO_ROOM); return; }
        FrameData next = new FrameData(++frame, Collections.singletonList(new PlayerInputInfo(playerId, data)));
        post(listener::onSuccess);
        push(battle -> battle.onFrameReceived(next));
    }

    public static void stopFrameSync(StopFrameSyncListener listener) {
        String room = roomId;
        if (room == null) { fail(listener::onFailure, NO_ROOM); return; }
        post(listener::onSuccess);
        push(battle -> battle.onFrameSyncStopped(room, 0, 0));
    }

    public static void sendCustomMessage(String message, int type, List<String> receivers) {
        sendCustomMessage(message, type, receivers, null);
    }

    /** Type 1 sends to the listed players, each of whom must be in the room. */
    public static void sendCustomMessage(String message, int type, List<String> receivers, SendCustomMessageListener listener) {
        Room room = roomId == null ? null : rooms.get(roomId);
        int code = room == null ? NO_ROOM : type == 1 && !receivers.stream().allMatch(room::holds) ? NOT_IN_ROOM : 0;
        if (listener == null) return;
        if (code != 0) fail(listener::onFailure, code);
        else post(listener::onSuccess);
    }

    private static Room newRoom(RoomConfig config) {
        Room room = new Room("room-" + UUID.randomUUID(), config);
        rooms.put(room.id, room);
        return room;
    }

    private static RoomInfo enter(Room room, PlayerConfig player) {
        leaveCurrent();
        room.players.add(new PlayerInfo(playerId, player.getStatus(), player.getCustomProperties()));
        if (room.owner.isEmpty()) room.owner = playerId;
        roomId = room.id;
        return room.info();
    }

    private static void leaveCurrent() {
        Room room = roomId == null ? null : rooms.get(roomId);
        roomId = null;
        if (room == null) return;
        room.players.removeIf(player -> player.getId().equals(playerId));
        if (room.owner.equals(playerId)) room.owner = room.players.isEmpty() ? "" : room.players.get(0).getId();
    }

    private static void fail(Consumer<ErrorResponse> listener, int code) {
        post(() -> listener.accept(new ErrorResponse(code)));
    }

    /** Server pushes go to the callback registered when they arrive. */
    private static void push(Consumer<TapOnlineBattleCallback> message) {
        post(() -> { if (callback != null) message.accept(callback); });
    }

    private static void post(Runnable reply) { new Handler(Looper.getMainLooper()).post(reply); }

    private static final class Room {
        final String id;
        final RoomConfig config;
        final List<PlayerInfo> players = new ArrayList<>();
        String owner = "";

        Room(String id, RoomConfig config) {
            this.id = id;
            this.config = config;
        }

        boolean hasSeat() { return players.size() < config.getMaxPlayers(); }

        boolean holds(String id) { return players.stream().anyMatch(player -> player.getId().equals(id)); }

        RoomInfo info() { return new RoomInfo(id, config.getType(), owner, config.getCustomProperties(), new ArrayList<>(players)); }
    }
}
