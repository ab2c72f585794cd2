package uk.co.galdatec.ember;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 10 and 12: home, sections, search, the detail page, series, art and the error screen. */
public class BrowseTest extends StubTest {
  boolean art(View view) {
    if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) return true;
    if (view instanceof ViewGroup)
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) if (art(((ViewGroup) view).getChildAt(index))) return true;
    return false;
  }

  @Test public void homeRetriesA422AndDownMovesToTheNextShelf() throws Exception {
    stub.legacyHome = true;
    home(); until(() -> art(activity.root));
    key(KeyEvent.KEYCODE_DPAD_DOWN); await("Series\n1  /  1");
    await("↓    Recently added");
    key(KeyEvent.KEYCODE_DPAD_DOWN); until(() -> screen().matches("(?s).*\nRecently added (films|series)\n1  /  .*"));
  }

  @Test public void aShelfArrivingAloneAfterBackRendersFromTheTop() throws Exception {
    home(); key(KeyEvent.KEYCODE_DPAD_DOWN); await("Series\n1  /  1");
    MainActivity.HomeView view = activity.new HomeView(); view.show();
    view.add("For you", new JSONArray().put(new JSONObject().put("type", "movie").put("title", "Late")));
    await("For you\n1  /  1");
  }

  @Test public void sectionsPageThroughTheCatalog() throws Exception {
    for (int index = 0; index < 50; index++)
      stub.add(new JSONObject().put("content_id", "x" + index).put("type", "movie").put("title", "Extra " + index).put("seconds", 10));
    home(); click("Films"); await("Extra 0");
    assertEquals(49, grid().getAdapter().getCount());
    pick("Next page   →"); await("Night Market");
    assertEquals(5, grid().getAdapter().getCount());
  }

  @Test public void searchFindsTheLibraryTitle() throws Exception {
    home(); click("Search"); type(0, "harb"); click("Search library");
    await("Results for “harb”"); pick("Harbour Lights"); await("Ada Lind   /   Tomas Reyes");
  }

  @Test public void detailActionsChangeTheProfilesLists() throws Exception {
    home(); click("Harbour Lights"); click("Mark watched"); click("Mark unwatched"); click("Mark watched");
    click("Favourite"); click("+ My list"); await("Remove from list");
    click("Cast"); pick("Ada Lind"); await("Copper Sky");
    click("My list"); await("Watchlist"); pick("Harbour Lights"); await("Unfavourite");
    click("More like this"); await("More like Harbour Lights"); pick("Tidewater"); await("Browse seasons");
  }

  @Test public void playbackSettingsAreKeptPerProfile() throws Exception {
    home(); click("Harbour Lights"); click("Playback settings");
    choose("Quality", 0); choose("Auto", 2);
    assertEquals("Video quality   •   720p", ShadowToast.getTextOfLatestToast());
    click("Playback settings"); choose("Quality", 1);
    assertEquals("720p", activity.prefs.getString("quality.p1", ""));
    assertEquals(false, activity.prefs.getBoolean("autoplay.p1", true));
  }

  @Test public void seriesLeadToSeasonsEpisodesAndUpNext() throws Exception {
    home(); click("Series"); pick("Tidewater"); click("Browse seasons");
    pick("Season 2"); await("Tidewater   /   Season 2"); pick("Undertow"); await("S2 E2   Undertow");
    activity.back(); activity.back(); activity.back(); click("Up next"); click("Mark watched");
    activity.back(); click("Up next"); await("S1 E2   The Pier");
  }

  @Test public void errorScreenOffersBackAndChangeServer() throws Exception {
    home(); activity.openId("missing"); await("HTTP 404  •  No such title.");
    click("Back"); await("↓    Series");
    activity.openId("missing"); click("Change server"); await("Connect to Silo");
  }
}
