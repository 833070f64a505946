/*
 * Stands in for the game's servers: the player API and the room API under
 * /ludo-t/, the content host under /ludo/ (StandInFiles) and the socket.io game server with its publish endpoints
 * (StandInRooms), all on one port of 127.0.0.1 (default 8765), state in memory.
 * Run: main (optional argument: port). Tests: StandInServer.start(port) ... stop().
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    /** Number of avatar images served (avatars/1.png .. avatars/AVATARS.png). */
    static final int AVATARS = 12;
    /** A player seen (check-in, API call, socket) within this time counts as online. */
    private static final long ONLINE_MS = 10 * 60_000;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicLong analyticsAcks = new AtomicLong();
    final StandInFiles files;
    final StandInRooms rooms;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        files = new StandInFiles(this);
        rooms = new StandInRooms(this);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public static StandInServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    public void stop() {
        http.stop(0);
        rooms.stop();
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server setting the app is given: http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in server listening on " + server.baseUrl());
    }

    // ---------------------------------------------------------------- routing

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/socket.io/")) {
                ServletBridge.handle(rooms.engine, ex);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject req = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            Map<String, String> query = query(ex.getRequestURI());
            String socketUrl = "http://" + Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1:" + port());
            Object answer;
            if (path.startsWith("/ludo-t/")) answer = api(path.substring(8), req, query, socketUrl);
            else if (path.endsWith("/publish.sync") || path.endsWith("/publish.async") || path.endsWith("/messages") || path.endsWith("/host"))
                answer = rooms.publish(path.substring(path.lastIndexOf('/') + 1), req);
            else if (path.equals("/pushAnalytics")) answer = obj("received", analyticsAcks.incrementAndGet());
            else if (path.equals("/ludo/leaderboard/leaderboard.json")) answer = leaderboard();
            else answer = files.get(path);
            if (answer == null) send(ex, 404, "application/json", obj("error", "not found").toString().getBytes(StandardCharsets.UTF_8));
            else if (answer instanceof byte[] bytes) send(ex, 200, StandInFiles.contentType(path), bytes);
            else send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            send(ex, 400, "application/json", obj("error", String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", obj("error", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The player API and the room API; null = 404. The player store is locked only around player work. */
    private Object api(String endpoint, JSONObject req, Map<String, String> query, String socketUrl) {
        switch (endpoint) {
            case "public/bi":
            case "public/quad":
                return rooms.reservePublic(query.getOrDefault("id", ""), endpoint.endsWith("bi") ? 2 : 4, socketUrl);
            case "private.new":
                return rooms.newPrivate(socketUrl);
            case "private.join":
                return rooms.joinPrivate(req.optInt("room_no", -1), socketUrl);
            case "getplayers":
                return rooms.reserveBots(req.optString("mdb_id"), chooseOpponents(req), socketUrl);
            default:
                synchronized (players) {
                    return playerApi(endpoint, req);
                }
        }
    }

    private Object playerApi(String endpoint, JSONObject req) {
        switch (endpoint) {
            case "checkin": {
                Player p = players.get(req.optString("mdb_id"));
                if (p != null) p.seen = System.currentTimeMillis();
                return obj("available", p != null, "wins", p == null ? 0 : p.wins, "rank", p == null ? 0 : rank(p), "online", online());
            }
            case "addplayer": {
                Player p = new Player(String.format("%08x%016x", System.currentTimeMillis() / 1000, ids.incrementAndGet()));
                p.apply(req);
                players.put(p.id, p);
                return obj("player", p.json(rank(p)));
            }
            case "editplayer": {
                Player p = players.get(req.optString("mdb_id"));
                if (p == null) return null;
                p.apply(req);
                return obj("player", p.json(rank(p)));
            }
            case "findfbplayer":
                return found(p -> !p.profileUri.isEmpty() && p.profileUri.equals(req.optString("profile_uri")));
            case "findgpgsplayer":
                return found(p -> !p.gpgsId.isEmpty() && p.gpgsId.equals(req.optString("gpgs_id")));
            case "notification":
                return obj("players", new JSONArray(onlinePlayers().stream().limit(10).map(p -> p.lounge(-1, 0, 0)).collect(Collectors.toList())));
            case "onlineplayers":
                return obj("count", online());
            case "avatar.count":
                return obj("count", AVATARS);
            default:
                return null;
        }
    }

    private JSONObject found(java.util.function.Predicate<Player> which) {
        Player p = players.values().stream().filter(which).findFirst().orElse(null);
        if (p != null) p.seen = System.currentTimeMillis();
        return obj("player", p == null ? false : p.json(rank(p)));
    }

    /** getplayers: the stored players that fit the request (opponent_id, country, wins_above, total_wins 0 = new players). */
    private List<Player> chooseOpponents(JSONObject req) {
        String self = req.optString("mdb_id");
        int country = req.optInt("country", -1), winsAbove = req.optInt("wins_above", -1), totalWins = req.optInt("total_wins", -1);
        String opponent = req.optString("opponent_id", "");
        synchronized (players) {
            return players.values().stream()
                .filter(p -> !p.id.equals(self))
                .filter(p -> opponent.isEmpty() || p.id.equals(opponent))
                .filter(p -> country <= 0 || p.country == country)
                .filter(p -> winsAbove < 0 || p.wins > winsAbove)
                .filter(p -> totalWins < 0 || p.wins == totalWins)
                .sorted(Comparator.comparingLong((Player p) -> -p.seen))
                .limit(Math.max(1, req.optInt("opponent_count", 1)))
                .collect(Collectors.toList());
        }
    }

    private JSONObject leaderboard() {
        synchronized (players) {
            JSONArray scores = new JSONArray();
            players.values().stream().sorted(Comparator.comparingInt((Player p) -> -p.wins)).limit(50).forEach(p ->
                    scores.put(obj("name", p.name, "wins", p.wins, "rank", rank(p), "avatarURI", baseUrl() + "ludo/avatars/" + Math.max(1, p.profile) + ".png")));
            return obj("scores", scores);
        }
    }

    private int rank(Player p) {
        return 1 + (int) players.values().stream().filter(o -> o.wins > p.wins).count();
    }

    private List<Player> onlinePlayers() {
        long since = System.currentTimeMillis() - ONLINE_MS;
        return players.values().stream().filter(p -> p.seen >= since).sorted(Comparator.comparingLong((Player p) -> -p.seen)).collect(Collectors.toList());
    }

    private int online() {
        return onlinePlayers().size();
    }

    /** The stored player with this id, created from the socket query when the API has not seen it. */
    Player player(String id, Map<String, String> socketQuery) {
        synchronized (players) {
            Player p = players.computeIfAbsent(id, Player::new);
            if (p.name.isEmpty() && socketQuery != null) p.apply(new JSONObject(socketQuery));
            p.seen = System.currentTimeMillis();
            return p;
        }
    }

    // ---------------------------------------------------------------- players

    static final class Player {
        final String id;
        String name = "", profileUri = "", gpgsId = "";
        int country, profile = 1, wins, type = 1;
        boolean ios;
        long seen = System.currentTimeMillis();

        Player(String id) {
            this.id = id;
        }

        /** Takes the fields a request carries (addplayer, editplayer, socket query). */
        void apply(JSONObject r) {
            name = r.optString("name", name);
            country = r.optInt("country", country);
            profile = r.optInt("profile", profile);
            wins = r.optInt("wins", wins);
            gpgsId = r.optString("gpgs_id", gpgsId);
            profileUri = r.optString("profile_uri", profileUri);
            ios = r.optBoolean("is_ios", ios);
            type = r.optInt("profile_type", r.optInt("type", type));
            seen = System.currentTimeMillis();
        }

        /** The player object of addplayer / findfbplayer / findgpgsplayer (request-style keys). */
        JSONObject json(int rank) {
            return obj("_id", id, "mdb_id", id, "name", name, "country", country, "profile", profile, "profile_uri", profileUri,
                    "gpgs_id", gpgsId, "wins", wins, "rank", rank, "is_ios", ios, "profile_type", type, "type", type);
        }

        /** The lounge/match player object (ServerGameActivity.setPlayerData, LoungePlayer.setObject). */
        JSONObject lounge(int color, int status, int type) {
            return obj("id", id, "name", name, "color", color, "profile", profile, "profile_uri", profileUri, "country", country,
                    "wins", wins, "ios", ios, "status", status, "type", type);
        }
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            try {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        return o;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null)
            for (String kv : uri.getRawQuery().split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(java.net.URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
