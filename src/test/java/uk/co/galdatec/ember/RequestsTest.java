package uk.co.galdatec.ember;

import android.app.AlertDialog;

import org.junit.Test;

/** Job 8: the status gate, search with paging, a season request, My requests. */
public class RequestsTest extends StubTest {
  @Test public void requestsAreGatedByTheServer() throws Exception {
    stub.requestsEnabled = false;
    home(); click("Requests"); await("Requests are unavailable for this server or profile.");
  }

  @Test public void aChosenSeasonIsRequestedAndListed() throws Exception {
    home(); click("Requests"); await("Media requests"); type(0, "a"); click("Find titles");
    await("Request   /   a"); pick("Next page   →"); await("Harbour Lights");
    activity.back(); pick("Glass Harbour"); click("Choose season"); choose("Season 2", 0);
    dialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await("Glass Harbour   •   pending_approval"); click("My requests");
    await("pending approval"); activity.back();
    pick("Glass Harbour"); click("Choose season"); choose("Season 3", 0);
  }
}
