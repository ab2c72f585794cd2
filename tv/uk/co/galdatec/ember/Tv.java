/*
 * Stands in for the TV: runs MainActivity in its host, Robolectric, and drives it with remote keys
 * read from standard input, one a line: UP DOWN LEFT RIGHT OK BACK MENU PLAY, TYPE <text> into the
 * focused field, WAIT <seconds> while time passes, SHOT <file.png>. After each line it prints the
 * screen as text: the visible texts with the focused one marked "»", an open dialog and the latest
 * toast. It adds nothing to the app.
 */
package uk.co.galdatec.ember;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers make a landscape television screen of 960 by 540 dp at mdpi, and native graphics
 * mode lets draw produce real pixels for SHOT.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Tv {
  /**
   * Maps command words to key codes; lookup is case-insensitive only because the command is
   * upper-cased before it is looked up.
   */
  static final Map<String, Integer> KEYS = new HashMap<>();
  static {
    KEYS.put("UP", KeyEvent.KEYCODE_DPAD_UP); KEYS.put("DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
    KEYS.put("LEFT", KeyEvent.KEYCODE_DPAD_LEFT); KEYS.put("RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
    KEYS.put("OK", KeyEvent.KEYCODE_DPAD_CENTER); KEYS.put("BACK", KeyEvent.KEYCODE_BACK);
    KEYS.put("MENU", KeyEvent.KEYCODE_MENU); KEYS.put("PLAY", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
  }
  /**
   * toast keeps the last toast text seen, so each toast is reported once, when the text changes.
   */
  Activity activity; String toast;

  public static void main(String[] args) {
    // JUnitCore runs watch under the Robolectric runner, which supplies the Android environment;
    // the exit code is 0 on success and 1 on any failure.
    System.exit(JUnitCore.runClasses(Tv.class).wasSuccessful() ? 0 : 1);
  }

  @Test public void watch() throws Exception {
    // With touch mode off, plain focusable views can take focus as they do under a remote.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    pass(1000); print("START");
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    // The loop ends at end of input or once the activity is finishing, for example after BACK
    // closes it.
    for (String line; (line = input.readLine()) != null && !activity.isFinishing(); ) {
      // The limit of 2 keeps spaces in the argument: "TYPE hello world" gives "TYPE" and "hello
      // world".
      String[] parts = line.trim().split(" ", 2);
      String command = parts[0].toUpperCase(), rest = parts.length > 1 ? parts[1] : "";
      // TYPE is ignored unless an EditText has focus; "WAIT 2.5" becomes 2500 ms, and a non-number
      // throws, failing the run.
      if (KEYS.containsKey(command)) press(KEYS.get(command));
      else if (command.equals("TYPE") && window().findFocus() instanceof EditText)
        ((EditText) window().findFocus()).append(rest);
      else if (command.equals("WAIT")) pass(Math.round(Double.parseDouble(rest) * 1000));
      else if (command.equals("SHOT")) shot(rest);
      else if (!command.isEmpty()) System.out.println("(unknown line: " + line + ")");
      // Every line, even empty or unknown, gets 1.5 s to settle and a screen print headed by the
      // raw line.
      pass(1500); print(line);
    }
  }

  /**
   * Only the latest dialog counts, and only while showing, so after it is dismissed keys go back
   * to the activity.
   */
  Dialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  View window() {
    return dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
  }

  /** Sends down and up as the TV does; arrows that nothing consumes move focus, as the view root would. */
  void press(int code) {
    long time = SystemClock.uptimeMillis(); Dialog dialog = dialog();
    KeyEvent down = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0), up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
    // Only the down event's result decides whether focus is moved by hand.
    boolean handled = dialog != null ? dialog.dispatchKeyEvent(down) : activity.dispatchKeyEvent(down);
    if (dialog != null) dialog.dispatchKeyEvent(up); else activity.dispatchKeyEvent(up);
    // Keys other than the four arrows give 0, which skips the focus move.
    int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
        : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
    // Focus is read after dispatch, from whichever window is current now, so a dialog the key just
    // opened is searched.
    View focused = window().findFocus();
    if (!handled && direction != 0 && focused != null) {
      // At an edge focusSearch gives null and focus stays put.
      View next = focused.focusSearch(direction);
      if (next != null) next.requestFocus(direction);
    }
  }

  /** Lets real time pass for the server and the player while the main looper's clock keeps pace. */
  void pass(long millis) throws Exception {
    // Time passes in 50 ms steps, rounded up: 1020 ms takes 21 steps, 1050 ms; zero runs none.
    for (long spent = 0; spent < millis; spent += 50) {
      // Sleeping lets other threads work in real time, while idleFor moves the looper clock and
      // runs its due tasks.
      Thread.sleep(50); Shadows.shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }
  }

  void print(String line) {
    System.out.println("\n=== " + line);
    StringBuilder screen = new StringBuilder();
    describe(activity.getWindow().getDecorView(), false, screen);
    if (dialog() != null) { screen.append("--- dialog\n"); describe(dialog().getWindow().getDecorView(), false, screen); }
    System.out.print(screen);
    String latest = ShadowToast.getTextOfLatestToast();
    // A toast repeating the previous text is not printed again.
    if (latest != null && !latest.equals(toast)) System.out.println("--- toast: " + latest);
    toast = latest;
  }

  void describe(View view, boolean marked, StringBuilder screen) {
    // A hidden or gone view skips its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    // Marking passes down to children; a focused AdapterView is not marked itself, so only its
    // selected row gets the "»".
    marked |= view.isSelected() || view.isFocused() && !(view instanceof AdapterView);
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // An empty EditText shows its hint in brackets, which reads "[null]" when there is no hint.
      String shown = text.getText().length() > 0 ? text.getText().toString()
          : text instanceof EditText ? "[" + text.getHint() + "]" : "";
      if (text instanceof EditText && text.getText().length() > 0) shown = "[" + shown + "]";
      // Continuation lines are indented four spaces; texts that end up empty are left out.
      if (!shown.isEmpty()) screen.append(marked ? "» " : "  ").append(shown.replace("\n", "\n    ")).append('\n');
    }
    if (view instanceof ViewGroup)
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
        describe(((ViewGroup) view).getChildAt(index), marked, screen);
  }

  void shot(String file) throws Exception {
    View view = window().getRootView();
    // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out view still gives a 1 by
    // 1 image.
    Bitmap picture = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(picture));
    try (OutputStream output = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
    System.out.println("(saved " + file + ")");
  }
}
