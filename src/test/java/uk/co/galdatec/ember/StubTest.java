package uk.co.galdatec.ember;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SiloStub;

/** Runs MainActivity against the stand-in server on a free loopback port, reading the screen as the viewer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
  SiloStub stub; MainActivity activity;

  @Before public void startStub() throws Exception { stub = new SiloStub(0, Paths.get("stubs/library.json")); }
  @After public void stopStub() { if (activity != null) activity.finish(); stub.close(); }

  String address() { return "http://127.0.0.1:" + stub.port(); }

  MainActivity start() {
    androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get(); return activity; }

  /** Lets the app's threads, the server and the main looper's clock run until the check holds. */
  void until(BooleanSupplier check) throws Exception {
    for (int step = 0; step < 600 && !check.getAsBoolean(); step++) pass(25);
    assertTrue("screen was:\n" + screen(), check.getAsBoolean());
  }
  void pass(long millis) throws Exception {
    Thread.sleep(millis); shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
  }
  void key(int code) throws Exception {
    pass(200);
    activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
    activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
  }
  void await(String text) throws Exception { until(() -> screen().contains(text)); }

  List<TextView> texts(View view, List<TextView> found) {
    if (view.getVisibility() != View.VISIBLE) return found;
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup)
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts(((ViewGroup) view).getChildAt(index), found);
    return found;
  }
  String screen() {
    StringBuilder text = new StringBuilder();
    for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) text.append(view.getText()).append('\n');
    return text.toString();
  }

  /** Clicks the control holding the text, or the tile around it. */
  void click(String text) throws Exception {
    await(text);
    for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>()))
      if (view.getText().toString().equals(text)) {
        View target = view;
        while (target != null && !target.isClickable()) target = target.getParent() instanceof View ? (View) target.getParent() : null;
        if (target != null) { target.performClick(); return; }
      }
    fail("no " + text + " in\n" + screen());
  }
  void type(int index, String text) {
    List<EditText> fields = new ArrayList<>();
    for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>()))
      if (view instanceof EditText) fields.add((EditText) view);
    fields.get(index).setText(text);
  }
  /** Picks the grid card whose item has the title. */
  void pick(String title) throws Exception {
    until(() -> grid() != null);
    GridView grid = grid();
    for (int index = 0; index < grid.getAdapter().getCount(); index++)
      if (((JSONObject) grid.getAdapter().getItem(index)).optString("title").equals(title)) {
        grid.performItemClick(null, index, index); return;
      }
    fail("no card " + title + " in\n" + screen());
  }
  GridView grid() {
    for (View view = activity.root; view instanceof ViewGroup; view = ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1))
      if (view instanceof GridView) return (GridView) view;
    return null;
  }
  /** Waits for a new dialog whose first row starts with the text. */
  AlertDialog dialog(String first) throws Exception {
    until(() -> { AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
      return latest != null && latest != shown && latest.isShowing() && (first == null
          || shadowOf(latest).getItems() != null && shadowOf(latest).getItems()[0].toString().startsWith(first)); });
    return shown = ShadowAlertDialog.getLatestAlertDialog();
  }
  AlertDialog shown;
  void choose(String first, int row) throws Exception { shadowOf(dialog(first)).clickOnItem(row); }

  /** Connects, signs in with the password and picks the first profile, ending on home. */
  void home() throws Exception {
    start(); type(0, address()); click("Use password");
    await("Sign in"); type(0, "demo"); type(1, "ember"); click("Sign in");
    click("Sam"); await("↓    Series");
  }
}
