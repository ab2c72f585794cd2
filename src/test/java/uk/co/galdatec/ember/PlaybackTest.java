package uk.co.galdatec.ember;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** Job 11: playback of the chosen version at the saved position, progress and stop, the 480p fallback, the next episode. */
public class PlaybackTest extends StubTest {
  JSONObject session() throws Exception {
    until(() -> { synchronized (stub) { return stub.sessions.size() == 1; } });
    synchronized (stub) { return stub.sessions.values().iterator().next(); }
  }

  @Test public void playReachesTheServerWithVersionAndResumePosition() throws Exception {
    home(); click("Harbour Lights"); click("▶  Play");
    assertEquals("m1-1080", session().getString("file_id"));
    assertEquals(0, session().getDouble("start_position"), 0);
    await("Harbour Lights    •    original http    •    Auto");
    for (int step = 0; step < 60; step++) pass(100);
    activity.onBackPressed(); await("▶  Resume 0:00:0");
    until(() -> { synchronized (stub) { return stub.sessions.isEmpty(); } });
    click(texts(activity.root, new java.util.ArrayList<>()).stream().filter(view -> view.getText().toString()
        .startsWith("▶  Resume")).findFirst().get().getText().toString());
    assertEquals("m1-1080", session().getString("file_id"));
    org.junit.Assert.assertTrue(session().getDouble("start_position") >= 3);
  }

  @Test public void aFailingOriginalFallsBackTo480p() throws Exception {
    home(); click("Harbour Lights"); click("Versions"); choose("1", 1);
    await("Harbour Lights    •    transcode    •    480p");
    assertEquals("480p", session().getString("quality"));
  }

  @Test public void theLastEpisodeOfASeasonOffersTheNextSeason() throws Exception {
    home(); click("Series"); pick("Tidewater"); click("Browse seasons"); pick("Season 1"); pick("The Pier");
    click("▶  Play"); await("S1 E2   The Pier    •    original http");
    for (int step = 0; step < 300 && !screen().contains("Up next"); step++) pass(100);
    await("Up next\nS2 E1   High Water");
  }
}
