/*
 * Stand-in for the Silo media server, not the real one: a small server on the JDK's HttpServer,
 * bound to 127.0.0.1, written from Ember TV's own calls so the app can be run and tested on this
 * machine. It keeps its state in memory (tokens, pairing codes, profiles, per-profile watched,
 * favourites, watchlist and progress, requests, playback sessions), reads its catalog from
 * library.json, and generates its media itself: a silent MP3 per file, WebVTT subtitles and
 * solid-colour PNG art. Start: stubs.SiloStub PORT [library.json]; type "approve CODE" on its
 * console, or call /stub/approve?code=CODE, to approve a pairing code.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiloStub implements Closeable {
    /** Tunables: access token lifetime, pairing code lifetime, a home that refuses item_limit with 422. */
    public int accessSeconds = 600, pairSeconds = 120;
    public boolean legacyHome, requestsEnabled = true;

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String detail) { super(detail); this.status = status; }
    }

    static final class Reply {
        final int status; final byte[] body; final String type; String range;
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    final HttpServer server;
    final JSONObject data;
    final Map<String, JSONObject> items = new LinkedHashMap<>(), files = new HashMap<>(), fileItem = new HashMap<>();
    final Map<String, Long> access = new HashMap<>();
    final Map<String, Boolean> refresh = new HashMap<>();
    final Map<String, JSONObject> pairings = new HashMap<>(), states = new HashMap<>();
    /** Open playback sessions by id, each with its file, start position and quality. */
    public final Map<String, JSONObject> sessions = new HashMap<>();
    final Map<String, String> profileTokens = new HashMap<>();
    final Map<String, JSONArray> requests = new HashMap<>();
    final String installation = "inst-" + UUID.randomUUID();
    final Random random = new Random();
    int counter;

    public SiloStub(int port, Path library) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(library), StandardCharsets.UTF_8));
        JSONArray all = data.getJSONArray("items");
        for (int index = 0; index < all.length(); index++) {
            JSONObject item = all.getJSONObject(index);
            add(item);
            JSONArray seasons = item.optJSONArray("seasons");
            for (int s = 0; seasons != null && s < seasons.length(); s++) {
                JSONObject season = seasons.getJSONObject(s);
                JSONArray episodes = season.getJSONArray("episodes");
                for (int e = 0; e < episodes.length(); e++)
                    add(episodes.getJSONObject(e).put("type", "episode").put("series_id", item.getString("content_id"))
                        .put("series_title", item.getString("title")).put("season_number", season.getInt("season_number"))
                        .put("episode_number", e + 1).put("added_at", item.optString("added_at")));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Every playable item gets at least one version; each version's file id points back to its item. */
    public void add(JSONObject item) throws Exception {
        items.put(item.getString("content_id"), item);
        if (item.has("seasons")) return;
        if (!item.has("versions"))
            item.put("versions", new JSONArray().put(new JSONObject().put("file_id", item.getString("content_id") + "-file")
                .put("resolution", "720p").put("codec_video", "h264")
                .put("audio_tracks", new JSONArray().put(new JSONObject().put("language", "English").put("codec", "mp3")))
                .put("subtitle_tracks", new JSONArray().put(new JSONObject().put("language", "English").put("codec", "webvtt")))));
        JSONArray versions = item.getJSONArray("versions");
        for (int index = 0; index < versions.length(); index++) {
            files.put(versions.getJSONObject(index).getString("file_id"), versions.getJSONObject(index));
            fileItem.put(versions.getJSONObject(index).getString("file_id"), item);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    /** Approves a pending pairing code, as the user would from another signed-in device. */
    public synchronized boolean approve(String code) throws Exception {
        for (JSONObject pairing : pairings.values())
            if (pairing.optString("user_code").equalsIgnoreCase(code.trim())) { pairing.put("approved", true); return true; }
        return false;
    }

    public static void main(String[] args) throws Exception {
        SiloStub stub = new SiloStub(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/library.json"));
        System.out.println("Silo stand-in on http://127.0.0.1:" + stub.port() + "  (user " + stub.data.getString("user")
            + ", password " + stub.data.getString("password") + "); type: approve CODE");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; )
            if (line.startsWith("approve ")) System.out.println(stub.approve(line.substring(8)) ? "approved" : "no such code");
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            synchronized (this) {
                reply = route(exchange, exchange.getRequestMethod(), exchange.getRequestURI(),
                    text.isEmpty() ? new JSONObject() : new JSONObject(text));
            }
        } catch (Exception error) {
            String detail = JSONObject.quote(String.valueOf(error.getMessage()));
            reply = new Reply(error instanceof Failure ? ((Failure) error).status : 400,
                ("{\"detail\":" + detail + "}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
        if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.range != null) exchange.getResponseHeaders().set("Content-Range", reply.range);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean empty = reply.status == 204 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) { if (!empty) output.write(reply.body); }
        catch (IOException ignored) {}
    }

    static boolean contains(JSONArray values, int number) {
        for (int index = 0; values != null && index < values.length(); index++) if (values.optInt(index) == number) return true;
        return false;
    }

    static Reply json(int status, JSONObject value) {
        return new Reply(status, value.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static Reply ok(JSONObject value) { return json(200, value); }

    static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
            int cut = pair.indexOf('=');
            values.put(cut < 0 ? pair : pair.substring(0, cut),
                cut < 0 ? "" : URLDecoder.decode(pair.substring(cut + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    Matcher match;
    boolean at(String method, String given, String path, String pattern) {
        match = Pattern.compile(pattern).matcher(path);
        return method.equals(given) && match.matches();
    }

    Reply route(HttpExchange exchange, String method, URI uri, JSONObject body) throws Exception {
        String path = uri.getRawPath(); Map<String, String> query = query(uri);
        if (path.equals("/stub/approve"))
            return approve(query.getOrDefault("code", "")) ? json(200, new JSONObject().put("approved", true))
                : json(404, new JSONObject().put("detail", "No such pending code."));
        if (path.startsWith("/art/")) return art(path.substring(5));
        if (!path.startsWith("/api/v2/") && !path.startsWith("/media/")) throw new Failure(404, "Not found.");
        String route = path.startsWith("/api/v2") ? path.substring(7) : path;
        if (route.startsWith("/auth/")) return auth(method, route, body);
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = bearer == null ? null : access.get(bearer.replaceFirst("^Bearer ", ""));
        if (expiry == null || expiry < System.currentTimeMillis()) throw new Failure(401, "Sign in again.");
        if (at(method, "GET", route, "/profiles")) {
            JSONArray list = new JSONArray(); JSONArray profiles = data.getJSONArray("profiles");
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.getJSONObject(index);
                list.put(new JSONObject().put("id", profile.getString("id")).put("name", profile.getString("name"))
                    .put("has_pin", profile.has("pin")));
            }
            return ok(new JSONObject().put("items", list));
        }
        if (at(method, "POST", route, "/profiles/([^/]+)/verify-pin")) {
            JSONObject profile = profile(match.group(1));
            if (!profile.optString("pin").equals(body.optString("pin"))) return ok(new JSONObject().put("valid", false));
            String token = "pt-" + UUID.randomUUID(); profileTokens.put(token, profile.getString("id"));
            return ok(new JSONObject().put("valid", true).put("profile_token", token));
        }
        String viewer = exchange.getRequestHeaders().getFirst("X-Profile-Id");
        viewer = viewer == null ? "" : viewer;
        if (!viewer.isEmpty() && profile(viewer).has("pin")
            && !viewer.equals(profileTokens.get(exchange.getRequestHeaders().getFirst("X-Profile-Token"))))
            throw new Failure(403, "This profile needs its PIN.");
        if (!states.containsKey(viewer)) states.put(viewer, new JSONObject().put("watched", new JSONObject())
            .put("favorites", new JSONObject()).put("watchlist", new JSONObject()).put("progress", new JSONObject()));
        JSONObject state = states.get(viewer);
        if (route.startsWith("/media/")) return media(route, exchange.getRequestHeaders().getFirst("Range"));
        if (at(method, "GET", route, "/home/sections")) {
            if (legacyHome && query.containsKey("item_limit")) throw new Failure(422, "Unknown parameter item_limit.");
            int limit = Integer.parseInt(query.getOrDefault("item_limit", "50"));
            JSONArray sections = new JSONArray(), going = new JSONArray();
            for (JSONObject item : items.values())
                if (!item.getString("type").equals("series") && state.getJSONObject("progress").has(item.getString("content_id")))
                    going.put(summary(item, state));
            sections.put(new JSONObject().put("title", "Continue watching").put("items", going));
            sections.put(new JSONObject().put("title", "Films").put("items", list(state, "movie", "", "", "title", query)));
            sections.put(new JSONObject().put("title", "Series").put("items", list(state, "series", "", "", "title", query)));
            for (int index = 0; index < sections.length(); index++) {
                JSONArray shelf = sections.getJSONObject(index).getJSONArray("items");
                while (shelf.length() > limit) shelf.remove(shelf.length() - 1);
            }
            return ok(new JSONObject().put("sections", sections));
        }
        if (at(method, "GET", route, "/catalog")) {
            List<JSONObject> found = new ArrayList<>();
            JSONArray all = list(state, query.getOrDefault("type", "video"), query.getOrDefault("source", ""),
                query.getOrDefault("q", ""), query.getOrDefault("sort", "title"), query);
            int from = Integer.parseInt(query.getOrDefault("cursor", "0")), limit = Integer.parseInt(query.getOrDefault("limit", "48"));
            for (int index = from; index < Math.min(all.length(), from + limit); index++) found.add(all.getJSONObject(index));
            boolean more = from + limit < all.length();
            return ok(new JSONObject().put("items", new JSONArray(found)).put("page", new JSONObject()
                .put("has_more", more).put("next_cursor", more ? String.valueOf(from + limit) : "")));
        }
        if (at(method, "GET", route, "/catalog/items/([^/]+)")) {
            JSONObject item = item(match.group(1)), full = summary(item, state), user = user(item, state);
            String id = item.getString("content_id");
            if (item.has("seasons")) {
                full.remove("seasons"); full.put("play_content_id", id);
                for (JSONObject episode : items.values())
                    if (id.equals(episode.optString("series_id")) && !state.getJSONObject("watched").has(episode.getString("content_id"))) {
                        full.put("play_content_id", episode.getString("content_id")); break;
                    }
            }
            JSONArray cast = new JSONArray(), given = item.optJSONArray("cast");
            for (int index = 0; given != null && index < given.length(); index++) {
                JSONObject person = new JSONObject(given.getJSONObject(index).toString());
                if (person.has("person_id")) person.put("name", data.getJSONObject("people").getString(person.getString("person_id")))
                    .put("photo_url", "/art/person-" + person.getString("person_id") + ".png");
                cast.put(person);
            }
            return ok(full.put("cast", cast).put("user_data", user).put("user_state", new JSONObject()
                .put("played", user.getBoolean("played")).put("is_favorite", state.getJSONObject("favorites").has(id))
                .put("in_watchlist", state.getJSONObject("watchlist").has(id))));
        }
        if (at(method, "GET", route, "/catalog/items/([^/]+)/versions"))
            return ok(new JSONObject().put("items", item(match.group(1)).optJSONArray("versions")));
        if (at(method, "GET", route, "/catalog/items/([^/]+)-s(\\d+)/episodes")
            || at(method, "GET", route, "/catalog/series/([^/]+)/seasons/(\\d+)/episodes")) {
            JSONArray list = new JSONArray(); item(match.group(1));
            for (JSONObject episode : items.values())
                if (match.group(1).equals(episode.optString("series_id")) && episode.getInt("season_number") == Integer.parseInt(match.group(2)))
                    list.put(summary(episode, state).put("user_data", user(episode, state)));
            return ok(new JSONObject().put("items", list));
        }
        if (at(method, "GET", route, "/catalog/series/([^/]+)/seasons")) {
            JSONArray list = new JSONArray(), seasons = item(match.group(1)).getJSONArray("seasons");
            for (int index = 0; index < seasons.length(); index++) {
                int number = seasons.getJSONObject(index).getInt("season_number");
                list.put(new JSONObject().put("content_id", match.group(1) + "-s" + number).put("type", "season")
                    .put("title", "Season " + number).put("season_number", number)
                    .put("episode_count", seasons.getJSONObject(index).getJSONArray("episodes").length()));
            }
            return ok(new JSONObject().put("items", list));
        }
        if (at(method, "GET", route, "/recommendations/similar/([^/]+)")) {
            JSONObject item = item(match.group(1)); JSONArray list = new JSONArray();
            for (JSONObject other : items.values())
                if (other != item && !other.getString("type").equals("episode") && shares(item, other)) list.put(summary(other, state));
            return ok(new JSONObject().put("items", list));
        }
        if (at(method, "GET", route, "/recommendations/for-you/main")) {
            JSONArray list = new JSONArray();
            for (JSONObject item : items.values())
                if (!item.getString("type").equals("episode") && !state.getJSONObject("watched").has(item.getString("content_id")))
                    list.put(summary(item, state));
            return ok(new JSONObject().put("title", "For you").put("items", list));
        }
        if (at(method, method, route, "/(watched|favorites|watchlist)/([^/]+)")) {
            String id = item(match.group(2)).getString("content_id");
            JSONObject set = state.getJSONObject(match.group(1));
            if (method.equals("DELETE")) set.remove(id);
            else if (method.equals(match.group(1).equals("watched") ? "POST" : "PUT")) set.put(id, true);
            else throw new Failure(405, "Method not allowed.");
            if (match.group(1).equals("watched")) state.getJSONObject("progress").remove(id);
            return new Reply(204, new byte[0], null);
        }
        if (route.startsWith("/requests")) return requests(method, route, body, query, viewer);
        if (route.startsWith("/playback")) return playback(method, route, body, viewer, state);
        throw new Failure(404, "Not found.");
    }

    Reply auth(String method, String route, JSONObject body) throws Exception {
        if (at(method, "POST", route, "/auth/login")) {
            if (!data.getString("user").equals(body.optString("username")) || !data.getString("password").equals(body.optString("password")))
                throw new Failure(401, "Wrong user name or password.");
            return ok(new JSONObject().put("tokens", tokens()));
        }
        if (at(method, "POST", route, "/auth/refresh")) {
            if (refresh.remove(body.optString("refresh_token")) == null) throw new Failure(401, "Sign in again.");
            return ok(tokens());
        }
        if (at(method, "POST", route, "/auth/device/start")) {
            String code = String.format(Locale.ROOT, "%04d-%04d", random.nextInt(10000), random.nextInt(10000));
            String[] words = { "amber", "river", "cedar", "falcon", "meadow", "harbor" };
            String device = "dc-" + UUID.randomUUID();
            pairings.put(device, new JSONObject().put("user_code", code).put("approved", false)
                .put("expires", System.currentTimeMillis() + pairSeconds * 1000L));
            return ok(new JSONObject().put("device_code", device).put("user_code", code)
                .put("match_code", words[random.nextInt(6)] + " " + words[random.nextInt(6)])
                .put("verification_uri", "http://127.0.0.1:" + port() + "/stub/approve?code=" + code)
                .put("interval", 2).put("expires_in", pairSeconds));
        }
        if (at(method, "POST", route, "/auth/device/poll")) {
            JSONObject pairing = pairings.get(body.optString("device_code"));
            if (pairing == null) throw new Failure(404, "Unknown device code.");
            if (pairing.getLong("expires") < System.currentTimeMillis()) {
                pairings.remove(body.optString("device_code"));
                return ok(new JSONObject().put("status", "expired"));
            }
            if (!pairing.getBoolean("approved")) return ok(new JSONObject().put("status", "pending").put("poll_after", 2));
            pairings.remove(body.optString("device_code"));
            return ok(new JSONObject().put("status", "approved").put("tokens", tokens()));
        }
        throw new Failure(404, "Not found.");
    }

    JSONObject tokens() throws Exception {
        String token = "at-" + UUID.randomUUID(), renewal = "rt-" + UUID.randomUUID();
        access.put(token, System.currentTimeMillis() + accessSeconds * 1000L); refresh.put(renewal, true);
        return new JSONObject().put("access_token", token).put("refresh_token", renewal)
            .put("token_type", "bearer").put("expires_in", accessSeconds);
    }

    JSONObject profile(String id) throws Exception {
        JSONArray profiles = data.getJSONArray("profiles");
        for (int index = 0; index < profiles.length(); index++)
            if (profiles.getJSONObject(index).getString("id").equals(id)) return profiles.getJSONObject(index);
        throw new Failure(404, "No such profile.");
    }

    JSONObject item(String id) throws Failure {
        JSONObject item = items.get(id);
        if (item == null) throw new Failure(404, "No such title.");
        return item;
    }

    static boolean shares(JSONObject one, JSONObject other) throws Exception {
        JSONArray first = one.optJSONArray("genres"), second = other.optJSONArray("genres");
        for (int i = 0; first != null && second != null && i < first.length(); i++)
            for (int j = 0; j < second.length(); j++) if (first.getString(i).equals(second.getString(j))) return true;
        return false;
    }

    /** The item as a catalog row, with its art and the profile's progress on it. */
    JSONObject summary(JSONObject item, JSONObject state) throws Exception {
        JSONObject row = new JSONObject(item.toString()); String id = item.getString("content_id");
        row.remove("seconds"); row.remove("cast");
        row.put("poster_url", "/art/poster-" + id + ".png").put("backdrop_url", "/art/backdrop-" + id + ".png");
        if (item.has("seconds")) row.put("duration_seconds", item.getInt("seconds"))
            .put("position_seconds", state.getJSONObject("progress").optJSONObject(id) == null ? 0
                : state.getJSONObject("progress").getJSONObject(id).getDouble("position_seconds"));
        return row;
    }

    JSONObject user(JSONObject item, JSONObject state) throws Exception {
        String id = item.getString("content_id"); JSONObject progress = state.getJSONObject("progress").optJSONObject(id);
        JSONObject user = new JSONObject().put("played", state.getJSONObject("watched").has(id))
            .put("position_seconds", progress == null ? 0 : progress.getDouble("position_seconds"));
        if (progress != null) user.put("last_file_id", progress.getString("last_file_id"));
        return user;
    }

    /** Filters by type (video is every title but seasons), source, person and words, then sorts. */
    JSONArray list(JSONObject state, String type, String source, String words, String sort, Map<String, String> query) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : items.values()) {
            String kind = item.getString("type"), id = item.getString("content_id");
            if (type.equals("video") ? kind.equals("season") : !kind.equals(type)) continue;
            if (type.equals("video") && source.isEmpty() && words.isEmpty() && kind.equals("episode")) continue;
            if ((source.equals("watchlist") || source.equals("favorites")) && !state.getJSONObject(source).has(id)) continue;
            if (source.equals("person") && !item.optString("cast").contains("\"" + query.get("person_id") + "\"")) continue;
            if (!item.getString("title").toLowerCase(Locale.ROOT).contains(words.toLowerCase(Locale.ROOT))) continue;
            found.add(item);
        }
        Comparator<JSONObject> order = sort.endsWith("added_at") ? Comparator.comparing(item -> item.optString("added_at"))
            : Comparator.comparing(item -> item.optString("title"));
        found.sort(sort.startsWith("-") ? order.reversed() : order);
        JSONArray rows = new JSONArray();
        for (JSONObject item : found) rows.put(summary(item, state));
        return rows;
    }

    Reply requests(String method, String route, JSONObject body, Map<String, String> query, String viewer) throws Exception {
        if (!requests.containsKey(viewer)) requests.put(viewer, new JSONArray());
        JSONArray mine = requests.get(viewer);
        if (at(method, "GET", route, "/requests/status"))
            return ok(new JSONObject().put("requests_enabled", requestsEnabled).put("allowed", true));
        if (!requestsEnabled) throw new Failure(403, "Requests are turned off.");
        if (at(method, "GET", route, "/requests/search")) {
            JSONArray hits = new JSONArray(), discover = data.getJSONArray("discover");
            String words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            for (int index = 0; index < discover.length(); index++)
                if (discover.getJSONObject(index).getString("title").toLowerCase(Locale.ROOT).contains(words))
                    hits.put(external(discover.getJSONObject(index)));
            int page = Integer.parseInt(query.getOrDefault("page", "1")), size = 3;
            JSONArray results = new JSONArray();
            for (int index = (page - 1) * size; index < Math.min(hits.length(), page * size); index++) results.put(hits.get(index));
            return ok(new JSONObject().put("results", results).put("page", page)
                .put("total_pages", Math.max(1, (hits.length() + size - 1) / size)));
        }
        if (at(method, "GET", route, "/requests/detail/([^/]+)/(\\d+)"))
            return ok(detail(discovered(match.group(1), Integer.parseInt(match.group(2))), mine));
        if (at(method, "POST", route, "/requests")) {
            JSONObject title = discovered(body.optString("media_type"), body.optInt("tmdb_id")), detail = detail(title, mine);
            if (!detail.getJSONObject("request").getBoolean("requestable")) throw new Failure(409, "Already requested or available.");
            JSONArray seasons = body.optJSONArray("seasons");
            if (seasons == null) {
                seasons = new JSONArray();
                JSONArray all = detail.getJSONArray("seasons");
                for (int index = 0; index < all.length(); index++)
                    if (all.getJSONObject(index).getString("availability").equals("missing") && !all.getJSONObject(index).getBoolean("requested"))
                        seasons.put(all.getJSONObject(index).getInt("season_number"));
            }
            mine.put(external(title).put("request_id", "rq-" + ++counter).put("status", "pending_approval").put("seasons", seasons)
                .put("outcome_reason", "Waiting for an administrator to approve it."));
            return json(201, new JSONObject().put("status", "pending_approval").put("request_id", "rq-" + counter));
        }
        if (at(method, "GET", route, "/requests/mine")) {
            int from = Integer.parseInt(query.getOrDefault("cursor", "0")), limit = Integer.parseInt(query.getOrDefault("limit", "36"));
            JSONArray page = new JSONArray();
            for (int index = mine.length() - 1 - from; index >= 0 && page.length() < limit; index--) page.put(mine.get(index));
            return ok(new JSONObject().put("items", page).put("page", new JSONObject()
                .put("next_cursor", from + limit < mine.length() ? String.valueOf(from + limit) : "")));
        }
        throw new Failure(404, "Not found.");
    }

    JSONObject discovered(String type, int id) throws Exception {
        JSONArray discover = data.getJSONArray("discover");
        for (int index = 0; index < discover.length(); index++)
            if (discover.getJSONObject(index).getString("media_type").equals(type) && discover.getJSONObject(index).getInt("tmdb_id") == id)
                return discover.getJSONObject(index);
        throw new Failure(404, "No such title.");
    }

    static JSONObject external(JSONObject title) throws Exception {
        JSONObject row = new JSONObject(title.toString());
        row.remove("available"); row.remove("seasons");
        return row.put("poster_url", "/art/request-" + title.getInt("tmdb_id") + ".png");
    }

    /** Seasons are available, requested by this profile, or missing; a title is requestable while something is neither. */
    JSONObject detail(JSONObject title, JSONArray mine) throws Exception {
        JSONObject detail = external(title); JSONArray seasons = new JSONArray();
        boolean asked = false, open = false;
        for (int index = 0; index < mine.length(); index++)
            asked |= mine.getJSONObject(index).getInt("tmdb_id") == title.getInt("tmdb_id");
        for (int number = 1; number <= title.optInt("seasons"); number++) {
            boolean requested = false, available = contains(title.optJSONArray("available"), number);
            for (int index = 0; index < mine.length(); index++)
                if (mine.getJSONObject(index).getInt("tmdb_id") == title.getInt("tmdb_id"))
                    requested |= contains(mine.getJSONObject(index).getJSONArray("seasons"), number);
            open |= !requested && !available;
            seasons.put(new JSONObject().put("season_number", number).put("requested", requested)
                .put("availability", available ? "available" : "missing"));
        }
        if (title.getString("media_type").equals("movie")) open = !asked && !title.has("library_content_id");
        return detail.put("seasons", seasons).put("request", new JSONObject().put("requestable", open)
            .put("reason", title.has("library_content_id") ? "already_available" : "already_requested"));
    }

    Reply playback(String method, String route, JSONObject body, String viewer, JSONObject state) throws Exception {
        if (at(method, "GET", route, "/playback/capabilities"))
            return ok(new JSONObject().put("allowed", true).put("installation_id", installation));
        if (at(method, "POST", route, "/playback/start")) {
            String fileId = body.optString("file_id"); JSONObject file = files.get(fileId);
            if (file == null) throw new Failure(404, "No such file.");
            if (!installation.equals(body.optString("installation_id"))) throw new Failure(400, "Unknown installation.");
            String quality = body.optString("quality_preference", "auto");
            boolean original = body.getJSONObject("client_playback_context").getJSONObject("deliveries")
                .getJSONObject("original_http").optBoolean("enabled") && (quality.equals("auto") || quality.equals(file.optString("resolution")));
            String session = "ps-" + ++counter;
            sessions.put(session, new JSONObject().put("file_id", fileId).put("viewer", viewer).put("sequence", 0)
                .put("start_position", body.optDouble("start_position", 0)).put("quality", quality)
                .put("installation_id", installation));
            JSONArray inventory = new JSONArray(), tracks = file.optJSONArray("subtitle_tracks");
            for (int index = 0; tracks != null && index < tracks.length(); index++)
                inventory.put(new JSONObject(tracks.getJSONObject(index).toString()).put("combined_index", index));
            JSONObject subtitle = new JSONObject().put("mode", "sidecar").put("inventory", inventory);
            int chosen = body.optInt("subtitle_track_index", -1);
            if (chosen >= 0 && chosen < inventory.length())
                subtitle.put("artifact", new JSONObject().put("url", "/media/" + fileId + "/subtitles/" + chosen + ".vtt").put("format", "vtt"));
            JSONObject plan = new JSONObject().put("session_id", session).put("delivery", original ? "original_http" : "transcode")
                .put("stream", new JSONObject().put("url", "/media/" + fileId + "/" + (original ? "original" : quality) + ".mp3")
                    .put("protocol", "http").put("headers", new JSONObject()))
                .put("timeline", new JSONObject().put("stream_origin_seconds", 0).put("can_seek_anywhere", true)
                    .put("player_start_seconds", body.optDouble("start_position", 0)))
                .put("subtitle", subtitle);
            return ok(new JSONObject().put("session_id", session).put("playback_plan", plan));
        }
        if (at(method, "POST", route, "/playback/([^/]+)/progress") || at(method, "DELETE", route, "/playback/([^/]+)")) {
            JSONObject session = sessions.get(match.group(1));
            if (session == null || !session.getString("installation_id").equals(body.optString("installation_id")))
                throw new Failure(404, "No such playback session.");
            if (method.equals("DELETE")) sessions.remove(match.group(1));
            if (body.has("position") && body.optLong("sequence") > session.getLong("sequence")) {
                session.put("sequence", body.getLong("sequence"));
                JSONObject item = fileItem.get(session.getString("file_id")); String id = item.getString("content_id");
                double position = body.getDouble("position");
                // Nine tenths through counts as watched, which clears the resume point.
                if (position >= item.getInt("seconds") * 0.9) {
                    state.getJSONObject("watched").put(id, true); state.getJSONObject("progress").remove(id);
                } else {
                    state.getJSONObject("watched").remove(id);
                    state.getJSONObject("progress").put(id, new JSONObject().put("position_seconds", position)
                        .put("last_file_id", session.getString("file_id")));
                }
            }
            return new Reply(204, new byte[0], null);
        }
        throw new Failure(404, "Not found.");
    }

    /** Serves a generated file in full (200) or the asked byte range (206). */
    Reply media(String route, String range) throws Exception {
        Matcher parts = Pattern.compile("/media/([^/]+)/(.+)").matcher(route);
        if (!parts.matches() || !files.containsKey(parts.group(1))) throw new Failure(404, "No such file.");
        JSONObject file = files.get(parts.group(1)), item = fileItem.get(parts.group(1));
        byte[] bytes; String type = "audio/mpeg";
        if (parts.group(2).startsWith("subtitles/")) { bytes = vtt(item, parts.group(2)); type = "text/vtt"; }
        else if (parts.group(2).equals("original.mp3") && file.optBoolean("damaged")) {
            bytes = new byte[64_000]; new Random(7).nextBytes(bytes);
        } else bytes = mp3(item.getInt("seconds"));
        Matcher asked = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (asked == null || !asked.matches()) return new Reply(200, bytes, type);
        int start = Integer.parseInt(asked.group(1));
        int end = asked.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(asked.group(2)));
        if (start >= bytes.length) throw new Failure(416, "Range not satisfiable.");
        Reply reply = new Reply(206, java.util.Arrays.copyOfRange(bytes, start, end + 1), type);
        reply.range = "bytes " + start + "-" + end + "/" + bytes.length;
        return reply;
    }

    /** Silent MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz: 417 bytes and 1152 samples each. */
    static byte[] mp3(int seconds) {
        int frames = (int) Math.ceil(seconds * 44100 / 1152.0);
        byte[] bytes = new byte[frames * 417];
        for (int frame = 0; frame < frames; frame++) {
            bytes[frame * 417] = (byte) 0xFF; bytes[frame * 417 + 1] = (byte) 0xFB;
            bytes[frame * 417 + 2] = (byte) 0x90; bytes[frame * 417 + 3] = (byte) 0x64;
        }
        return bytes;
    }

    /** One cue every four seconds, naming the title, the track and the time. */
    static byte[] vtt(JSONObject item, String name) throws Exception {
        StringBuilder text = new StringBuilder("WEBVTT\n");
        for (int at = 0; at + 1 < item.getInt("seconds"); at += 4)
            text.append(String.format(Locale.ROOT, "\n00:00:%02d.000 --> 00:00:%02d.500\n%s  [%s]  %d s\n",
                at, Math.min(59, at + 3), item.getString("title"), name.replaceAll("\\D", ""), at));
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A solid PNG whose colour comes from its name: wide for backdrops, tall for the rest. */
    static Reply art(String name) throws IOException {
        boolean wide = name.startsWith("backdrop");
        BufferedImage image = new BufferedImage(wide ? 320 : 120, 180, BufferedImage.TYPE_INT_RGB);
        int color = Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.45f, 0.55f);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, color);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return new Reply(200, output.toByteArray(), "image/png");
    }
}
