package uk.co.galdatec.ember;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.DataSpec;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import org.json.JSONObject;

import org.junit.Test;

/** The rules the jobs rest on: which addresses are accepted, and how Stream asks for bytes. */
public class RulesTest extends StubTest {
  static void refused(String address, String message) {
    try { Silo.address(address); fail(address); } catch (IOException error) { assertEquals(message, error.getMessage()); }
  }

  @Test public void addressesAreNormalisedOrRefused() throws Exception {
    assertEquals("https://silo.example:8443", Silo.address("  silo.example:8443// "));
    assertEquals("http://192.168.1.20:8090", Silo.address("http://192.168.1.20:8090/"));
    assertEquals("http://172.31.0.9", Silo.address("http://172.31.0.9"));
    refused("http://8.8.8.8:8090", "Use HTTPS or a trusted private IPv4 address over HTTP.");
    refused("http://172.32.0.1", "Use HTTPS or a trusted private IPv4 address over HTTP.");
    refused("https://user:secret@silo.example", "Use a server address without credentials, query or fragment.");
    refused("https://silo.example/?a=1", "Use a server address without credentials, query or fragment.");
    refused("http://10.0.0.256", "Invalid private IP address.");
    refused("http://127.0.0.01", "Invalid private IP address.");
  }

  Silo signedIn() throws Exception {
    Silo api = new Silo(RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE), address());
    api.save(api.post("/auth/login", Silo.obj("username", "demo", "password", "ember")).getJSONObject("tokens"));
    return api;
  }
  @Test public void aNullRefreshTokenKeepsTheSavedOne() throws Exception {
    Silo api = signedIn(); String kept = api.refresh;
    api.save(new JSONObject().put("access_token", "next").put("refresh_token", JSONObject.NULL));
    assertEquals(kept, api.refresh); assertEquals(kept, api.prefs.getString("refresh", ""));
  }
  static byte[] read(Stream stream, String url, long position, long length) throws IOException {
    try {
      byte[] bytes = new byte[(int) stream.open(new DataSpec(Uri.parse(url), position, length))];
      for (int done = 0; done < bytes.length; ) done += stream.read(bytes, done, bytes.length - done);
      return bytes;
    } finally { stream.close(); }
  }

  @Test public void streamReadsRangesRenewsOnceAndSkipsAWholeAnswer() throws Exception {
    stub.accessSeconds = 1; Silo api = signedIn(); String first = api.access;
    pass(1500);
    byte[] frame = read(new Stream(api, null), address() + "/media/m2-file/original.mp3", 417, 4);
    assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 }, frame);
    assertNotEquals(first, api.access);
    assertEquals("PNG", new String(read(new Stream(api, null), address() + "/art/poster-m1.png", 1, 3), "US-ASCII"));
    try { read(new Stream(api, null), "https://silo.example/media/x", 0, -1); fail(); }
    catch (IOException error) { assertEquals("This player needs a same-server stream.", error.getMessage()); }
  }
}
