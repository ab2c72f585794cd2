package uk.co.galdatec.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** Jobs 1 to 4: connect, password sign-in and the saved session, pairing, profiles with a PIN; and token renewal. */
public class SignInTest extends StubTest {
  @Test public void passwordSignInIsKeptUntilForgotten() throws Exception {
    start(); type(0, address()); click("Use password");
    type(0, "demo"); type(1, "wrong"); click("Sign in");
    await("HTTP 401  •  ");
    click("Try again"); type(0, "demo"); type(1, "ember"); click("Sign in");
    await("Who’s watching?");
    start(); await("Sam\nRobin  • PIN");
    click("Forget this login"); await("Connect to Silo");
    start(); await("Connect to Silo");
  }

  @Test public void pairingPollsUntilApproved() throws Exception {
    start(); type(0, address()); click("Pair with code");
    await("Pair this TV");
    TextView code = texts(activity.root, new java.util.ArrayList<>()).get(3);
    pass(2500); await("Pair this TV");
    assertTrue(stub.approve(code.getText().toString()));
    await("Who’s watching?");
  }

  @Test public void pairingExpires() throws Exception {
    stub.pairSeconds = 3;
    start(); type(0, address()); click("Pair with code");
    await("Pairing expired.");
  }

  @Test public void pinProfileNeedsTheRightPin() throws Exception {
    start(); type(0, address()); click("Use password");
    type(0, "demo"); type(1, "ember"); click("Sign in");
    click("Robin  • PIN"); await("Enter your profile PIN.");
    type(0, "1111"); click("Continue"); await("Incorrect PIN.");
    click("Try again"); type(0, "4321"); click("Continue");
    await("↓    Series");
    assertEquals("p2", activity.api.profile);
  }

  @Test public void expiredTokenIsRenewedOnceAndForgettingEndsIt() throws Exception {
    stub.accessSeconds = 1;
    home();
    String first = activity.api.access;
    pass(1500); click("Films"); await("Night Market\n2017");
    assertTrue(!first.equals(activity.api.access));
    Silo api = activity.api; api.forget();
    try { api.renew(api.access); } catch (Silo.Failure failure) { assertEquals(401, failure.status); return; }
    throw new AssertionError("renew after forget");
  }
}
