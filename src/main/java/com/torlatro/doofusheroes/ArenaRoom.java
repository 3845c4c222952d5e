/*
 * Connects the online battle SDK's room and frame-sync service to a caller that gets JSON events
 * through emit and runs work through dispatch. Requests such as connect, enter, matchPractice,
 * leave and finishPractice start SDK calls. Their callbacks hand work back through dispatch, which
 * updates the shared state (playerId, roomId, busy and the practice fields) and emits a JSON
 * object whose "kind" names the outcome. Each of these callbacks captures generation when its call
 * starts and ignores itself if leave, disconnect or a server disconnect has bumped it since.
 * connect must succeed before a room can be entered, and only one room request may be outstanding
 * at a time.
 */
package com.torlatro.doofusheroes;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.battle.ConnectListener;
import com.taptap.sdk.battle.CreateRoomListener;
import com.taptap.sdk.battle.JoinRoomListener;
import com.taptap.sdk.battle.LeaveRoomListener;
import com.taptap.sdk.battle.MatchRoomListener;
import com.taptap.sdk.battle.SendCustomMessageListener;
import com.taptap.sdk.battle.SendFrameInputListener;
import com.taptap.sdk.battle.StartFrameSyncListener;
import com.taptap.sdk.battle.StopFrameSyncListener;
import com.taptap.sdk.battle.TapOnlineBattleCallback;
import com.taptap.sdk.battle.TapTapOnlineBattle;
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

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the SDK's global callback, registered in connect and unregistered in disconnect.
 */
final class ArenaRoom implements TapOnlineBattleCallback {
	private static final String PRACTICE_TYPE = "nyaro-practice-3";
	/**
	 * Request callbacks and most global callbacks pass their state changes through this rather
	 * than touching fields inside the SDK callback itself.
	 */
	private final Consumer<Runnable> dispatch;
	private final Consumer<JSONObject> emit;
	private final Set<String> practicePlayers = new HashSet<>();
	/**
	 * True while a create, join, match or leave is outstanding; enter and matchPractice then reply
	 * with arena_room_retry instead of starting a second request.
	 */
	private boolean busy;
	// Bumped on every state reset so that stale asynchronous callbacks are ignored.
	private int generation;
	/**
	 * Limits tryStartPractice to one startFrameSync request per practice room; clearPractice
	 * resets it.
	 */
	private boolean practiceStarting;
	private boolean registered;
	private String playerId = "";
	private String roomId = "";
	private String practiceOwner = "";
	/**
	 * Volatile because onFrameSyncStarted, onFrameReceived and onFrameSyncStopped read or write it
	 * directly, not via dispatch. It holds the room id while a practice frame sync runs, and like
	 * and finishPractice compare it with roomId.
	 */
	private volatile String frameRoom = "";

	ArenaRoom(Consumer<JSONObject> emit, Consumer<Runnable> dispatch) {
		this.emit = emit;
		this.dispatch = dispatch;
	}

	/**
	 * values are alternating key/value pairs, e.g. event("arena_room_retry", "request", 7) emits
	 * {"kind":"arena_room_retry","request":7}. If any put throws, for example on a non-String key,
	 * the event is dropped silently.
	 */
	private void event(String kind, Object... values) {
		JSONObject object = new JSONObject();
		try {
			object.put("kind", kind);
			for (int index = 0; index < values.length; index += 2) {
				object.put((String)values[index], values[index + 1]);
			}
		} catch (Exception error) {
			return;
		}
		emit.accept(object);
	}

	/**
	 * Registers only once, and a known playerId short-circuits with an immediate arena_connected,
	 * so repeat calls don't connect again.
	 */
	void connect() {
		if (!registered) {
			TapTapOnlineBattle.registerOnlineBattleCallback(this);
			registered = true;
		}
		if (!playerId.isEmpty()) {
			event("arena_connected", "player_id", playerId);
			return;
		}
		// A reply that arrives after a reset, which bumps generation and clears playerId, neither
		// sets playerId nor emits.
		int call = generation;
		TapTapOnlineBattle.connect(new ConnectListener() {
			@Override
			public void onSuccess(String id) {
				dispatch.accept(() -> {
					if (generation != call) {
						return;
					}
					playerId = id;
					event("arena_connected", "player_id", id);
				});
			}

			@Override
			public void onFailure(ErrorResponse response) {
				dispatch.accept(() -> {
					if (generation == call) {
						event("arena_connect_failed", "code", response.getCode());
					}
				});
			}
		});
	}

	/**
	 * An empty joinId creates a room carrying matchId, which roomEntered later checks against the
	 * room's custom properties; otherwise it joins joinId. The request number is echoed in every
	 * reply so the caller can match them. It fails fast with arena_room_retry when busy, already
	 * in a room or not connected.
	 */
	void enter(String matchId, String joinId, int request) {
		if (busy || !roomId.isEmpty() || playerId.isEmpty()) {
			event("arena_room_retry", "request", request);
			return;
		}
		busy = true;
		int call = generation;
		PlayerConfig player = new PlayerConfig(1, "");
		if (joinId.isEmpty()) {
			RoomConfig room = new RoomConfig(2, "nyaro-ranked-1", Collections.emptyMap(), "", matchId);
			TapTapOnlineBattle.createRoom(new CreateRoomConfig(room, player), new CreateRoomListener() {
				@Override
				public void onSuccess(RoomInfo info) {
					dispatch.accept(() -> roomEntered(info, matchId, request, call));
				}

				@Override
				public void onFailure(ErrorResponse response) {
					dispatch.accept(() -> roomFailed(response, request, call));
				}
			});
			return;
		}
		TapTapOnlineBattle.joinRoom(joinId, player, new JoinRoomListener() {
			@Override
			public void onSuccess(RoomInfo info) {
				dispatch.accept(() -> roomEntered(info, matchId, request, call));
			}

			@Override
			public void onFailure(ErrorResponse response) {
				dispatch.accept(() -> roomFailed(response, request, call));
			}
		});
	}

	/**
	 * properties become this player's custom properties. Passing null as matchId to roomEntered
	 * makes it check the room type instead of the properties.
	 */
	void matchPractice(String properties, int request) {
		if (busy || !roomId.isEmpty() || playerId.isEmpty()) {
			event("arena_room_retry", "request", request);
			return;
		}
		busy = true;
		int call = generation;
		RoomConfig room = new RoomConfig(2, PRACTICE_TYPE, Collections.emptyMap(), "", "");
		TapTapOnlineBattle.matchRoom(new MatchRoomConfig(room, new PlayerConfig(1, properties)), new MatchRoomListener() {
			@Override
			public void onSuccess(RoomInfo info) {
				dispatch.accept(() -> {
					roomEntered(info, null, request, call);
					// roomEntered may have left the room because of a stale generation or a wrong
					// type, which clears roomId, so this check runs again before touching practice
					// state.
					if (generation != call || !PRACTICE_TYPE.equals(info.getType()) || roomId.isEmpty()) {
						return;
					}
					practiceOwner = info.getOwnerId();
					for (PlayerInfo player : info.getPlayers()) {
						if (player.getStatus() == 1) {
							practicePlayers.add(player.getId());
						}
					}
					tryStartPractice();
				});
			}

			@Override
			public void onFailure(ErrorResponse response) {
				dispatch.accept(() -> roomFailed(response, request, call));
			}
		});
	}

	/**
	 * Only the room owner starts frame sync, and only when exactly two players are known;
	 * onPlayerEntered calls this again as peers arrive. Success is reported through
	 * onFrameSyncStarted, not here.
	 */
	private void tryStartPractice() {
		if (practiceStarting || !playerId.equals(practiceOwner) || practicePlayers.size() != 2) {
			return;
		}
		practiceStarting = true;
		int call = generation;
		TapTapOnlineBattle.startFrameSync(new StartFrameSyncListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(ErrorResponse response) {
				dispatch.accept(() -> {
					if (generation == call) {
						event("arena_practice_failed", "code", response.getCode());
					}
				});
			}
		});
	}

	private void clearPractice() {
		practiceOwner = "";
		practicePlayers.clear();
		practiceStarting = false;
		frameRoom = "";
	}

	/**
	 * roomId is set before validation so that leave() below has a room to leave. Created or joined
	 * rooms must carry matchId as custom properties; matched rooms must have the practice type.
	 */
	private void roomEntered(RoomInfo info, String matchId, int request, int call) {
		busy = false;
		roomId = info.getId();
		if (generation != call || !(matchId == null ? PRACTICE_TYPE.equals(info.getType()) : matchId.equals(info.getCustomProperties()))) {
			leave();
			// leave bumped generation once, so call + 1 means no other reset happened in between
			// and the caller is still waiting on this request.
			if (generation == call + 1) {
				event("arena_room_retry", "request", request);
			}
			return;
		}
		// Only players with status 1 are listed.
		JSONArray players = new JSONArray();
		for (PlayerInfo player : info.getPlayers()) {
			if (player.getStatus() == 1) {
				players.put(player.getId());
			}
		}
		event("arena_room", "request", request, "room", roomId, "players", players);
	}

	private void roomFailed(ErrorResponse response, int request, int call) {
		busy = false;
		if (generation == call) {
			event("arena_room_retry", "request", request, "code", response.getCode());
		}
	}

	/**
	 * Bumping generation first cancels every pending callback, and practice state is cleared even
	 * when there is no room. busy stays true until the leave completes, so enter and matchPractice
	 * wait. Both a 2500 ms timer and a leave failure fall back to a full disconnect reported with
	 * code -1.
	 */
	void leave() {
		generation++;
		clearPractice();
		if (roomId.isEmpty()) {
			return;
		}
		roomId = "";
		busy = true;
		int call = generation;
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable recover = () -> {
			if (generation != call) {
				return;
			}
			disconnect();
			event("arena_disconnected", "code", -1);
		};
		handler.postDelayed(() -> dispatch.accept(recover), 2500L);
		TapTapOnlineBattle.leaveRoom(new LeaveRoomListener() {
			@Override
			public void onSuccess() {
				dispatch.accept(() -> {
					if (generation != call) {
						return;
					}
					// Bumping again disarms the 2500 ms recover timer, which still holds the older
					// generation.
					generation++;
					busy = false;
				});
			}

			@Override
			public void onFailure(ErrorResponse response) {
				dispatch.accept(recover);
			}
		});
	}

	/**
	 * Resets all session state and cancels pending callbacks. The SDK is told to disconnect only
	 * if the callback is registered.
	 */
	void disconnect() {
		generation++;
		clearPractice();
		roomId = "";
		playerId = "";
		busy = false;
		if (!registered) {
			return;
		}
		TapTapOnlineBattle.unRegisterOnlineBattleCallback(this);
		registered = false;
		TapTapOnlineBattle.disconnect(null);
	}

	/**
	 * Fire-and-forget, and silently dropped when not in a room.
	 */
	void send(String tag, String data) {
		if (!roomId.isEmpty()) {
			TapTapOnlineBattle.sendCustomMessage(tag, 1, Collections.singletonList(data));
		}
	}

	/**
	 * Sent as a frame input only while this room's frame sync runs; players see it in
	 * onFrameReceived as a "like".
	 */
	void like() {
		if (roomId.isEmpty() || !roomId.equals(frameRoom)) {
			return;
		}
		TapTapOnlineBattle.sendFrameInput("like", new SendFrameInputListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(ErrorResponse response) {
				event("arena_like_failed", "code", response.getCode());
			}
		});
	}

	/**
	 * fallback runs once, on whichever comes first: the send reply or a 1000 ms timer. The sent
	 * flag stops the second trigger from repeating it. The owner of a running practice stops frame
	 * sync before leaving, capped by a 1300 ms timer; anyone else leaves at once.
	 */
	void finishPractice(String tag, String data) {
		if (roomId.isEmpty()) {
			return;
		}
		int call = generation;
		Runnable fallback = new Runnable() {
			private boolean sent;

			@Override
			public void run() {
				if (generation != call || sent) {
					return;
				}
				sent = true;
				if (!roomId.equals(frameRoom) || !playerId.equals(practiceOwner)) {
					leave();
					return;
				}
				Runnable recover = () -> {
					if (generation == call) {
						leave();
					}
				};
				new Handler(Looper.getMainLooper()).postDelayed(() -> dispatch.accept(recover), 1300L);
				TapTapOnlineBattle.stopFrameSync(new StopFrameSyncListener() {
					@Override
					public void onSuccess() {
						dispatch.accept(recover);
					}

					@Override
					public void onFailure(ErrorResponse response) {
						dispatch.accept(recover);
					}
				});
			}
		};
		new Handler(Looper.getMainLooper()).postDelayed(() -> dispatch.accept(fallback), 1000L);
		TapTapOnlineBattle.sendCustomMessage(tag, 1, Collections.singletonList(data), new SendCustomMessageListener() {
			@Override
			public void onSuccess() {
				dispatch.accept(fallback);
			}

			@Override
			public void onFailure(ErrorResponse response) {
				dispatch.accept(fallback);
			}
		});
	}

	/**
	 * Does the same reset as disconnect but leaves the callback registered, then reports the
	 * server's code.
	 */
	@Override
	public void onDisconnected(int code, String reason) {
		dispatch.accept(() -> {
			generation++;
			clearPractice();
			playerId = "";
			roomId = "";
			busy = false;
			event("arena_disconnected", "code", code);
		});
	}

	@Override
	public void onBattleServiceError() {
		// Handled as a disconnect with code -1, the same code used when a leave times out.
		onDisconnected(-1, "");
	}

	/**
	 * The peer event is emitted at once; only the practice bookkeeping waits for dispatch.
	 */
	@Override
	public void onPlayerEntered(String room, PlayerInfo player) {
		event("arena_peer_entered", "room", room, "player_id", player.getId());
		dispatch.accept(() -> {
			if (!practiceOwner.isEmpty() && roomId.equals(room)) {
				practicePlayers.add(player.getId());
				tryStartPractice();
			}
		});
	}

	@Override
	public void onPlayerLeft(String room, String newOwner, String peerId) {
		event("arena_peer_left", "room", room, "player_id", peerId);
		dispatch.accept(() -> {
			if (!practiceOwner.isEmpty() && roomId.equals(room)) {
				practiceOwner = newOwner;
				practicePlayers.remove(peerId);
			}
		});
	}

	@Override
	public void onPlayerOffline(String room, String ownerId, String peerId) {
		event("arena_peer_offline", "room", room, "player_id", peerId);
	}

	/**
	 * Unlike leave, this doesn't bump generation or clear busy, and it emits arena_disconnected
	 * without a code.
	 */
	@Override
	public void onPlayerKicked(String room, String reason) {
		dispatch.accept(() -> {
			roomId = "";
			clearPractice();
			event("arena_disconnected");
		});
	}

	@Override
	public void onCustomMessageReceived(String from, String data) {
		event("arena_message", "player_id", from, "payload", data);
	}

	/**
	 * Non-practice rooms are ignored. If any player fails to serialize, the whole start is dropped
	 * and frameRoom is not set.
	 */
	@Override
	public void onFrameSyncStarted(FrameSyncInfo sync) {
		RoomInfo room = sync.getRoomInfo();
		if (!PRACTICE_TYPE.equals(room.getType())) {
			return;
		}
		JSONArray players = new JSONArray();
		for (PlayerInfo player : room.getPlayers()) {
			try {
				JSONObject item = new JSONObject();
				item.put("id", player.getId());
				item.put("properties", player.getCustomProperties());
				players.put(item);
			} catch (Exception error) {
				return;
			}
		}
		frameRoom = room.getId();
		event("arena_practice_started", "room", room.getId(), "seed", sync.getSeed(), "players", players);
	}

	/**
	 * Reads frameRoom once into a local, so the room reported is the one that was checked even if
	 * frameRoom changes meanwhile. Only players whose input in this frame is "like" are listed.
	 */
	@Override
	public void onFrameReceived(FrameData frame) {
		String room = frameRoom;
		if (room.isEmpty()) {
			return;
		}
		JSONArray players = new JSONArray();
		for (PlayerInputInfo input : frame.getInputs()) {
			if ("like".equals(input.getData())) {
				players.put(input.getPlayerId());
			}
		}
		event("arena_frame", "room", room, "frame", frame.getId(), "likes", players);
	}

	/**
	 * frameRoom is cleared only on a match, so a stop for an older room doesn't disable likes in
	 * the current one.
	 */
	@Override
	public void onFrameSyncStopped(String room, int code, int reason) {
		if (room.equals(frameRoom)) {
			frameRoom = "";
		}
	}

	@Override
	public void onPlayerCustomPropertiesChanged(String player, String properties) {
	}

	@Override
	public void onPlayerCustomStatusChanged(String player, int status) {
	}

	@Override
	public void onRoomPropertiesChanged(String room, String properties, String owner) {
	}
}
