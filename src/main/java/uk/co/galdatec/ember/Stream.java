/*
 * Serves media bytes to the Media3 player from a single same-origin server URL, using the API
 * client for address checks, identity headers and token renewal. open builds the request, retries
 * once after a 401, sets a Range header, and skips ahead when the server sends the whole file.
 * read then hands out no more than the remaining count. close releases the connection, ends the
 * transfer only if open got that far, and resets the state for reuse.
 */
package uk.co.galdatec.ember;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class Stream extends BaseDataSource {
    final Silo api;
    /**
     * May be null; only keys starting with "x-" or equal to Authorization are copied onto the
     * request.
     */
    final JSONObject headers;
    Uri uri;
    HttpURLConnection connection;
    InputStream input;
    /**
     * Bytes still expected, or -1 when unknown; read stops at zero.
     */
    long remaining;
    /**
     * Ensures close calls transferEnded only after a successful transferStarted.
     */
    boolean started;

    Stream(Silo api, JSONObject headers) {
        // Marks the source as network-backed for transfer listeners.
        super(true);
        this.api = api;
        this.headers = headers;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        HttpURLConnection connection = this.connection;
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        uri = spec.uri;
        URL target = api.resolve(uri.toString());
        if (!api.local(target)) throw new IOException("This player needs a same-server stream.");
        // A 401 on the first attempt triggers one token refresh and a retry.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Read before the request is built, so renew only refreshes if this exact token was
            // rejected.
            String failedAccess = api.access;
            connection = api.connection(target, true);
            // Longer than the API's 30-second read timeout, for media reads.
            connection.setReadTimeout(50_000);
            // Identity encoding keeps Range offsets and Content-Length in raw file bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (headers != null)
                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Copied after connection has set its own headers, so a supplied Authorization
                    // replaces the session token.
                    if (key.toLowerCase(Locale.ROOT).startsWith("x-") || key.equalsIgnoreCase("Authorization"))
                        connection.setRequestProperty(key, headers.optString(key));
                }
            // Position 100 with length 50 asks for "bytes=100-149"; an unknown length leaves the
            // end open as "bytes=100-".
            if (spec.position != 0 || spec.length != -1) {
                String end = spec.length == -1 ? "" : Long.toString(spec.position + spec.length - 1);
                connection.setRequestProperty("Range", "bytes=" + spec.position + "-" + end);
            }
            int code = connection.getResponseCode();
            // A failed renewal becomes "Session expired."; a 401 on the second attempt falls
            // through to the status check below.
            if (code == 401 && attempt == 0) {
                connection.disconnect();
                try {
                    api.renew(failedAccess);
                    continue;
                } catch (Exception error) {
                    throw new IOException("Session expired.");
                }
            }
            if (code < 200 || code >= 300) throw new IOException("Stream HTTP " + code);
            input = connection.getInputStream();
            // A full 200 response ignores the range, so skip to the requested position.
            long skip = code == 200 ? spec.position : 0;
            long total = -1;
            try {
                total = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (Exception ignored) {
            }
            // A 200 with Content-Length 1000 for position 100 gives 900 remaining; a 206 uses its
            // Content-Length as it stands, and a stated spec length overrides both.
            remaining = spec.length != -1 ? spec.length : total >= 0 ? total - skip : -1;
            while (skip > 0) {
                long skipped = input.skip(skip);
                // skip may return 0 before the end, so one byte is read to make progress or to
                // detect end of stream.
                if (skipped == 0) {
                    if (input.read() == -1) throw new EOFException();
                    skipped = 1;
                }
                skip -= skipped;
            }
            started = true;
            transferStarted(spec);
            return remaining;
        }
        throw new IOException("Cannot open stream.");
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // The cast stays in int range because length bounds the minimum.
        int requested = remaining > 0 ? (int) Math.min(remaining, length) : length;
        int result = input.read(target, offset, requested);
        if (result < 0) return C.RESULT_END_OF_INPUT;
        if (remaining > 0) remaining -= result;
        bytesTransferred(result);
        return result;
    }

    @Override
    public void close() throws IOException {
        // The finally block disconnects and clears the state even if closing the stream throws.
        try {
            if (input != null) input.close();
        } finally {
            input = null;
            uri = null;
            if (connection != null) connection.disconnect();
            connection = null;
            if (started) {
                started = false;
                transferEnded();
            }
        }
    }
}
