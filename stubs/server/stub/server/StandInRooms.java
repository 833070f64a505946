/*
 * Stands in for the game's socket.io match server: rooms (public 2/4, private by room number,
 * "bots" rooms of getplayers' chosen players), lounge, match start, turn messages relayed in order with their
 * log for resync (publish.sync / publish.async / messages), time-outs, exits, drops and rejoins.
 * Socket.io protocol v2 / Engine.IO v3 (the app's io.socket:socket.io-client 1.0.0) by the served
 * io.socket:socket.io-server 1.0.x; every server event is the socket event "message" with a JSON object whose
 * "type" is a SocketEvent value. Client-to-server events (MatchData 101, StartMatch 106, TimedOut 111,
 * VoluntaryExit 112, MatchSynced 114, and the game messages 1-7) are taken from the socket event "message" or
 * from the HTTP publish endpoints alike. The stand-in plays no moves itself: every seat is a connected client.
 */
package stub.server;

import static stub.server.StandInServer.obj;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInRooms {
    /** Seconds a non-private lounge waits for its players (MatchJoined "expiry"). */
    static final int EXPIRY = 60;
    /** Seconds a player who lost the connection in a match has to come back before being dropped. */
    static final int REJOIN_SECONDS = 30;
    static final int LIVES = 5;
    // SocketEvent values
    static final int MATCH_DATA = 101, MATCH_JOINED = 102, NO_ROOM = 103, ROOM_FULL = 104, REFRESH_LOUNGE = 105,
            START_MATCH = 106, MATCH_STARTED = 107, PLAYING_ALREADY = 108, HOST_DISCONNECTED = 109, PLAYER_DROPPED = 110,
            TIMED_OUT = 111, VOLUNTARY_EXIT = 112, REJOIN_STATUS = 113, MATCH_SYNCED = 114, RESET_COUNTER = 115, RECONNECTING = 116;

    /** Pings every 8 s: the client's OkHttp reads time out after 10 s, and a ping's pong is what ends a waiting poll. */
    final EngineIoServer engine = new EngineIoServer(EngineIoServerOptions.newFromDefault().setPingInterval(8000).setPingTimeout(5000));
    private final StandInServer server;
    private final Map<Integer, Room> rooms = new HashMap<>();
    /** The room each player id is seated or expected in. */
    private final Map<String, Room> roomOf = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /** Sends in order, off the rooms' monitor: engine.io takes a socket's lock to send, and holds it while it calls in. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private int lastRoomNo = 100000;

    StandInRooms(StandInServer server) {
        this.server = server;
        new SocketIoServer(engine).namespace("/").on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            Map<String, Object> request = ServletBridge.ATTRIBUTES.get();  // the handshake's, on this thread
            @SuppressWarnings("unchecked")
            Map<String, String> q = request == null ? null : (Map<String, String>) request.get("query");
            connected(socket, q == null ? Map.of() : q);
        });
    }

    void stop() {
        timer.shutdownNow();
        sender.shutdownNow();
    }

    // ---------------------------------------------------------------- room API (HTTP)

    synchronized JSONObject reservePublic(String id, int total, String socketUrl) {
        leaveLounges(id);
        long stale = System.currentTimeMillis() - EXPIRY * 1000L;
        for (Room r : rooms.values())  // a reservation nobody took up within the expiry is let go
            if (!r.started) r.expected.entrySet().removeIf(e -> e.getValue() < stale && r.member(e.getKey()) == null);
        Room room = rooms.values().stream().filter(r -> r.kind.equals("public") && r.total == total && !r.started && r.expected.size() < total)
                .findFirst().orElseGet(() -> newRoom("public", total));
        room.expect(id);
        roomOf.put(id, room);
        return obj("socket_url", socketUrl, "room_no", room.no, "total_players", total, "expiry", EXPIRY);
    }

    synchronized JSONObject newPrivate(String socketUrl) {
        return obj("room_no", newRoom("private", 4).no, "socket_url", socketUrl);
    }

    /** A room that is unknown, started or full gives no socket_url ("Wrong Room No"). */
    synchronized JSONObject joinPrivate(int no, String socketUrl) {
        Room room = rooms.get(no);
        if (room == null || !room.kind.equals("private") || room.started || room.seated().size() >= room.total) return obj("room_no", no);
        return obj("room_no", no, "socket_url", socketUrl);
    }

    /** getplayers: a room for the asking player and the chosen ones (lounge type 1); none chosen = no socket_url. */
    synchronized JSONObject reserveBots(String id, List<StandInServer.Player> chosen, String socketUrl) {
        if (chosen.isEmpty()) return obj("players", new JSONArray());
        leaveLounges(id);
        Room room = newRoom("bots", chosen.size() + 1);
        room.expect(id);
        roomOf.put(id, room);
        JSONArray players = new JSONArray();
        for (StandInServer.Player p : chosen) {
            room.expect(p.id);
            room.chosen.add(p.id);
            roomOf.put(p.id, room);
            players.put(p.lounge(-1, -1, 1));
        }
        return obj("socket_url", socketUrl, "room_no", room.no, "total_players", room.total, "expiry", EXPIRY, "players", players);
    }

    private Room newRoom(String kind, int total) {
        Room room = new Room(++lastRoomNo, kind, total);
        rooms.put(room.no, room);
        return room;
    }

    /** A player who asks for a new room leaves the lounges (not the matches) it was waiting in. */
    private void leaveLounges(String id) {
        Room old = roomOf.get(id);
        if (old != null && !old.started) {
            old.expected.remove(id);
            Member m = old.member(id);
            if (m != null) leaveLounge(old, m);
            roomOf.remove(id);
        }
    }

    // ---------------------------------------------------------------- socket side

    private synchronized void connected(SocketIoSocket socket, Map<String, String> q) {
        String id = q.getOrDefault("_id", q.getOrDefault("mdb_id", ""));
        server.player(id, q);
        int no = parseInt(q.get("room_no"));
        Room room = no > 0 ? rooms.get(no) : roomOf.get(id);
        if (room == null && no <= 0) {
            reservePublic(id, parseInt(q.get("total_players")) == 2 ? 2 : 4, "");
            room = roomOf.get(id);
        }
        socket.on("message", args -> {
            if (args.length > 0 && args[0] instanceof JSONObject) message(socket, (JSONObject) args[0]);
        });
        socket.on("disconnect", args -> disconnected(socket));
        if (room == null) {
            send(socket, obj("type", NO_ROOM, "room_no", no));
            return;
        }
        Member m = room.member(id);
        if (room.started && m != null && room.lives[m.color] > 0) {
            rejoined(room, m, socket);
        } else if (room.started) {
            send(socket, obj("type", PLAYING_ALREADY, "room_no", room.no));
        } else if (m == null && room.seated().size() >= room.total) {
            send(socket, obj("type", ROOM_FULL, "room_no", room.no));
        } else {
            if (room.kind.equals("private") && room.hostId == null && "true".equals(q.get("as_host"))) {
                room.hostId = id;  // the host's choice of 2, 3 or 4 players
                if (room.seated().isEmpty()) room.total = Math.max(2, Math.min(4, parseInt(q.get("total_players"))));
            }
            if (m == null) m = room.seat(id);
            m.socket = socket;
            roomOf.put(id, room);
            if (!room.kind.equals("private")) send(socket, obj("type", MATCH_JOINED, "room_no", room.no, "players", room.players(server), "expiry", EXPIRY));
            broadcast(room, obj("type", REFRESH_LOUNGE, "room_no", room.no, "players", room.players(server)), null);
            if (room.seated().size() == room.total) {  // a full room starts by itself; a private one also on the host's START
                Room r = room;
                timer.schedule(() -> start(r), 1, TimeUnit.SECONDS);
            }
        }
    }

    private synchronized void start(Room room) {
        if (room.started || room.seated().size() < 2) return;
        room.started = true;
        room.lastAt = System.currentTimeMillis();
        for (Member m : room.seated()) room.lives[m.color] = LIVES;
        broadcast(room, obj("type", MATCH_STARTED, "room_no", room.no, "players", room.players(server)), null);
    }

    private synchronized void disconnected(SocketIoSocket socket) {
        for (Room room : new ArrayList<>(rooms.values())) {
            Member m = room.seated().stream().filter(s -> s.socket == socket).findFirst().orElse(null);
            if (m == null) continue;
            if (!room.started) {
                leaveLounge(room, m);
            } else {
                m.away = true;
                broadcast(room, obj("type", RECONNECTING, "status", true, "player_id", m.id, "lives", room.lives[m.color]), m);
                m.dropTask = timer.schedule(() -> {
                    synchronized (this) {
                        if (m.away) drop(room, m, false);
                    }
                }, REJOIN_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    private void leaveLounge(Room room, Member m) {
        room.seats[m.color] = null;
        room.expected.remove(m.id);
        roomOf.remove(m.id, room);
        if (room.kind.equals("private") && m.id.equals(room.hostId)) {
            broadcast(room, obj("type", HOST_DISCONNECTED, "room_no", room.no), null);
            close(room);
        } else if (room.seated().isEmpty() && !room.kind.equals("private")) {
            close(room);
        } else {
            broadcast(room, obj("type", REFRESH_LOUNGE, "room_no", room.no, "players", room.players(server)), null);
        }
    }

    private void rejoined(Room room, Member m, SocketIoSocket socket) {
        m.socket = socket;
        m.away = false;
        if (m.dropTask != null) m.dropTask.cancel(false);
        JSONObject latest = room.latest();
        send(socket, obj("type", REJOIN_STATUS, "room_no", room.no, "status", true, "message", latest == null ? new JSONObject() : latest));
        broadcast(room, obj("type", RECONNECTING, "status", false, "player_id", m.id, "lives", room.lives[m.color]), m);
    }

    /** The player leaves the match for good: lives -1, everyone else (and the player too when told) gets PlayerDropped. */
    private void drop(Room room, Member m, boolean tellPlayer) {
        if (room.lives[m.color] < 0) return;
        room.lives[m.color] = -1;
        broadcast(room, obj("type", PLAYER_DROPPED, "room_no", room.no, "player", obj("id", m.id, "color", m.color)), tellPlayer ? null : m);
        m.away = true;
        roomOf.remove(m.id, room);
        if (room.seated().stream().noneMatch(s -> !s.away)) close(room);
    }

    private void close(Room room) {
        rooms.remove(room.no);
        roomOf.values().removeIf(r -> r == room);
    }

    // ---------------------------------------------------------------- messages

    /** A message sent on the socket: the sender is the socket's player. */
    private synchronized void message(SocketIoSocket socket, JSONObject message) {
        for (Room room : rooms.values())
            for (Member m : room.seated())
                if (m.socket == socket) {
                    handle(room, m.id, message);
                    return;
                }
    }

    /** POST <socket_url>/publish.sync | publish.async | messages | host with {room_no, message} or {room_no, message_id}. */
    synchronized JSONObject publish(String endpoint, JSONObject req) {
        JSONObject message = req.optJSONObject("message");
        String sender = message != null ? message.optString("sender_id", message.optString("mdb_id")) : req.optString("mdb_id", req.optString("sender_id"));
        Room room = rooms.get(req.optInt("room_no", -1));
        if (room == null) room = roomOf.get(sender);
        if (room == null) return obj("queued", false, "error", "no room");
        if (endpoint.equals("messages")) return messages(room, req.optInt("message_id", -1));
        if (endpoint.equals("host") || message == null) return obj("queued", false);
        return handle(room, sender, message);
    }

    private JSONObject handle(Room room, String sender, JSONObject message) {
        int type = message.optInt("type", -1);
        Member m = room.member(sender);
        if (m == null) m = room.member(message.optString("mdb_id"));
        if (type >= 1 && type <= 3) return sync(room, message);
        if (type >= 4 && type <= 7) {
            if (!message.has("duration")) put(message, "duration", 0);
            broadcast(room, message, m);
            return obj("queued", true);
        }
        switch (type) {
            case MATCH_DATA -> room.matchData = message;
            case START_MATCH -> {
                if (room.kind.equals("private") && sender.equals(room.hostId)) start(room);
                return obj("queued", room.started);
            }
            case TIMED_OUT -> {
                if (m != null && room.started && room.lives[m.color] > 0) {
                    room.lives[m.color]--;
                    room.lastAt = System.currentTimeMillis();
                    if (room.lives[m.color] == 0) drop(room, m, true);
                    else {
                        broadcast(room, obj("type", RECONNECTING, "status", false, "player_id", m.id, "lives", room.lives[m.color]), null);
                        broadcast(room, obj("type", RESET_COUNTER, "room_no", room.no), null);
                    }
                }
            }
            case VOLUNTARY_EXIT -> {
                if (m != null) {
                    if (room.started) drop(room, m, false);
                    else leaveLounge(room, m);
                }
            }
            case MATCH_SYNCED -> broadcast(room, message, m);
            default -> {
                return obj("queued", false, "error", "unknown type " + type);
            }
        }
        return obj("queued", true);
    }

    /**
     * A turn message is queued when its message_id is the next one in the room's log; the same message sent again
     * (a retry) is queued without being relayed twice. Queued messages go to every player, the sender too (its
     * acknowledgement).
     */
    private JSONObject sync(Room room, JSONObject message) {
        int id = message.optInt("message_id", -1);
        JSONObject logged = room.log.get(id);
        if (logged != null)
            return obj("queued", logged.optString("sender_id").equals(message.optString("sender_id")) && logged.optInt("type") == message.optInt("type"), "message_id", id);
        if (!room.started || (!room.log.isEmpty() && id != room.log.lastKey() + 1)) return obj("queued", false, "message_id", id);
        room.log.put(id, message);
        room.lastAt = System.currentTimeMillis();
        broadcast(room, message, null);
        return obj("queued", true, "message_id", id);
    }

    /** Resync: the logged messages after messageId, the latest one with the room's lives, and the seconds since it. */
    private JSONObject messages(Room room, int messageId) {
        JSONArray after = new JSONArray();
        room.log.tailMap(messageId, false).values().forEach(after::put);
        JSONObject latest = room.latest();
        int interval = (int) ((System.currentTimeMillis() - room.lastAt) / 1000);
        return latest == null ? obj("messages", after, "sync_interval", interval) : obj("messages", after, "message", latest, "sync_interval", interval);
    }

    private void broadcast(Room room, JSONObject message, Member except) {
        for (Member m : room.seated())
            if (m != except && m.socket != null && !m.away) send(m.socket, message);
    }

    private void send(SocketIoSocket socket, JSONObject message) {
        sender.execute(() -> socket.send("message", message));
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- rooms

    static final class Member {
        final String id;
        final int color;
        SocketIoSocket socket;
        boolean away;
        ScheduledFuture<?> dropTask;

        Member(String id, int color) {
            this.id = id;
            this.color = color;
        }
    }

    static final class Room {
        /** Colours taken in join order: two players sit opposite (Green, Blue). */
        private static final int[][] COLORS = {{}, {0}, {0, 2}, {0, 1, 2}, {0, 1, 2, 3}};
        final int no;
        int total;
        final String kind;
        final Member[] seats = new Member[4];
        /** Player ids reserved by the room API, with the time of reservation. */
        final Map<String, Long> expected = new HashMap<>();
        final Set<String> chosen = new HashSet<>();
        final int[] lives = new int[4];
        final TreeMap<Integer, JSONObject> log = new TreeMap<>();
        String hostId;
        boolean started;
        long lastAt = System.currentTimeMillis();
        JSONObject matchData;

        Room(int no, String kind, int total) {
            this.no = no;
            this.kind = kind;
            this.total = total;
        }

        void expect(String id) {
            expected.put(id, System.currentTimeMillis());
        }

        List<Member> seated() {
            List<Member> list = new ArrayList<>();
            for (Member m : seats) if (m != null) list.add(m);
            return list;
        }

        Member member(String id) {
            for (Member m : seats) if (m != null && m.id.equals(id)) return m;
            return null;
        }

        Member seat(String id) {
            for (int color : COLORS[total])
                if (seats[color] == null) return seats[color] = new Member(id, color);
            throw new IllegalStateException("room full");
        }

        /** Lounge/match players: status 0 playing, 2 disconnected; type 1 for getplayers' chosen players. */
        JSONArray players(StandInServer server) {
            JSONArray list = new JSONArray();
            for (Member m : seated())
                list.put(server.player(m.id, null).lounge(m.color, m.away ? 2 : 0, chosen.contains(m.id) ? 1 : 0));
            return list;
        }

        /** The last turn message, with -1 lives for the dropped colours. */
        JSONObject latest() {
            if (log.isEmpty()) return null;
            try {
                JSONObject m = new JSONObject(log.lastEntry().getValue().toString());
                JSONArray lives = m.optJSONArray("lives");
                for (int c = 0; lives != null && c < 4 && c < lives.length(); c++)
                    if (this.lives[c] < 0) lives.put(c, -1);
                return m;
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
