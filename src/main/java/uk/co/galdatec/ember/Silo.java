/*
 * Talks to the server's JSON API under the base address plus "/api/v2", keeping the device id and
 * session tokens in SharedPreferences. The constructor validates the entered address, then
 * restores tokens only if they were saved for that same address. Requests go through call, which
 * opens connections via connection, so identity and bearer headers reach only the server's own
 * origin; a 401 triggers one renew through the refresh token and a single retry. Token fields are
 * volatile and read without a lock, while save, renew and forget change them under the instance
 * lock. startBody builds the playback start request from fixed limits plus the AVC profiles the
 * device reports.
 */
package uk.co.galdatec.ember;

import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Silo {
    /**
     * Sent in the User-Agent and client-version headers and in the playback context.
     */
    static final String VERSION = "0.3.0";
    /**
     * Normalized by address to include a scheme and no trailing slashes, so paths are appended
     * with a leading slash.
     */
    final String base;
    final String device;
    /**
     * Set by forget; after that save does nothing and renew fails, so a late refresh cannot bring
     * back a signed-out session.
     */
    private volatile boolean closed;
    /**
     * Empty means no session, and connection then sends no Authorization header.
     */
    volatile String access;
    volatile String refresh;
    /**
     * Optional request headers; each is sent only when non-empty and a bearer token is present.
     */
    volatile String profile = "";
    volatile String pinToken = "";
    final SharedPreferences prefs;

    /**
     * Carries the HTTP status so callers can tell failures apart; for example, renew's failure has
     * status 401 and the message "HTTP 401  •  Sign in again.".
     */
    static class Failure extends IOException {
        final int status;

        Failure(int status, String message) {
            super("HTTP " + status + "  •  " + message);
            this.status = status;
        }
    }

    /**
     * Runs address first, so an invalid server entry throws before any preference is written. The
     * device id is created once and rewritten unchanged on later runs. Tokens saved for a
     * different server are not loaded, which gives an empty session, but they stay stored until
     * save overwrites them.
     */
    Silo(SharedPreferences prefs, String raw) throws IOException {
        this.prefs = prefs;
        base = address(raw);
        String stored = prefs.getString("device", null);
        device = stored != null ? stored : uuid();
        prefs.edit().putString("device", device).apply();
        boolean matches = base.equals(prefs.getString("server", ""));
        access = matches ? prefs.getString("access", "") : "";
        refresh = matches ? prefs.getString("refresh", "") : "";
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    static String enc(String value) {
        return Uri.encode(value);
    }

    /**
     * Reads the arguments as alternating keys and values, so obj("a", 1, "b", true) gives
     * {"a":1,"b":true}; an odd count throws ArrayIndexOutOfBoundsException and a non-String key
     * throws ClassCastException.
     */
    static JSONObject obj(Object... values) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }

    static JSONArray arr(String... values) {
        JSONArray array = new JSONArray();
        for (String value : values) array.put(value);
        return array;
    }

    static String address(String entered) throws IOException {
        String unslashed = entered.trim().replaceAll("/+$", "");
        String withScheme = unslashed.contains("://") ? unslashed : "https://" + unslashed;
        URL parsed;
        try {
            parsed = new URI(withScheme).toURL();
        } catch (Exception exception) {
            throw new IOException("Enter the full server address, including its port.");
        }
        String host = parsed.getHost().toLowerCase(Locale.ROOT);
        // Rejects an empty host, credentials, a query, a fragment, a port above 65535 and any
        // backslash; resolve refuses backslashes in the same way.
        if (host.isEmpty() || parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getRef() != null || parsed.getPort() > 65535 || withScheme.contains("\\"))
            throw new IOException("Use a server address without credentials, query or fragment.");
        if ("https".equals(parsed.getProtocol())) return withScheme;
        // Plain HTTP is only accepted for private or loopback IPv4 addresses.
        if (!"http".equals(parsed.getProtocol()) || !host.matches("(10\\.\\d+|192\\.168|172\\.(1[6-9]|2[0-9]|3[01])|127\\.0)\\.\\d{1,3}\\.\\d{1,3}"))
            throw new IOException("Use HTTPS or a trusted private IPv4 address over HTTP.");
        for (String octet : host.split("\\."))
            if (octet.length() > 3 || Integer.parseInt(octet) > 255 || octet.startsWith("0") && octet.length() > 1)
                throw new IOException("Invalid private IP address.");
        return withScheme;
    }

    /**
     * Keeps the current refresh token when the response has none. A missing access_token throws
     * JSONException and an empty one throws before anything changes, so memory and storage are
     * either both updated or both left alone.
     */
    synchronized void save(JSONObject session) throws Exception {
        if (this.closed) return;
        String newAccess = session.getString("access_token");
        String newRefresh = session.isNull("refresh_token") ? this.refresh : session.getString("refresh_token");
        if (newAccess.isEmpty())
            throw new IOException("The server returned an empty session.");
        this.access = newAccess;
        this.refresh = newRefresh;
        this.prefs.edit().putString("server", this.base)
            .putString("access", newAccess)
            .putString("refresh", newRefresh)
            .apply();
    }

    /**
     * Sets closed before removing the stored tokens; the device id and server entries remain, and
     * the in-memory token strings are not changed here.
     */
    synchronized void forget() {
        this.closed = true;
        this.prefs.edit().remove("access").remove("refresh").apply();
    }

    URL resolve(String value) throws IOException {
        if (value.indexOf('\\') >= 0) throw new IOException("Invalid address.");
        URL url = new URL(new URL(base + "/"), value);
        if (url.getUserInfo() != null || (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())))
            throw new IOException("Unsupported media address.");
        return url;
    }

    boolean local(URL target) throws IOException {
        URL server = new URL(base);
        return server.getProtocol().equals(target.getProtocol()) && server.getHost().equalsIgnoreCase(target.getHost()) && (server.getPort() < 0 ? server.getDefaultPort() : server.getPort()) == (target.getPort() < 0 ? target.getDefaultPort() : target.getPort());
    }

    /**
     * Redirects are not followed, so call sees any 3xx as its own status code. Device headers and
     * tokens are added only for the server's origin; any other host must use HTTPS and receives
     * only the User-Agent.
     */
    HttpURLConnection connection(URL target, boolean authenticated) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "EmberTV/" + VERSION);
        if (local(target)) {
            connection.setRequestProperty("X-Silo-Device-Id", device);
            connection.setRequestProperty("X-Device-ID", device);
            connection.setRequestProperty("X-Silo-Device-Name", "Ember TV");
            connection.setRequestProperty("X-Silo-Device-Platform", "android-tv");
            connection.setRequestProperty("X-Silo-Client", "Ember TV");
            connection.setRequestProperty("X-Silo-Client-Version", VERSION);
            if (authenticated && !access.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + access);
                if (!profile.isEmpty()) connection.setRequestProperty("X-Profile-Id", profile);
                if (!pinToken.isEmpty())
                    connection.setRequestProperty("X-Profile-Token", pinToken);
            }
        } else if (!"https".equals(target.getProtocol())) {
            throw new IOException("External artwork requires HTTPS.");
        }
        return connection;
    }

    /**
     * Always closes the stream. The limit is checked before each write, so exactly maximum bytes
     * is accepted and one more fails; with the 32_768 error limit, a 32_769-byte body throws.
     */
    static byte[] read(InputStream input, int maximum) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                if (output.size() + count > maximum)
                    throw new IOException("Response too large for this device.");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Synchronized so that concurrent 401s refresh only once: a caller whose rejected token has
     * already been replaced returns at once and retries with the new one. The refresh goes to an
     * /auth/ path with refreshable false, so it carries no bearer token and cannot recurse into
     * renew.
     */
    synchronized void renew(String failedAccess) throws Exception {
        if (closed || refresh.isEmpty()) throw new Failure(401, "Sign in again.");
        // Only refresh if no other caller has already replaced the rejected token.
        if (access.equals(failedAccess))
            save(call("POST", "/auth/refresh", obj("refresh_token", refresh), false));
    }

    JSONObject get(String path) throws Exception {
        return call("GET", path, null, true);
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return call("POST", path, body, true);
    }

    /**
     * Captures the token before sending so renew can tell whether it was already replaced. Paths
     * under /auth/ are sent without the bearer token and never trigger a refresh.
     */
    JSONObject call(String method, String path, JSONObject body, boolean refreshable) throws Exception {
        boolean auth = path.startsWith("/auth/");
        String sent = access;
        HttpURLConnection connection = connection(new URL(base + "/api/v2" + path), !auth);
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] data = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            int code = connection.getResponseCode();
            // Retries once after renewal; the retry passes refreshable false, so a second 401
            // becomes a Failure.
            if (code == 401 && !auth && refreshable && !refresh.isEmpty()) {
                connection.disconnect();
                renew(sent);
                return call(method, path, body, false);
            }
            if (code < 200 || code >= 300) {
                // Non-2xx codes below 400 are 1xx or 3xx, which are left unresolved because
                // redirects are not followed.
                String message = code == 401 ? "Please check your login." : code == 404 ? "Check your Silo web address and API version." : code == 403 ? "Check profile access or PIN." : code >= 400 ? "The server declined this request." : "Use the final address after redirects.";
                try {
                    // A JSON error body of up to 32 KiB can replace the default with its detail,
                    // or failing that its code; a missing, oversized or non-JSON body keeps the
                    // default.
                    JSONObject error = new JSONObject(new String(read(connection.getErrorStream(), 32_768), "UTF-8"));
                    message = error.optString("detail", error.optString("code", message));
                } catch (Exception ignored) {}
                throw new Failure(code, message);
            }
            // No-content codes, and empty bodies on requests other than GET, give an empty object;
            // an empty GET body fails the check below.
            if (code == 204 || code == 205) return new JSONObject();
            // Success bodies are capped at 4 MiB.
            String text = new String(read(connection.getInputStream(), 4 * 1024 * 1024), "UTF-8");
            if (text.isEmpty() && !method.equals("GET")) return new JSONObject();
            if (!text.trim().startsWith("{"))
                throw new IOException("Expected Silo JSON. Check the web port and reverse proxy.");
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Describes one delivery route: the HLS form lists segment containers and the other lists
     * plain files. Both offer H.264 with stereo AAC or MP3 and sidecar text subtitles only.
     */
    static JSONObject delivery(boolean hls) throws Exception {
        return obj("enabled", true, "supported_on_device", true, "containers", hls ? arr("hls", "mpegts", "fmp4") : arr("mp4", "mkv", "matroska", "mov"), "video_codecs", arr("h264"), "audio_decode_codecs", arr("aac", "mp3"), "max_channels", 2, "audio_passthrough_codecs", arr(), "features", arr(), "subtitles", obj("embedded_text", false, "sidecar_text", true, "ass_styling", false, "embedded_bitmap", false, "sidecar_bitmap", false, "font_attachments", false), "auth_header_refresh", true, "validated_claims", arr(), "transformations", arr());
    }

    /**
     * Scans decoders for video/avc profile levels. The baseline forms are always listed; a decoder
     * reporting High adds both main and high, giving baseline, constrained baseline, main, high. A
     * RuntimeException during the scan keeps whatever flags were already set.
     */
    static JSONArray profiles() {
        boolean main = false;
        boolean high = false;
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!"video/avc".equalsIgnoreCase(type)) continue;
                    for (MediaCodecInfo.CodecProfileLevel level : info.getCapabilitiesForType(type).profileLevels) {
                        main |= level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
                        high |= level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        // A High-capable decoder also handles Main.
        JSONArray values = arr("baseline", "constrained baseline");
        if (main || high) values.put("main");
        if (high) values.put("high");
        return values;
    }

    /**
     * Each call creates a new playback_attempt_id and reads the current profile. Decoding limits
     * are fixed at 1080p, 30 fps, 8-bit and 16 000 kbps; only the AVC profile list comes from the
     * device.
     */
    JSONObject startBody(String fileId, double position, String installation) throws Exception {
        JSONArray codecs = arr("h264");
        JSONArray hardwareCodecs = arr("h264");
        JSONArray audio = arr("aac", "mp3");
        JSONArray containers = arr("mp4", "mkv", "mov", "matroska", "hls");
        JSONArray codecDetails = new JSONArray().put(
                obj("codec", "h264", "profiles", profiles(), "levels", new JSONArray().put(41), "bit_depths", new JSONArray().put(8), "max_width", 1920, "max_height", 1080, "max_frame_rate", 30, "max_bitrate_kbps", 16_000, "hardware", true)
        );
        JSONObject capabilities = obj("video_evidence", "exact", "audio_evidence", "exact", "codecs_video", codecs, "codecs_video_hardware", hardwareCodecs, "codecs_audio", audio, "containers", containers, "max_resolution", "1080p", "hdr", false, "video_decode", codecDetails);
        JSONObject device = obj("platform", "android", "os_version", Build.VERSION.RELEASE, "manufacturer", Build.MANUFACTURER, "model", Build.MODEL, "platform_details", obj("sdk_int", String.valueOf(Build.VERSION.SDK_INT)));
        JSONObject context = obj("protocol_version", 3, "form_factor", "tv", "app_version", VERSION, "device", device, "output", obj("output_context_id", "stereo"), "deliveries", obj("original_http", delivery(false), "hls", delivery(true)));
        return obj("installation_id", installation, "protocol_version", 3, "client_features", arr("playback_plan_v3", "sequenced_progress_v1"), "file_id", fileId, "profile_id", profile, "playback_attempt_id", uuid(), "quality_preference", "auto", "subtitle_fidelity_preference", "compatible", "start_position", position, "progress_persistence", "server", "metered", false, "client_capabilities", capabilities, "client_playback_context", context);
    }
}
