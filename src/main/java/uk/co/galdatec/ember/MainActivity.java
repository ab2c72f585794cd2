/*
 * Runs a single-activity TV client for a media server. It builds every screen in code and covers
 * sign-in by password or device pairing, choosing a profile, home shelves, catalog grids, detail
 * pages, media requests and video playback through ExoPlayer. Screens are Runnables kept on a page
 * stack: push draws a new one, back pops and redraws the one below, and fresh rebuilds the root
 * layout and bumps a revision counter. Background calls run on three executors and post their
 * results to the main thread, where a result is dropped if the revision has changed since it was
 * asked for. While a player exists, remote keys drive playback and a repeating tick reports
 * progress.
 */
package uk.co.galdatec.ember;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all screen, network and playback state for the app. Fields such as api are copied into
 * local snapshots before background work starts, so a later reassignment on the main thread does
 * not change a request already in flight.
 */
public class MainActivity extends Activity {
  /**
   * Palette as packed ARGB ints, named by role. BG fills screens and focused text, PANEL fills
   * idle controls, INK is main text, PEACH marks focus and accents, and MUTED is secondary text.
   */
  static final int BG = 0xFF0D1220;
  static final int PANEL = 0xFF1C2537;
  static final int INK = 0xFFF5F6FB;
  static final int PEACH = 0xFFFF976E;
  static final int MUTED = 0xFFB2BFD3;
  /**
   * WRAP and MATCH are also passed to FrameLayout and plain view sizes, which works because
   * LinearLayout inherits the same values from ViewGroup.LayoutParams.
   */
  static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
  static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;

  /**
   * Runs on the main thread with a finished request's JSON. It may throw, and submit turns any
   * exception it throws into the error screen.
   */
  interface Done { void run(JSONObject data) throws Exception; }
  /**
   * Receives the row index picked from an AlertDialog list built by choose.
   */
  interface Choice { void pick(int index); }
  /**
   * Receives the JSON item behind a clicked grid card.
   */
  interface Pick { void choose(JSONObject item); }
  /**
   * One entry on the navigation stack. draw rebuilds the screen from scratch, and shelf and
   * selected remember the home shelf and the focused tile or grid cell, so a redraw after back
   * lands on the same item.
   */
  static class Page {
    final Runnable draw; int shelf, selected;
    Page(Runnable draw) { this.draw = draw; }
  }
  /**
   * One playback request. It holds the catalog item, the chosen file, the start position in
   * seconds, and audio and subtitle indexes where -1 means server default or off. fallback marks
   * the 480p retry, and plan keeps the server's last playback plan, which the track menu reads.
   */
  static class Movie {
    final JSONObject item, file; JSONObject plan = new JSONObject();
    double start; int audio = -1, subtitle = -1; boolean fallback;
    Movie(JSONObject item, JSONObject file, double start) {
      this.item = item; this.file = file; this.start = start;
    }
  }

  /**
   * api is replaced whenever a server is opened. prefs is the private "session" store, which also
   * holds per-profile quality and autoplay settings.
   */
  Silo api; SharedPreferences prefs;
  LinearLayout root;
  /**
   * Every view change that follows background work is posted through this handler on the main
   * looper.
   */
  final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Screen loads go through a single thread, so they run one at a time in the order they were
   * submitted.
   */
  final ExecutorService requests = Executors.newSingleThreadExecutor();
  /**
   * Images and extra home shelves load on three threads. The cast to ThreadPoolExecutor lets fresh
   * clear its waiting queue when the screen changes.
   */
  final ThreadPoolExecutor posters =
      (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
  /**
   * Progress and stop reports share one thread, so they reach the server in the order they were
   * made.
   */
  final ExecutorService reports = Executors.newSingleThreadExecutor();
  /**
   * The bitmap cache is bounded by bytes rather than entries, because sizeOf returns each bitmap's
   * byte count, so the cache holds 7 MiB of decoded pixels keyed by image location.
   */
  final LruCache<String, Bitmap> art = new LruCache<String, Bitmap>(7 * 1024 * 1024) {
    @Override protected int sizeOf(String id, Bitmap image) {
      return image.getByteCount();
    }
  };
  /**
   * Navigation stack with the current page at the head, since push, peek and pop all work on the
   * front of the ArrayDeque.
   */
  final Deque<Page> pages = new ArrayDeque<>();
  /**
   * scale maps a 960×540 design grid to real pixels, and revision counts screen rebuilds. server
   * is the normalised address, viewer is the chosen profile's name, and foreground is true between
   * onResume and onPause.
   */
  float scale; int revision; String server = "", viewer = ""; boolean foreground;

  /**
   * Converts design units to pixels. On a 1920×1080 screen scale is 2, so px(42) gives 84.
   */
  int px(int value) { return Math.round(value * scale); }
  /**
   * Horizontal boxes centre their children vertically, so buttons and labels of different heights
   * line up in a row.
   */
  LinearLayout box(boolean horizontal) {
    LinearLayout value = new LinearLayout(this);
    value.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    if (horizontal) value.setGravity(Gravity.CENTER_VERTICAL);
    return value;
  }
  /**
   * Rounded background with 8-unit corners. A stroke colour of 0 means no border; otherwise the
   * border is at least 2 pixels, so it stays visible when scale is below 1.
   */
  GradientDrawable shape(int color, int stroke) {
    GradientDrawable value = new GradientDrawable();
    value.setCornerRadius(px(8));
    value.setColor(color);
    if (stroke != 0) value.setStroke(Math.max(2, px(2)), stroke);
    return value;
  }
  /**
   * Clears history before drawing, so back from the new screen has no page to return to and
   * finishes the activity.
   */
  void reset(Runnable draw) { pages.clear(); push(draw); }
  /**
   * The page is recorded before draw runs, so code in the drawer that calls pages.peek(), such as
   * grid and HomeView, sees its own page.
   */
  void push(Runnable draw) { pages.push(new Page(draw)); draw.run(); }
  /**
   * Incrementing revision invalidates every pending callback that captured the old value. Clearing
   * the poster queue drops image loads that have not started, while running loads finish and are
   * discarded by their own revision check.
   */
  void fresh() {
    revision++; posters.getQueue().clear();
    // The keyboard is hidden while the old focused view still has a window token; once the content
    // is replaced there is nothing left to hide it from.
    View focused = getCurrentFocus();
    if (focused != null) ((InputMethodManager)
        getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(focused.getWindowToken(), 0);
    // Each screen gets a new root, and the old views drop out when setContentView installs it.
    root = box(false);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { 0xFF1B263B, BG, 0xFF121725 }));
    root.setPadding(px(42), px(26), px(42), px(22));
    setContentView(root);
  }
  /**
   * Builds the shared text style: single-ended ellipsis, no extra font padding, and an optional
   * medium sans-serif face for bold.
   */
  TextView label(String text, int size, int color, boolean bold) {
    TextView value = new TextView(this);
    // Pixel units, so text follows the design scale through px instead of the system font scale.
    value.setText(text); value.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size)); value.setTextColor(color);
    if (bold) value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    value.setIncludeFontPadding(false); value.setEllipsize(TextUtils.TruncateAt.END);
    return value;
  }
  /**
   * Adds a Space sized along the parent's orientation and 1 pixel across it, so the same helper
   * spaces both rows and columns.
   */
  void gap(LinearLayout parent, int size) {
    parent.addView(new Space(this),
        parent.getOrientation() == LinearLayout.HORIZONTAL ? px(size) : 1,
        parent.getOrientation() == LinearLayout.VERTICAL ? px(size) : 1);
  }
  /**
   * Adds the label to the parent and returns it, so callers can chain setMaxLines.
   */
  TextView line(LinearLayout parent, String text, int size, int color, boolean bold) {
    TextView value = label(text, size, color, bold);
    parent.addView(value); return value;
  }
  /**
   * A TextView acts as a D-pad button. Its colours swap on focus, since a remote has no hover
   * state, and a 9-unit gap follows it.
   */
  TextView button(LinearLayout parent, String text, Runnable action) {
    TextView value = label(text, 16, INK, true); value.setSingleLine();
    value.setPadding(px(16), px(10), px(16), px(10));
    value.setBackground(shape(PANEL, 0)); value.setFocusable(true); value.setClickable(true);
    value.setOnClickListener(view -> action.run());
    value.setOnFocusChangeListener((view, focused) -> {
      value.setTextColor(focused ? BG : INK);
      value.setBackground(shape(focused ? PEACH : PANEL, 0));
    });
    parent.addView(value); gap(parent, 9);
    // The first focusable control added to a new screen takes focus. Later controls leave it alone
    // because root already has focus.
    if (!root.hasFocus()) value.requestFocus();
    return value;
  }
  /**
   * Single-line text input with a PEACH border while focused. The cursor starts after any
   * prefilled text, such as the saved server address, so it can be extended directly.
   */
  EditText field(LinearLayout parent, String hint, int type, String text) {
    EditText value = new EditText(this); value.setHint(hint); value.setText(text);
    value.setSingleLine(); value.setInputType(type); value.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(18));
    value.setTextColor(INK); value.setHintTextColor(MUTED);
    value.setPadding(px(14), 0, px(14), 0); value.setBackground(shape(PANEL, 0));
    value.setOnFocusChangeListener((view, focused) ->
        value.setBackground(shape(PANEL, focused ? PEACH : 0)));
    parent.addView(value, MATCH, px(50)); gap(parent, 14);
    value.setSelection(text.length());
    if (!root.hasFocus()) value.requestFocus();
    return value;
  }

  /**
   * Builds a centred 620-unit column with brand line, title and detail, and returns the panel for
   * the caller's fields and buttons. It calls fresh, so every form starts a new revision.
   */
  LinearLayout form(String title, String detail) {
    fresh(); root.setGravity(Gravity.CENTER);
    LinearLayout panel = box(false);
    root.addView(panel, px(620), WRAP);
    line(panel, "▶    EMBER   /   TV", 15, PEACH, true); gap(panel, 18);
    line(panel, title, 33, INK, true); gap(panel, 9);
    line(panel, detail, 17, MUTED, false).setMaxLines(4); gap(panel, 22);
    return panel;
  }
  /**
   * A full-width horizontal row inside the parent, used for groups of buttons.
   */
  LinearLayout row(LinearLayout parent) {
    LinearLayout value = box(true); parent.addView(value, MATCH, WRAP); return value;
  }
  void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
  /**
   * Scale is the smaller of width/960 and height/540, so the design fits both ways; for example
   * 1280×720 gives min(1.333, 1.333) = 1.333.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    scale = Math.min(metrics.widthPixels / 960f, metrics.heightPixels / 540f);
    prefs = getSharedPreferences("session", MODE_PRIVATE);
    server = prefs.getString("server", "");
    // A saved login with a non-empty access token goes straight to profiles. Any exception from
    // building the client falls through to the connect screen.
    try {
      api = new Silo(prefs, server);
      if (!api.access.isEmpty()) { reset(this::profiles); return; }
    } catch (Exception ignored) {}
    reset(this::connect);
  }

  void connect() {
    LinearLayout panel = form("Connect to Silo",
        "Enter your Silo web address. Use HTTPS outside your home network.");
    EditText url = field(panel, "http://192.168.1.20:8090", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_URI, server);
    LinearLayout buttons = row(panel);
    TextView pair = button(buttons, "Pair with code", () -> openServer(url, true));
    // The pairing button gets an id so D-pad down from the address field lands on it.
    pair.setId(View.generateViewId()); url.setNextFocusDownId(pair.getId());
    button(buttons, "Use password", () -> openServer(url, false));
    gap(panel, 22);
    line(panel, "HTTP sends unencrypted data. Only use it on a trusted private network.", 14, MUTED, false);
    gap(panel, 10);
    line(panel, "Independent client  •  v" + Silo.VERSION, 13, MUTED, false);
    // The keyboard's action key on the address field starts pairing, the same as the first button.
    url.setOnEditorActionListener((view, action, event) -> { openServer(url, true); return true; });
  }
  /**
   * Normalises the typed address and builds a new client. On failure it shows the exception
   * message and stays on this screen. The next screen is pushed, so back returns here.
   */
  void openServer(EditText field, boolean code) {
    try {
      server = Silo.address(field.getText().toString());
      api = new Silo(prefs, server);
    } catch (Exception error) { toast(error.getMessage()); return; }
    push(code ? this::pair : this::password);
  }
  /**
   * With one page left the activity finishes. Otherwise the popped page is dropped and the new top
   * redraws, and that redraw's fresh discards callbacks still pending for the popped page.
   */
  void back() {
    if (pages.size() <= 1) { finish(); return; }
    pages.pop(); pages.peek().draw.run();
  }
  /**
   * The player is stopped first, so back draws the previous screen in place of the video stage.
   */
  @Override public void onBackPressed() {
    if (player != null) stopVideo();
    back();
  }
  /**
   * Clears the stored login, profile name and image cache, then restarts at the connect screen
   * with an empty stack.
   */
  void forget() {
    if (api != null) api.forget();
    viewer = ""; art.evictAll(); reset(this::connect);
  }
  /**
   * The waiting form calls fresh before submit runs, so the revision that submit captures is the
   * one belonging to this waiting screen.
   */
  void request(String title, Callable<JSONObject> work, Done done) {
    form(title, "Please wait…");
    submit(work, done);
  }
  void submit(Callable<JSONObject> work, Done done) {
    // Results that arrive after the screen has changed are dropped.
    final int pass = revision;
    // Exceptions from the work and from the done callback both end on the error screen, but only
    // if no other screen has been drawn since.
    requests.submit(() -> {
      try {
        final JSONObject data = work.call();
        ui.post(() -> { if (pass == revision) {
          try { done.run(data); } catch (Exception error) { error(error); }
        }});
      } catch (Exception error) {
        ui.post(() -> { if (pass == revision) error(error); });
      }
    });
  }
  /**
   * Maps the exception to a message. SSLException and UnknownHostException are tested before
   * IOException because both are subclasses of it. An IOException with a null message falls back
   * to "Check your connection.".
   */
  void error(Exception error) {
    String text = error instanceof SSLException
        ? "This stick could not verify the HTTPS connection. Check the server certificate and device clock."
        : error instanceof JSONException
        ? "Unexpected server response. Check that Silo supports API v2."
        : error instanceof UnknownHostException ? "Server not found. Check the hostname and network."
        : error instanceof IOException ? error.getMessage() : "Could not display this item.";
    LinearLayout buttons = row(form("Couldn’t continue", text == null
        ? "Check your connection." : text));
    // Back is offered only when a page lies below. Try again reruns the draw of the current top
    // page, which is the page whose request failed, since request never pushes.
    if (pages.size() > 1) button(buttons, "Back", this::back);
    button(buttons, "Try again", pages.peek().draw);
    button(buttons, "Change server", this::forget);
  }

  void password() {
    LinearLayout panel = form("Sign in", server);
    EditText username = field(panel, "Username", InputType.TYPE_CLASS_TEXT, "");
    EditText secret = field(panel, "Password", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
    Runnable signIn = () -> {
      final String name = username.getText().toString().trim();
      final String password = secret.getText().toString();
      // The snapshot fixes which client the sign-in goes to at the moment the button is pressed.
      final Silo snapshot = api;
      request("Signing in", () -> snapshot.post("/auth/login",
          Silo.obj("username", name, "password", password)), this::signedIn);
    };
    button(row(panel), "Sign in", signIn);
    secret.setOnEditorActionListener((view, action, event) -> { signIn.run(); return true; });
  }
  /**
   * Accepts tokens either wrapped in a "tokens" object or at the top level of the reply. reset
   * means back from profiles exits rather than returning to sign-in.
   */
  void signedIn(JSONObject data) throws Exception {
    api.save(data.has("tokens") ? data.getJSONObject("tokens") : data);
    reset(this::profiles);
  }
  /**
   * Starts a device-pairing flow, shows the code and address the server returns, then polls until
   * approval, expiry or failure.
   */
  void pair() {
    final Silo snapshot = api;
    request("Getting a pairing code", () -> snapshot.post("/auth/device/start",
        Silo.obj("device_name", "Ember TV", "device_platform", "android-tv")), data -> {
      LinearLayout panel = form("Pair this TV", "On your phone, sign in and open\n"
          + data.getString("verification_uri"));
      line(panel, data.getString("user_code"), 48, PEACH, true); gap(panel, 10);
      line(panel, "Check that the words match before approving    •    "
          + data.optString("match_code"), 16, INK, false); gap(panel, 22);
      button(row(panel), "Cancel", this::back);
      // The deadline uses the elapsed-time clock, which wall-clock changes don't move. expires_in
      // defaults to 600 seconds, so the default deadline is now plus 600000 ms.
      poll(data.getString("device_code"), data.optInt("interval", 5),
          SystemClock.elapsedRealtime() + data.optLong("expires_in", 600) * 1000);
    });
  }
  /**
   * Each round reschedules itself, and each step checks revision, so Cancel (back, then a redraw,
   * then fresh) ends the chain. The delay is at least 2 seconds: an interval of 0 or 1 waits 2000
   * ms and 5 waits 5000 ms.
   */
  void poll(String device, int seconds, long stop) {
    final int pass = revision; final Silo snapshot = api;
    ui.postDelayed(() -> { if (pass != revision) return;
      // Expiry is checked before each poll, and the error screen it shows replaces the code
      // display.
      if (SystemClock.elapsedRealtime() > stop) { error(new IOException("Pairing expired.")); return; }
      // The poll goes through submit rather than request, so the code screen stays visible while
      // the call runs.
      submit(() -> snapshot.post("/auth/device/poll", Silo.obj("device_code", device)), data -> {
        // "approved" signs in with the reply's tokens, "pending" or "waiting" polls again using
        // the server's poll_after or the previous interval, and any other status, including a
        // missing one, shows "Pairing <status>.".
        String value = data.optString("status");
        if (value.equals("approved")) signedIn(data);
        else if (value.equals("pending") || value.equals("waiting"))
          poll(device, data.optInt("poll_after", seconds), stop);
        else error(new IOException("Pairing " + value + "."));
      });
    }, Math.max(2, seconds) * 1000L);
  }

  /**
   * Clears the profile id, PIN token, viewer name and cached art before loading the list, so
   * nothing from the previous profile carries into the next.
   */
  void profiles() {
    final Silo snapshot = api; snapshot.profile = ""; snapshot.pinToken = "";
    viewer = ""; art.evictAll();
    request("Loading profiles", () -> snapshot.get("/profiles"), data -> {
      JSONArray all = data.getJSONArray("items");
      LinearLayout panel = form("Who’s watching?", server);
      HorizontalScrollView scroller = new HorizontalScrollView(this);
      scroller.setFocusable(false);
      LinearLayout profileRow = box(true); scroller.addView(profileRow);
      panel.addView(scroller, MATCH, px(60));
      for (int index = 0; index < all.length(); index++) {
        final JSONObject profile = all.getJSONObject(index);
        button(profileRow, profile.getString("name") + (profile.optBoolean("has_pin")
            ? "  • PIN" : ""), () -> {
          // A PIN profile pushes a PIN page, so back returns to this list; others are selected
          // directly with an empty token.
          if (profile.optBoolean("has_pin")) push(() -> pin(profile));
          else select(profile, "");
        });
      }
      gap(panel, 16); button(row(panel), "Forget this login", this::forget);
    });
  }
  void pin(JSONObject profile) {
    LinearLayout panel = form(profile.optString("name"), "Enter your profile PIN.");
    EditText value = field(panel, "PIN", InputType.TYPE_CLASS_NUMBER
        | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "");
    Runnable submit = () -> {
      String entered = value.getText().toString();
      final Silo snapshot = api;
      request("Checking PIN", () -> snapshot.post("/profiles/" + Silo.enc(profile.optString("id"))
          + "/verify-pin", Silo.obj("pin", entered)), data -> {
        // A reply without valid true becomes an error screen whose Try again redraws the PIN page,
        // the page on top.
        if (!data.optBoolean("valid")) throw new IOException("Incorrect PIN.");
        select(profile, data.getString("profile_token"));
      });
    };
    button(row(panel), "Continue", submit);
  }
  /**
   * Stores the profile id and PIN token on the client for later calls, and starts a fresh stack at
   * home.
   */
  void select(JSONObject profile, String token) {
    api.profile = profile.optString("id"); api.pinToken = token;
    viewer = profile.optString("name"); reset(this::home);
  }

  /**
   * These never return null. A missing, null or wrong-typed key gives an empty container, so
   * callers can loop or read without checks.
   */
  static JSONArray array(JSONObject source, String key) {
    JSONArray value = source == null ? null : source.optJSONArray(key);
    return value == null ? new JSONArray() : value;
  }
  static JSONObject object(JSONObject source, String key) {
    JSONObject value = source == null ? null : source.optJSONObject(key);
    return value == null ? new JSONObject() : value;
  }
  /**
   * Returns the first key holding a non-empty value. isNull skips JSON nulls, which optString
   * would otherwise turn into the text "null". For example, {"a": null, "b": "x"} with keys a then
   * b gives "x".
   */
  static String str(JSONObject item, String... keys) {
    for (String key : keys)
      if (item != null && !item.isNull(key) && !item.optString(key).isEmpty())
        return item.optString(key);
    return "";
  }
  /**
   * Joins whatever facts are present. Year 2010, rating PG, runtime 95, genres Drama, Crime,
   * Thriller and IMDb 7.5 give "2010 • PG • 95 min • Drama • Crime • IMDb 7.5" with wide spacing;
   * only the first two genres are used.
   */
  static String metadata(JSONObject item) {
    ArrayList<String> parts = new ArrayList<>();
    if (item.optInt("year") > 0) parts.add(item.optString("year"));
    if (!str(item, "content_rating").isEmpty()) parts.add(str(item, "content_rating"));
    if (item.optInt("runtime") > 0) parts.add(item.optInt("runtime") + " min");
    JSONArray genres = array(item, "genres");
    for (int index = 0; index < Math.min(2, genres.length()); index++)
      parts.add(genres.optString(index));
    if (item.optDouble("rating_imdb", 0) > 0) parts.add("IMDb " + item.optString("rating_imdb"));
    return TextUtils.join("    •    ", parts);
  }
  /**
   * Top bar for browse screens. Films, Series, My list and Favourites go through section, which
   * trims the stack first, while Search and Requests push on top of the current page.
   */
  void fillNav() {
    LinearLayout bar = row(root); line(bar, "▶  EMBER", 19, PEACH, true); gap(bar, 21);
    compact(bar, "Home", () -> reset(this::home));
    compact(bar, "Films", () -> section("Films", "type=movie&sort=title"));
    compact(bar, "Series", () -> section("Series", "type=series&sort=title"));
    compact(bar, "My list", () -> section("Watchlist", "source=watchlist&type=video"));
    compact(bar, "Favourites", () -> section("Favourites", "source=favorites&type=video"));
    compact(bar, "Search", () -> push(this::search));
    compact(bar, "Requests", () -> push(this::requestsHub));
    // A weight-1 spacer pushes the profile button to the right edge. That button's width is capped
    // at 113 units so a long name cannot crowd the bar.
    bar.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
    compact(bar, viewer, () -> reset(this::profiles)).setMaxWidth(px(113)); gap(root, 12);
  }
  void nav() { fresh(); fillNav(); }
  TextView compact(LinearLayout bar, String text, Runnable action) {
    TextView value = button(bar, text, action); value.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(15));
    value.setPadding(px(10), px(8), px(10), px(8)); return value;
  }
  /**
   * Shows a list dialog and passes the tapped row's index to the callback; dismissing it calls
   * nothing.
   */
  void choose(String title, List<String> values, Choice choice) {
    new AlertDialog.Builder(this).setTitle(title)
        .setItems(values.toArray(new String[0]), (dialog, index) -> choice.pick(index)).show();
  }
  /**
   * Pops down to the bottom page, normally home after a profile is chosen, before pushing, so back
   * from any section returns straight there.
   */
  void section(String title, String parameters) {
    while (pages.size() > 1) pages.pop();
    push(() -> catalog(title, parameters, ""));
  }
  /**
   * The keyboard action searches the library; an empty term does nothing for either button.
   */
  void search() {
    LinearLayout panel = form("Search", "Find a film or series in your library or make a request.");
    EditText query = field(panel, "Title", InputType.TYPE_CLASS_TEXT, "");
    Runnable library = () -> { String term = query.getText().toString().trim();
      if (!term.isEmpty()) push(() -> catalog("Results for “" + term + "”",
          "type=video&q=" + Silo.enc(term), "")); };
    LinearLayout actions = row(panel);
    button(actions, "Search library", library);
    button(actions, "Search requests", () -> { String term = query.getText().toString().trim();
      if (!term.isEmpty()) push(() -> requestSearch(term, 1)); });
    query.setOnEditorActionListener((view, id, event) -> { library.run(); return true; });
  }
  /**
   * Loads 48 items per page. When the server reports has_more with a cursor, a synthetic "more"
   * card is appended that pushes the next page, so back steps through earlier pages.
   */
  void catalog(String title, String parameters, String cursor) {
    final Silo snapshot = api;
    request("Loading library", () -> snapshot.get("/catalog?limit=48&image_size=small&" + parameters
        + (cursor.isEmpty() ? "" : "&cursor=" + Silo.enc(cursor))), data -> {
      JSONArray items = data.getJSONArray("items"); JSONObject meta = data.optJSONObject("page");
      // A missing page object or has_more false leaves next empty, and no "more" card is added.
      String next = meta == null || !meta.optBoolean("has_more") ? "" : meta.optString("next_cursor", "");
      if (!next.isEmpty()) items.put(Silo.obj("type", "more", "title", "Next page   →"));
      grid(title, items, item -> {
        if (item.optString("type").equals("more")) push(() -> catalog(title, parameters, next));
        else open(item);
      });
    });
  }

  /**
   * A recycled grid cell. The constructor builds the layout once, and bind fills it for each item
   * the adapter hands it.
   */
  class Card extends LinearLayout {
    ImageView poster; TextView initials, name, sub; View progress;
    Card() {
      // The poster sits above the initials, so the initials show while the image loads or when
      // there is no art. The progress bar is pinned to the bottom of the frame.
      super(MainActivity.this); setOrientation(VERTICAL); int border = px(5);
      setPadding(border, border, border, border);
      FrameLayout frame = new FrameLayout(MainActivity.this);
      frame.setBackground(shape(0xFF29354A, 0));
      initials = label("", 35, 0xFF70819D, true); initials.setGravity(Gravity.CENTER);
      frame.addView(initials, MATCH, MATCH);
      poster = new ImageView(MainActivity.this);
      poster.setScaleType(ImageView.ScaleType.CENTER_CROP); frame.addView(poster, MATCH, MATCH);
      progress = new View(MainActivity.this); progress.setBackgroundColor(PEACH);
      frame.addView(progress, new FrameLayout.LayoutParams(MATCH, px(4), Gravity.BOTTOM));
      addView(frame, MATCH, px(192)); gap(this, 5);
      name = line(this, "", 15, INK, true); name.setMaxLines(1);
      sub = line(this, "", 13, MUTED, false); sub.setMaxLines(1);
    }
    void bind(JSONObject item) {
      name.setText(title(item));
      // A server caption wins. Otherwise the year and shelf or type is shown, so year 2019 and
      // type movie give "2019   •   movie".
      String year = item.optInt("year") > 0 ? item.optInt("year") + "   •   " : "";
      sub.setText(item.optString("caption", year + item.optString("shelf", item.optString("type"))));
      String word = item.optString("title", "");
      // Shows the first character of the title, or a play symbol when the title is empty.
      initials.setText(word.isEmpty() ? "▶" : word.substring(0, 1));
      image(poster, artUrl(item));
      // The divisor is at least 1, so a missing duration gives no division by zero. 1800 of 3600
      // seconds scales the bar to half width from its left pivot, and fractions above 1 are
      // clamped.
      double fraction = item.optDouble("position_seconds", 0)
          / Math.max(1, item.optDouble("duration_seconds", 0));
      progress.setVisibility(fraction > 0 ? VISIBLE : GONE);
      progress.setScaleX((float) Math.min(1, fraction)); progress.setPivotX(0);
      // Repaints for the current selected state, because a recycled card keeps the look of its
      // previous item.
      paint(isSelected());
    }
    void paint(boolean selected) {
      setBackground(shape(selected ? PEACH : PANEL, 0));
      name.setTextColor(selected ? BG : INK); sub.setTextColor(selected ? BG : MUTED);
    }
    /**
     * The null check skips painting while the constructor has not yet created the text views.
     */
    @Override public void setSelected(boolean selected) {
      super.setSelected(selected); if (name != null) paint(selected);
    }
  }

  /**
   * Home screen with several shelves, one shown at a time in a horizontal rail; up and down switch
   * shelves. page is captured at construction, when the home page is on top, so focus memory is
   * saved on that page.
   */
  final class HomeView {
    final ArrayList<JSONArray> shelves = new ArrayList<>();
    final ArrayList<String> names = new ArrayList<>();
    final Page page = pages.peek();
    ImageView backdrop; TextView type, name, info, description, heading, index, next;
    LinearLayout rail; HorizontalScrollView strip;
    /**
     * Keeps at most the first 20 items whose type is movie, series, episode or season. It skips
     * shelves whose name is already present or that have none of these items.
     */
    void add(String name, JSONArray items) {
      if (names.contains(name)) return;
      JSONArray movies = new JSONArray();
      for (int index = 0; index < Math.min(20, items.length()); index++) {
        JSONObject item = items.optJSONObject(index);
        if (item != null && item.optString("type").matches("movie|series|episode|season"))
          movies.put(item);
      }
      if (movies.length() == 0) return;
      names.add(name); shelves.add(movies);
      // Before show, shelves only accumulate. Once shown, the first shelf to arrive renders, and
      // later ones just refresh the footer so current focus is not disturbed.
      if (rail != null) { if (shelves.size() == 1) { page.shelf = 0; render(); } else footer(); }
    }
    /**
     * Lays out the header, info lines, rail and footer over the cinema backdrop. The saved shelf
     * index is clamped because on a redraw the late shelves may not have arrived yet.
     */
    void show() {
      backdrop = cinema(); fillNav(); gap(root, 11);
      type = line(root, "YOUR LIBRARY", 13, PEACH, true); type.setMaxLines(1);
      gap(root, 4); name = label("Welcome", 33, INK, true); name.setMaxLines(1);
      root.addView(name, px(590), px(43));
      info = label("", 15, INK, false); info.setMaxLines(1);
      root.addView(info, px(545), px(23));
      description = label("Choose Films or Series above to browse your library.", 15, MUTED, false);
      description.setMaxLines(3); root.addView(description, px(455), px(60));
      gap(root, 8);
      LinearLayout labels = row(root);
      heading = label("", 20, INK, true); heading.setMaxLines(1);
      labels.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1));
      index = line(labels, "", 13, MUTED, false);
      gap(root, 8);
      strip = new HorizontalScrollView(MainActivity.this);
      strip.setFocusable(false); strip.setHorizontalScrollBarEnabled(false);
      rail = box(true); strip.addView(rail);
      root.addView(strip, MATCH, px(188));
      gap(root, 8);
      next = line(root, "", 14, MUTED, true); next.setMaxLines(1);
      if (!shelves.isEmpty()) {
        page.shelf = Math.min(page.shelf, shelves.size() - 1); render();
      }
    }
    /**
     * Names the shelf below, or on the last shelf the one above, or "Browse categories" when there
     * is only one. With names A, B, C and shelf 2 it shows "↑ B".
     */
    void footer() {
      int shelf = page.shelf;
      next.setText(shelf + 1 < names.size()
          ? "↓    " + names.get(shelf + 1)
          : "↑    " + (shelf > 0 ? names.get(shelf - 1) : "Browse categories"));
    }
    /**
     * Rebuilds the rail for page.shelf from scratch and scrolls it back to the start before adding
     * tiles.
     */
    void render() {
      rail.removeAllViews(); strip.scrollTo(0, 0);
      int shelf = page.shelf; JSONArray items = shelves.get(shelf);
      heading.setText(names.get(shelf)); footer();
      for (int column = 0; column < items.length(); column++) {
        final JSONObject item = items.optJSONObject(column);
        LinearLayout tile = box(false); tile.setFocusable(true); tile.setClickable(true);
        tile.setPadding(px(4), px(4), px(4), px(4));
        tile.setBackground(shape(PANEL, 0));
        FrameLayout art = new FrameLayout(MainActivity.this);
        art.setBackground(shape(0xFF233149, 0));
        TextView initials = label(title(item), 15, MUTED, true);
        initials.setGravity(Gravity.CENTER); initials.setMaxLines(5);
        art.addView(initials, MATCH, MATCH);
        ImageView poster = new ImageView(MainActivity.this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.addView(poster, MATCH, MATCH); image(poster, artUrl(item));
        // The bar width is 108 units times the watched fraction, capped at 1; a quarter watched
        // gives px(27).
        double fraction = item.optDouble("position_seconds", 0)
            / Math.max(1, item.optDouble("duration_seconds", 0));
        if (fraction > 0) {
          View progress = new View(MainActivity.this); progress.setBackgroundColor(PEACH);
          art.addView(progress, new FrameLayout.LayoutParams(
              px((int) (108 * Math.min(1, fraction))), px(4), Gravity.BOTTOM));
        }
        tile.addView(art, MATCH, px(154)); gap(tile, 3);
        final int place = column;
        final TextView label = line(tile, title(item), 13, INK, true);
        label.setMaxLines(1);
        tile.setOnClickListener(view -> open(item));
        tile.setOnFocusChangeListener((view, focused) -> {
          tile.setBackground(shape(focused ? PEACH : PANEL, 0));
          label.setTextColor(focused ? BG : INK);
          if (!focused) return;
          // Remembers the tile so a redraw after back refocuses it, then fills the header from
          // this item.
          page.selected = place;
          name.setText(title(item)); info.setText(metadata(item));
          type.setText(item.optString("type", "Film").toUpperCase(Locale.UK)
              + "     /     " + names.get(shelf).toUpperCase(Locale.UK));
          description.setText(str(item, "overview", "series_title", "tagline"));
          index.setText((place + 1) + "  /  " + items.length());
          // The revision check and hasFocus together mean only the tile still focused when the
          // delay ends loads its backdrop.
          final int pass = revision;
          // Wait briefly so fast scrolling does not load every backdrop.
          ui.postDelayed(() -> { if (pass == revision && tile.hasFocus()) image(backdrop,
              backdrop(item)); }, 125);
        });
        // Only key-down events are handled. Left and right give target == shelf and return false,
        // leaving normal focus movement along the rail.
        tile.setOnKeyListener((view, key, event) -> {
          if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
          int target = shelf + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1
              : key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0);
          // Up on the first shelf is not consumed, so focus can move up into the navigation bar.
          if (key == KeyEvent.KEYCODE_DPAD_UP && shelf == 0) return false;
          if (target == shelf) return false;
          // Down on the last shelf is consumed without moving. Otherwise, shelf 1 of 3 with down
          // renders shelf 2 and focuses its first tile.
          if (target < shelves.size()) { page.shelf = target; page.selected = 0; render(); }
          return true;
        });
        rail.addView(tile, px(116), px(186)); gap(rail, 11);
      }
      // Children alternate tile and gap Space, so tile n is child 2n; selected 3 picks child 6.
      // The index is clamped to the last tile.
      View focus = rail.getChildAt(Math.min(page.selected, items.length() - 1) * 2);
      focus.requestFocus();
      // Posted so the scroll runs after layout, when getRight is known; the rail scrolls just far
      // enough to show the focused tile's right edge.
      strip.post(() -> { if (focus.hasFocus())
        strip.scrollTo(Math.max(0, focus.getRight() - strip.getWidth()), 0); });
    }
  }
  /**
   * Prefers wide art for the backdrop and falls back to the poster choice.
   */
  String backdrop(JSONObject item) {
    String value = str(item, "backdrop_url", "series_backdrop_url", "still_url");
    return value.isEmpty() ? artUrl(item) : value;
  }
  /**
   * A 422 reply to the limited request is retried without item_limit; any other failure reaches
   * the error screen.
   */
  void home() {
    final Silo snapshot = api;
    request("Loading home", () -> {
      try { return snapshot.get("/home/sections?image_size=medium&item_limit=12");
      } catch (Silo.Failure failure) {
        if (failure.status == 422)
          return snapshot.get("/home/sections?image_size=medium");
        throw failure;
      }
    }, data -> {
      // The server's sections are added before show, so the first render happens there. Three
      // extra shelves then load on the poster pool and are added if the revision still matches.
      final HomeView view = new HomeView();
      JSONArray sections = data.getJSONArray("sections");
      for (int index = 0; index < sections.length(); index++) {
        JSONObject section = sections.getJSONObject(index);
        view.add(section.optString("title", "Library"), array(section, "items"));
      }
      view.show(); final int pass = revision;
      String[][] sources = {
        { "Recently added films", "/catalog?type=movie&sort=-added_at&limit=12&image_size=medium" },
        { "Recently added series", "/catalog?type=series&sort=-added_at&limit=12&image_size=medium" },
        { "For you", "/recommendations/for-you/main?limit=12&image_size=medium" } };
      // Each extra shelf uses the response's title if present, else the fixed label. Failures are
      // ignored so home still shows, and a title matching an existing shelf is skipped by add.
      for (String[] source : sources) posters.execute(() -> { try {
        JSONObject shelf = snapshot.get(source[1]);
        ui.post(() -> { if (pass == revision) view.add(shelf.optString("title", source[0]),
            array(shelf, "items")); });
      } catch (Exception ignored) {} });
    });
  }
  /**
   * Throws unless requests_enabled is true and allowed is not false; a missing allowed counts as
   * true.
   */
  static void checkRequests(Silo api) throws Exception {
    JSONObject status = api.get("/requests/status");
    if (!status.optBoolean("requests_enabled") || !status.optBoolean("allowed", true))
      throw new IOException("Requests are unavailable for this server or profile.");
  }
  void requestsHub() {
    final Silo snapshot = api;
    request("Checking requests", () -> { checkRequests(snapshot); return new JSONObject(); }, data -> {
      LinearLayout panel = form("Media requests",
          "Search outside your library or check your existing requests.");
      EditText query = field(panel, "Film or series title", InputType.TYPE_CLASS_TEXT, "");
      Runnable search = () -> { String term = query.getText().toString().trim();
        if (term.isEmpty()) { toast("Enter a title first."); return; }
        push(() -> requestSearch(term, 1)); };
      query.setOnEditorActionListener((view, id, event) -> { search.run(); return true; });
      LinearLayout actions = row(panel);
      button(actions, "Find titles", search);
      button(actions, "My requests", () -> push(() -> mine("")));
    });
  }
  /**
   * Lists the profile's requests 36 at a time, following the cursor the server returns.
   */
  void mine(String cursor) {
    final Silo snapshot = api;
    request("Loading requests", () -> snapshot.get("/requests/mine?limit=36"
        + (cursor.isEmpty() ? "" : "&cursor=" + Silo.enc(cursor))), data -> {
      JSONArray items = data.getJSONArray("items");
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.getJSONObject(index);
        // The caption is the status or state with underscores as spaces, so "pending_approval"
        // reads "pending approval".
        item.put("caption", str(item, "status", "state").replace('_', ' '));
      }
      String next = str(object(data, "page"), "next_cursor");
      // This "more" card is marked with more: true rather than a type, and the click handler
      // checks that flag.
      if (!next.isEmpty()) items.put(Silo.obj("title", "Next page   →", "more", true));
      grid("My requests", items, item -> {
        if (item.optBoolean("more")) { push(() -> mine(next)); return; }
        String content = str(item, "library_content_id");
        // A request already in the library opens its detail page; otherwise a dialog shows status
        // and reason.
        if (!content.isEmpty()) { openId(content); return; }
        new AlertDialog.Builder(this).setTitle(title(item)).setMessage("Status   •   "
            + str(item, "caption") + "\n\n" + str(item, "outcome_reason", "overview"))
            .setPositiveButton("Close", null).show();
      });
    });
  }
  /**
   * Pages are numbered from 1, and the requests check runs again before every search page.
   */
  void requestSearch(String term, int page) {
    final Silo snapshot = api;
    request("Searching for titles", () -> { checkRequests(snapshot); return snapshot
        .get("/requests/search?q=" + Silo.enc(term) + "&page=" + page); }, data -> {
      JSONArray results = data.getJSONArray("results");
      for (int index = 0; index < results.length(); index++) {
        JSONObject item = results.getJSONObject(index);
        item.put("caption", item.optString("media_type") + "   •   "
            + item.optString("year", ""));
        String path = str(item, "poster_path");
        // A poster path is used only when it is one path segment of letters, digits, dot,
        // underscore or hyphen; it is then appended to a fixed image-host base.
        if (path.matches("/[a-zA-Z0-9._-]+"))
          item.put("poster_url", "https://image.tmdb.org/t/p/w342" + path);
      }
      // Adds a "more" card while the current page is below total_pages. Page 1 of 3 adds one, page
      // 3 of 3 does not, and a missing total counts as 1.
      if (page < data.optInt("total_pages", 1))
        results.put(Silo.obj("title", "Next page   →", "more", true));
      grid("Request   /   " + term, results, item -> {
        if (item.optBoolean("more")) push(() -> requestSearch(term, page + 1));
        else push(() -> requestDetail(item));
      });
    });
  }
  /**
   * Shows one external title and offers request actions according to the server's request block.
   */
  void requestDetail(JSONObject summary) {
    final Silo snapshot = api;
    request("Checking availability", () -> snapshot.get("/requests/detail/"
        + Silo.enc(summary.getString("media_type")) + "/" + summary.getInt("tmdb_id")), data -> {
      JSONObject request = object(data, "request");
      LinearLayout panel = form(title(data), data.optString("media_type") + "   •   "
          + metadata(data) + "\n" + data.optString("overview"));
      LinearLayout actions = row(panel);
      if (request.optBoolean("requestable")) {
        boolean series = "series".equals(data.optString("media_type"));
        if (series) {
          ArrayList<String> names = new ArrayList<>();
          ArrayList<Integer> numbers = new ArrayList<>();
          JSONArray seasonList = array(data, "seasons");
          for (int index = 0; index < seasonList.length(); index++) {
            JSONObject season = seasonList.getJSONObject(index);
            // Skips season 0 and below, seasons already requested and seasons already available.
            // names and numbers grow together, so a dialog index maps straight to a season number.
            int number = season.optInt("season_number");
            if (number <= 0 || season.optBoolean("requested")
                || "available".equals(season.optString("availability"))) continue;
            names.add("Season " + number + "   •   " + season.optString("availability"));
            numbers.add(number);
          }
          if (!names.isEmpty()) button(actions, "Choose season",
              () -> choose("Request one season", names, index ->
              confirmRequest(data, numbers.get(index))));
        }
        // Season 0 means the whole title. confirmRequest reads it as every missing season for a
        // series, or the film itself.
        button(actions, series ? "All missing seasons" : "Request film",
            () -> confirmRequest(data, 0));
      } else {
        // A title that cannot be requested shows the server's reason, status or state, with
        // underscores as spaces.
        String reason = str(request, "reason", "status", "state");
        line(panel, reason.isEmpty() ? "This title cannot be requested." : reason
            .replace('_', ' '), 16, PEACH, true);
      }
      if (!str(data, "library_content_id").isEmpty())
        button(actions, "In library", () -> openId(str(data, "library_content_id")));
      button(actions, "Back", this::back);
    });
  }
  /**
   * Confirms before sending. The body carries the type, id and title plus any non-empty text
   * fields and any positive year or tvdb_id.
   */
  void confirmRequest(JSONObject data, int season) {
    String scope = season > 0 ? "Season " + season
        : "series".equals(str(data, "media_type")) ? "All aired seasons still missing" : "Film";
    new AlertDialog.Builder(this).setTitle("Send this request?")
        .setMessage(title(data) + "\n" + scope
            + "\n\nYour server may start downloading it automatically.")
        .setNegativeButton("Cancel", null).setPositiveButton("Send request", (dialog, option) -> {
        final Silo snapshot = api;
        request("Sending request", () -> {
          JSONObject json = Silo.obj("media_type", data.getString("media_type"),
              "tmdb_id", data.getInt("tmdb_id"), "title", data.getString("title"));
          for (String key : new String[] { "overview", "poster_path", "backdrop_path", "imdb_id" })
            if (!str(data, key).isEmpty()) json.put(key, data.getString(key));
          for (String key : new String[] { "year", "tvdb_id" })
            if (data.optInt(key) > 0) json.put(key, data.getInt(key));
          // A seasons array is sent only for a single chosen season.
          if (season > 0) json.put("seasons", new JSONArray().put(season));
          return snapshot.post("/requests", json);
        }, result -> {
          LinearLayout panel = form("Request sent", title(data) + "   •   "
              + result.optString("status", "Submitted"));
          // Pops the detail page the request was sent from before pushing the list, so back from
          // My requests lands on the search results.
          button(row(panel), "My requests", () -> { pages.pop(); push(() -> mine("")); });
          button(row(panel), "Back", this::back);
        }); }).show();
  }
  /**
   * Seasons go straight to their episode list, and everything else opens a detail page.
   */
  void open(JSONObject item) {
    if ("season".equals(item.optString("type")))
      episodes(title(item), "/catalog/items/" + Silo.enc(item.optString("content_id"))
          + "/episodes", artUrl(item));
    else push(() -> detail(item));
  }
  /**
   * The series id is encoded once and reused in both the season list and episode paths.
   */
  void seasons(JSONObject series) {
    final String content = Silo.enc(series.optString("content_id"));
    push(() -> { final Silo snapshot = api;
      request("Loading seasons", () -> snapshot.get("/catalog/series/" + content
        + "/seasons?image_size=small"), data -> {
      JSONArray items = data.getJSONArray("items");
      for (int index = 0; index < items.length(); index++) {
        JSONObject season = items.getJSONObject(index);
        season.put("caption", season.optInt("episode_count") + " episodes");
        // Seasons without their own poster borrow the series art.
        if (str(season, "poster_url").isEmpty()) season.put("poster_url", artUrl(series));
      }
      grid(title(series), items, season -> episodes(title(series) + "   /   Season "
          + season.optInt("season_number"), "/catalog/series/" + content
          + "/seasons/" + season.optInt("season_number") + "/episodes", artUrl(season)));
    }); });
  }
  /**
   * Every item is marked as an episode and given the art passed in.
   */
  void episodes(String title, String path, String art) {
    push(() -> { final Silo snapshot = api;
      request("Loading episodes", () -> snapshot.get(path + "?image_size=small"), data -> {
      JSONArray items = data.getJSONArray("items");
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.getJSONObject(index); item.put("type", "episode");
        item.put("poster_url", art);
        item.put("caption", "Episode " + item.optInt("episode_number")
            + (object(item, "user_data").optBoolean("played") ? "   ✓" : ""));
        // Each episode except the last stores the next one's id in _following, which lets
        // following skip a server lookup.
        if (index + 1 < items.length())
          item.put("_following", items.getJSONObject(index + 1).optString("content_id"));
      }
      grid(title, items, this::open);
    }); });
  }
  void similar(JSONObject item) {
    final Silo snapshot = api;
    request("Finding related titles", () -> snapshot.get("/recommendations/similar/"
        + Silo.enc(item.optString("content_id")) + "?image_size=small&limit=24"),
        data -> grid("More like " + title(item), data.getJSONArray("items"), this::open));
  }
  /**
   * Rewrites each person into card fields. A person with a person_id opens a catalog filtered to
   * that person; one without shows a toast.
   */
  void cast(JSONObject detail) throws Exception {
    JSONArray items = array(detail, "cast");
    for (int index = 0; index < items.length(); index++) {
      JSONObject person = items.getJSONObject(index); person.put("title", person.optString("name"));
      person.put("caption", person.optString("character")); person.put("poster_url", str(person, "photo_url"));
    }
    grid("Cast   /   " + title(detail), items, person -> {
      String id = str(person, "person_id");
      if (id.isEmpty()) toast(person.optString("name") + "   •   " + person.optString("character"));
      else push(() -> catalog(person.optString("name"), "source=person&type=video"
          + "&person_id=" + Silo.enc(id), ""));
    });
  }
  /**
   * Picks the method from the list and state: adding to watched uses POST, adding to favorites or
   * watchlist uses PUT, and removing uses DELETE. On success the top page redraws, refetching
   * details so the button labels flip.
   */
  void mutate(JSONObject item, String list, boolean enabled) {
    final Silo snapshot = api;
    final String content = Silo.enc(item.optString("content_id"));
    final String method = enabled ? list.equals("watched") ? "POST" : "PUT" : "DELETE";
    request("Updating your library", () -> snapshot.call(method,
        "/" + list + "/" + content, null, true), data -> pages.peek().draw.run());
  }
  /**
   * Fetches full details and fills in any listed keys the full record lacks from the summary.
   */
  JSONObject loadDetail(Silo silo, JSONObject summary) throws Exception {
    String id = Silo.enc(summary.getString("content_id"));
    JSONObject full;
    try {
      full = silo.get("/catalog/items/" + id + "?image_size=medium");
    } catch (Silo.Failure failure) {
      // A 404 still succeeds when the summary already carries files; the summary then serves as
      // the full record.
      if (summary.has("files") && failure.status == 404) full = summary; else throw failure;
    }
    for (String key : new String[] { "series_id", "series_title", "episode_number",
        "season_number", "poster_url", "type", "_following" })
      if (full.isNull(key) && !summary.isNull(key)) full.put(key, summary.get(key));
    // Non-series items get a choices list of versions not flagged unreadable. The sources are
    // tried in order: the record's versions, the summary's files, then a separate versions call.
    // Series get no choices.
    if (!"series".equals(full.optString("type"))) {
      JSONArray versions = array(full, "versions");
      if (versions.length() == 0) versions = array(summary, "files");
      if (versions.length() == 0) versions = silo.get("/catalog/items/" + id
          + "/versions").getJSONArray("items");
      JSONArray readable = new JSONArray();
      for (int index = 0; index < versions.length(); index++)
        if (!versions.getJSONObject(index).optBoolean("unreadable"))
          readable.put(versions.getJSONObject(index));
      full.put("choices", readable);
    }
    return full;
  }
  /**
   * Draws the detail page over the backdrop, with play, version, library and related actions built
   * from the loaded record.
   */
  void detail(JSONObject summary) {
    final Silo snapshot = api;
    request("Loading details", () -> loadDetail(snapshot, summary), data -> {
      image(cinema(), backdrop(data)); gap(root, 16);
      LinearLayout layout = row(root);
      ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
      poster.setBackground(shape(PANEL, 0)); layout.addView(poster, px(188), px(282));
      image(poster, artUrl(data)); gap(layout, 28);
      LinearLayout copy = box(false); layout.addView(copy, px(555), WRAP);
      line(copy, data.optString("series_title", data.optString("type", "Film")).toUpperCase(Locale.UK),
          14, PEACH, true).setMaxLines(1); gap(copy, 6);
      line(copy, title(data), 31, INK, true).setMaxLines(2); gap(copy, 8);
      line(copy, metadata(data), 15, INK, true).setMaxLines(1); gap(copy, 10);
      line(copy, str(data, "overview", "tagline"), 16, INK, false).setMaxLines(4);
      gap(copy, 11); JSONArray cast = array(data, "cast");
      ArrayList<String> names = new ArrayList<>();
      for (int index = 0; index < Math.min(3, cast.length()); index++)
        names.add(cast.getJSONObject(index).optString("name"));
      line(copy, TextUtils.join("   /   ", names), 14, MUTED, false).setMaxLines(1);
      gap(root, 19); LinearLayout actions = row(root);
      JSONObject userData = object(data, "user_data"); JSONObject userState = object(data, "user_state");
      // user_state's played wins over user_data's. A played item resumes from 0; otherwise the
      // position falls back through user_data, the record and the summary.
      boolean played = userState.optBoolean("played", userData.optBoolean("played"));
      double resume = played ? 0 : userData.optDouble("position_seconds",
          data.optDouble("position_seconds", summary.optDouble("position_seconds", 0)));
      JSONArray versions = array(data, "choices");
      if ("series".equals(data.optString("type"))) {
        button(actions, "Browse seasons", () -> seasons(data));
        String upcoming = str(data, "play_content_id");
        if (!upcoming.isEmpty() && !upcoming.equals(data.optString("content_id")))
          button(actions, "Up next", () -> openId(upcoming));
      } else if (versions.length() > 0) {
        // Prefer the file the viewer last played.
        int version = 0;
        // The "-" default means no version matches when last_file_id is absent, so the first
        // version is used.
        for (int index = 0; index < versions.length(); index++)
          if (versions.getJSONObject(index).optString("file_id").equals(
              userData.optString("last_file_id", "-"))) version = index;
        JSONObject file = versions.getJSONObject(version);
        // A resume of 3725 seconds shows "Resume 1:02:05".
        button(actions, resume > 0 ? "▶  Resume " + clock((long) resume) : "▶  Play",
            new DetailRunnable(this, data, file, resume));
        if (resume > 0) button(actions, "Restart", () -> play(data, file, 0));
        // Each version row reads as its number, resolution, video codec and edition; the chosen
        // one plays from the same resume point.
        if (versions.length() > 1) button(actions, "Versions", () -> {
          List<String> labels = new ArrayList<>();
          for (int index = 0; index < versions.length(); index++) {
            JSONObject choice = versions.optJSONObject(index);
            labels.add((index + 1) + "    " + choice.optString("resolution")
                + "   " + choice.optString("codec_video") + "   "
                + choice.optString("edition_raw"));
          }
          choose("Play a version", labels, index -> play(data, versions.optJSONObject(index),
              resume));
        });
      } else line(actions, "No readable files", 16, MUTED, false);
      boolean favorite = userState.optBoolean("is_favorite");
      boolean saved = userState.optBoolean("in_watchlist");
      compact(actions, played ? "Mark unwatched" : "Mark watched",
          () -> mutate(data, "watched", !played));
      compact(actions, favorite ? "Unfavourite" : "Favourite",
          () -> mutate(data, "favorites", !favorite));
      compact(actions, saved ? "Remove from list" : "+ My list",
          () -> mutate(data, "watchlist", !saved));
      gap(root, 12);
      LinearLayout more = row(root);
      // cast is wrapped because it throws JSON errors, which go to the error screen.
      if (cast.length() > 0) button(more, "Cast", () -> push(() -> {
        try { cast(data); } catch (Exception error) { error(error); }
      }));
      button(more, "More like this", () -> push(() -> similar(data)));
      button(more, "Playback settings", this::preferences);
      gap(root, 15);
      line(root, "During playback   •   Up for audio, subtitles and quality   /   Down to skip a marked section",
          14, MUTED, false);
    });
  }

  /**
   * Builds a minimal item holding just the content id; obj is in a try because it can throw.
   */
  void openId(String id) { try { open(Silo.obj("content_id", id)); } catch (Exception error) { error(error); } }
  /**
   * Autoplay is stored per profile and defaults to on.
   */
  boolean autoNext() { return prefs.getBoolean("autoplay." + api.profile, true); }
  /**
   * Toggling autoplay reopens the menu so the new state is visible; the quality row opens the
   * quality dialog.
   */
  void preferences() {
    choose("Playback settings", Arrays.asList("Quality   •   " + qualityName(preferredQuality()),
        "Play next episode   •   " + (autoNext() ? "On" : "Off")), index -> {
      if (index == 0) qualityPicker(null);
      else { prefs.edit().putBoolean("autoplay." + api.profile, !autoNext()).apply(); preferences(); }
    });
  }
  /**
   * Quality is stored per profile and defaults to "auto".
   */
  String preferredQuality() { return prefs.getString("quality." + api.profile, "auto"); }
  String qualityName(String value) { return value.equals("auto") ? "Auto" : value; }
  /**
   * values lines up with the dialog rows. With an after callback, such as a playback restart, it
   * runs that; otherwise it toasts the new setting.
   */
  void qualityPicker(Runnable after) {
    String[] values = { "auto", "1080p", "720p", "480p" };
    choose("Video quality", Arrays.asList("Auto", "1080p", "720p", "480p"), index -> {
      prefs.edit().putString("quality." + api.profile, values[index]).apply();
      if (after != null) after.run(); else toast("Video quality   •   " + qualityName(values[index]));
    });
  }
  /**
   * Returns the first non-empty art key in poster-to-backdrop order, or an empty string when there
   * is none.
   */
  static String artUrl(JSONObject item) {
    String[] keys = { "poster_url", "series_poster_url", "season_poster_url", "still_url", "backdrop_url" };
    for (String key : keys) if (!item.isNull(key) && !item.optString(key).isEmpty())
      return item.optString(key);
    return "";
  }
  /**
   * The tag records the location requested last, so a view rebound to another item before the
   * download ends does not get the old picture.
   */
  void image(ImageView view, String location) {
    // Clearing first means a view with no art, or one whose image is still loading, shows nothing
    // stale.
    view.setImageDrawable(null); view.setTag(location); if (location.isEmpty()) return;
    Bitmap cached = art.get(location);
    if (cached != null) { view.setImageBitmap(cached); return; }
    final int pass = revision; final Silo snapshot = api;
    // Non-200 replies are skipped. The body read is passed a limit of 2_200_000 bytes, and any
    // failure leaves the view empty.
    posters.execute(() -> { try {
      HttpURLConnection connection = snapshot.connection(
          snapshot.resolve(location), true);
      byte[] bytes; try { connection.setReadTimeout(12000);
        if (connection.getResponseCode() != 200) return;
        bytes = Silo.read(connection.getInputStream(), 2_200_000); }
      finally { connection.disconnect(); }
      // Halve the decode size until the picture fits the screen area it is shown in.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      // Landscape images are capped at 1050 wide, others at 410, with a height cap of 670. A
      // 2000×3000 poster goes through sample sizes 2 (1000), 4 (500) and 8 (250×375), then stops
      // at 8.
      bounds.inSampleSize = 1; int limit = bounds.outWidth > bounds.outHeight ? 1050 : 410;
      while (bounds.outWidth / bounds.inSampleSize > limit
          || bounds.outHeight / bounds.inSampleSize > 670) bounds.inSampleSize *= 2;
      // RGB_565 uses two bytes per pixel, half of ARGB_8888, at the cost of alpha.
      bounds.inJustDecodeBounds = false; bounds.inPreferredConfig = Bitmap.Config.RGB_565;
      final Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      // A picture is cached and shown only while the screen that asked for it is still current.
      if (picture != null) ui.post(() -> { if (pass == revision) { art.put(location, picture);
        if (location.equals(view.getTag())) view.setImageBitmap(picture); } });
    } catch (Exception ignored) {} });
  }
  /**
   * Episodes are prefixed with their numbers, as in "S2 E5   Title".
   */
  String title(JSONObject item) {
    String value = item.optString("title", "Untitled");
    return item.has("episode_number") ? "S" + item.optInt("season_number") + " E"
        + item.optInt("episode_number") + "   " + value : value;
  }
  /**
   * Replaces the content with a frame holding the backdrop image at the top right, two gradient
   * washes over it, and the fresh root on top. The root's background is cleared so the image shows
   * through. It returns the image view for the caller to load.
   */
  ImageView cinema() {
    fresh(); FrameLayout frame = new FrameLayout(this); setContentView(frame);
    frame.setBackgroundColor(BG);
    ImageView art = new ImageView(this); art.setScaleType(ImageView.ScaleType.CENTER_CROP);
    frame.addView(art, new FrameLayout.LayoutParams(px(740), px(416), Gravity.TOP | Gravity.RIGHT));
    View leftWash = new View(this);
    leftWash.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] { BG, 0xFD0D1220, 0xCE0D1220, 0x330D1220, 0x140D1220 }));
    frame.addView(leftWash, MATCH, MATCH);
    View bottomWash = new View(this);
    bottomWash.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0xDD0D1220, 0x200D1220, 0x400D1220, 0xBF0D1220, BG, BG, BG }));
    frame.addView(bottomWash, MATCH, MATCH);
    // root is added last so its controls sit above both washes.
    root.setBackground(null); frame.addView(root, MATCH, MATCH); return art;
  }
  /**
   * Shows items as a six-column grid under the navigation bar, or a short message when the list is
   * empty.
   */
  void grid(String title, JSONArray items, Pick action) {
    nav(); line(root, title, 26, INK, true).setMaxLines(1); gap(root, 12);
    if (items.length() == 0) { line(root, "Nothing here yet. Try another category.", 17, MUTED, false); return; }
    GridView grid = new GridView(this); grid.setNumColumns(6); grid.setHorizontalSpacing(px(11));
    grid.setVerticalSpacing(px(12)); grid.setSelector(new ColorDrawable(Color.TRANSPARENT)); grid.setVerticalScrollBarEnabled(false);
    grid.setAdapter(new BaseAdapter() {
      public int getCount() { return items.length(); }
      public Object getItem(int position) { return items.optJSONObject(position); }
      public long getItemId(int position) { return position; }
      public View getView(int position, View converted, ViewGroup parent) {
        Card card = converted == null ? new Card() : (Card) converted;
        card.bind(items.optJSONObject(position)); return card;
      }
    });
    // The click handler stores the position on this page before acting, so back refocuses the same
    // card.
    final Page page = pages.peek();
    grid.setOnItemClickListener((parent, view, position, id) -> {
      page.selected = position; action.choose(items.optJSONObject(position));
    });
    // Height 0 with weight 1 makes the grid fill the space below the title.
    root.addView(grid, MATCH, 0); grid.setLayoutParams(new LinearLayout.LayoutParams(MATCH, 0, 1));
    grid.requestFocus(); grid.setSelection(Math.min(page.selected, items.length() - 1));
  }

  /**
   * player is null whenever no video is showing. session is the server playback session used by
   * reports.
   */
  ExoPlayer player; Movie movie; String session;
  /**
   * origin is the ms offset added to player time to get title time. seq numbers reports and
   * lastReport is the elapsed time of the last progress report. showUntil is when the on-screen
   * bar may hide, and started turns true once the player first becomes ready. nowPlaying heads the
   * bar's text.
   */
  String installation, nowPlaying; long origin; long seq, lastReport, showUntil; boolean canSeek, started;
  TextView osd, skipHint;
  /**
   * Hours are not wrapped, so 3725 seconds gives "1:02:05".
   */
  String clock(long seconds) {
    return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
  }
  /**
   * Pushing the prepare page means back from the video returns to the page below, and Try again
   * reruns preparation.
   */
  void play(JSONObject item, JSONObject file, double start) {
    Movie target = new Movie(item, file, start); push(() -> prepare(target));
  }
  /**
   * Asks the server for a playback plan and then builds the player stage; restart and track
   * changes call it again with the same Movie.
   */
  void prepare(Movie target) {
    movie = target; final Silo snapshot = api;
    // The fallback always asks for 480p, whatever the saved quality.
    final String quality = target.fallback ? "480p" : preferredQuality();
    request(target.fallback ? "Trying a 480p server stream" : "Preparing video", () -> {
      JSONObject advertised = snapshot.get("/playback/capabilities");
      if (!advertised.optBoolean("allowed", true))
        throw new IOException("Playback is disabled on the server.");
      String installationId = advertised.getString("installation_id");
      JSONObject body = snapshot.startBody(target.file.getString("file_id"), target.start,
          installationId).put("quality_preference", quality).put("allow_alternate_versions", false);
      if (target.audio >= 0) body.put("audio_track_index", target.audio);
      if (target.subtitle >= 0) body.put("subtitle_track_index", target.subtitle);
      // The fallback also caps bandwidth at 1600 kbps and turns off the original_http delivery in
      // the client context.
      if (target.fallback) {
        body.put("bandwidth_cap_kbps", 1600);
        body.getJSONObject("client_playback_context").getJSONObject("deliveries")
            .getJSONObject("original_http").put("enabled", false);
      }
      // The installation id rides back inside the reply under "install", so the main-thread
      // callback can read it.
      return snapshot.post("/playback/start", body).put("install", installationId);
    }, data -> {
      // With no plan, the server's terminal message or a transcoding hint is shown.
      JSONObject plan = data.optJSONObject("playback_plan");
      if (plan == null)
        throw new IOException(object(data, "terminal").optString("message",
            "No compatible stream. Check server transcoding."));
      target.plan = plan;
      installation = data.getString("install");
      session = data.optString("session_id", plan.optString("session_id"));
      final JSONObject stream = plan.getJSONObject("stream");
      final JSONObject timeline = plan.getJSONObject("timeline");
      URL media = snapshot.resolve(stream.getString("url"));
      // Stream URLs that Silo.local rejects are refused before a player is built.
      if (!snapshot.local(media)) throw new IOException("External playback nodes are not supported yet.");
      // A stream_origin_seconds of 600.5 gives origin 600500 ms. Player positions start at that
      // point of the title, so origin is added to them for display, markers and reports.
      origin = Math.round(timeline.optDouble("stream_origin_seconds", 0) * 1000);
      canSeek = timeline.optBoolean("can_seek_anywhere", true);
      // The start position is relative to the player and defaults to the requested start.
      long startAt = Math.round(timeline.optDouble("player_start_seconds", target.start) * 1000);
      // Report counters and the started flag reset for each session.
      seq = 0; started = false; lastReport = 0;
      nowPlaying = title(target.item) + "    •    "
          + plan.optString("delivery", "").replace('_', ' ') + "    •    " + qualityName(quality);
      MediaItem.Builder item = new MediaItem.Builder().setUri(media.toString());
      if ("hls".equals(stream.optString("protocol"))) item.setMimeType(MimeTypes.APPLICATION_M3U8);
      final JSONObject subtitleRoute = object(plan, "subtitle");
      final JSONObject published = object(subtitleRoute, "artifact");
      // A sidecar subtitle is attached only when a subtitle was chosen and the plan publishes an
      // artifact URL. srt or subrip maps to SubRip, ass or ssa to SSA, and anything else to VTT.
      // The id "ember-sub" lets the track be found later.
      if (target.subtitle >= 0 && !str(published, "url").isEmpty()) {
        URL subtitleUrl = snapshot.resolve(published.getString("url"));
        if (!snapshot.local(subtitleUrl)) throw new IOException("Subtitle URL must use the Silo server.");
        String format = published.optString("format", "vtt").toLowerCase(Locale.ROOT);
        String mime = format.contains("srt") || format.contains("subrip") ? MimeTypes.APPLICATION_SUBRIP
            : format.equals("ass") || format.equals("ssa") ? MimeTypes.TEXT_SSA : MimeTypes.TEXT_VTT;
        item.setSubtitleConfigurations(Collections.singletonList(new MediaItem.SubtitleConfiguration.Builder(
            Uri.parse(subtitleUrl.toString())).setMimeType(mime).setLanguage("und").setId("ember-sub")
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()));
      }
      // The stage holds the video surface, a cue text view drawn by the activity, the bottom info
      // bar and a top-right skip hint.
      fresh(); final FrameLayout stage = new FrameLayout(MainActivity.this);
      stage.setBackgroundColor(Color.BLACK);
      final SurfaceView surface = new SurfaceView(MainActivity.this);
      stage.addView(surface, new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER));
      final TextView subtitles = label("", 24, Color.WHITE, true); subtitles.setGravity(Gravity.CENTER);
      subtitles.setShadowLayer(4, 2, 2, Color.BLACK); subtitles.setBackgroundColor(0x99000000);
      subtitles.setMaxLines(4); subtitles.setVisibility(View.GONE);
      subtitles.setPadding(px(9), px(3), px(9), px(3));
      FrameLayout.LayoutParams subtitleSide = new FrameLayout.LayoutParams(WRAP, WRAP,
          Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      subtitleSide.bottomMargin = px(92); stage.addView(subtitles, subtitleSide);
      osd = label("Loading…", 17, INK, true); osd.setPadding(px(36), px(13), px(36), px(17));
      osd.setMaxLines(3); osd.setBackgroundColor(0xE0101624);
      stage.addView(osd, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
      skipHint = label("", 16, BG, true); skipHint.setPadding(px(14), px(9), px(14), px(9));
      skipHint.setBackground(shape(PEACH, 0)); skipHint.setVisibility(View.GONE);
      FrameLayout.LayoutParams hintSide = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.RIGHT | Gravity.TOP);
      hintSide.setMargins(0, px(25), px(35), 0); stage.addView(skipHint, hintSide); setContentView(stage);
      stage.setKeepScreenOn(true);
      // Each data source is a Stream built from the client and the plan's stream headers.
      DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(() -> new Stream(snapshot,
          stream.optJSONObject("headers")));
      // Buffers 5 to 20 seconds, starts after 1.25 seconds and resumes after 2.5 seconds following
      // a rebuffer, with a 14 MiB target buffer.
      DefaultLoadControl tuning = new DefaultLoadControl.Builder()
          .setBufferDurationsMs(5_000, 20_000, 1250, 2500).setTargetBufferBytes(14 * 1024 * 1024).build();
      final ExoPlayer ex = new ExoPlayer.Builder(MainActivity.this)
          .setLoadControl(tuning).setMediaSourceFactory(factory).build();
      player = ex; ex.setVideoSurfaceView(surface);
      // Passing true lets the player manage audio focus.
      ex.setAudioAttributes(AudioAttributes.DEFAULT, true);
      // Text tracks are disabled when no subtitle is chosen, or when the plan's mode is burn_in.
      ex.setTrackSelectionParameters(ex.getTrackSelectionParameters().buildUpon()
          .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, target.subtitle < 0
              || "burn_in".equals(subtitleRoute.optString("mode"))).build());
      // Every callback returns early unless ex is still the current player, so events from a
      // released player after a restart are ignored.
      ex.addListener(new Player.Listener() {
        boolean sound = false, text = false;
        @Override public void onTracksChanged(Tracks tracks) {
          if (player != ex) return;
          // The audio override is applied once and only for original_http delivery; for other
          // deliveries the chosen index went to the server in the start body.
          if (!sound && target.audio >= 0
              && "original_http".equals(plan.optString("delivery"))) {
            sound = true; selectLocal(ex, tracks, C.TRACK_TYPE_AUDIO, target.audio);
          }
          // Forces the sideloaded subtitle track, found by its id, once per player.
          if (!text && target.subtitle >= 0 && published.has("url")) {
            for (Tracks.Group group : tracks.getGroups())
              if (group.getType() == C.TRACK_TYPE_TEXT)
                for (int index = 0; index < group.length; index++) {
                  String key = group.getTrackFormat(index).id;
                  if (key != null && key.contains("ember-sub")) {
                    text = true; override(ex, group, index); return;
                  }
                }
          }
        }
        // Joins every cue that has text with newlines, and hides the box when none remain.
        @Override public void onCues(CueGroup group) {
          if (player != ex) return;
          StringBuilder words = new StringBuilder();
          for (Cue cue : group.cues) if (cue.text != null) {
            if (words.length() > 0) words.append("\n"); words.append(cue.text);
          }
          subtitles.setText(words); subtitles.setVisibility(words.length() == 0
              ? View.GONE : View.VISIBLE);
        }
        // Letterboxes the surface inside the stage. A 1920×800 video on a 1920×1080 stage gives
        // aspect 2.4, width min(1920, 2592) = 1920 and height min(1080, 800) = 800. A zero-sized
        // stage skips resizing.
        @Override public void onVideoSizeChanged(VideoSize size) {
          if (size.width < 1 || size.height < 1 || player != ex) return;
          float aspect = size.width * size.pixelWidthHeightRatio / size.height;
          int width = stage.getWidth(), height = stage.getHeight(); if (width * height == 0) return;
          surface.setLayoutParams(new FrameLayout.LayoutParams(Math.min(width, Math.round(height * aspect)),
              Math.min(height, Math.round(width / aspect)), Gravity.CENTER));
        }
        // READY sets started for progress reports and restart positions; ENDED hands over to
        // finishVideo.
        public void onPlaybackStateChanged(int state) {
          if (player != ex) return; if (state == Player.STATE_READY) started = true;
          if (state == Player.STATE_ENDED) finishVideo();
        }
        // An error already in fallback mode, or a bad HTTP status, stops playback and shows the
        // error; any other error restarts once as the 480p stream.
        public void onPlayerError(PlaybackException error) {
          if (player != ex) return;
          // Anything but a bad HTTP status gets one retry as a 480p server stream.
          if (target.fallback || error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            stopVideo(); error(new IOException("Playback failed • " + error.getErrorCodeName()
                + ". Check server transcoding and the selected tracks."));
          } else restart(true);
        }
      });
      // A negative start is clamped to 0, and the video plays at once only while the activity is
      // in the foreground.
      player.setMediaItem(item.build(), Math.max(0, startAt)); player.prepare();
      // The info bar shows for 4.5 seconds, and tick starts its 500 ms loop.
      if (foreground) player.play(); showUntil = SystemClock.elapsedRealtime() + 4500; tick.run();
    });
  }
  void override(ExoPlayer player, Tracks.Group group, int index) {
    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
        .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), index)).build());
  }
  /**
   * position is a flat index across every group of the type. With group sizes 1 and 2, index 2
   * skips the first group (2 − 1 = 1) and picks track 1 of the second. It stops at the first group
   * containing the index, overriding only if that track is supported.
   */
  void selectLocal(ExoPlayer player, Tracks tracks, int type, int position) {
    for (Tracks.Group group : tracks.getGroups()) if (group.getType() == type) {
      if (position >= group.length) { position -= group.length; continue; }
      if (group.isTrackSupported(position)) override(player, group, position); return;
    }
  }
  /**
   * Restarts the same Movie with a new server session.
   */
  void restart(boolean fallback) {
    if (player == null) return; Movie target = movie;
    // The current title position is kept only once playback has started; before that the original
    // start stands.
    if (started) target.start = Math.max(0, player.getCurrentPosition() + origin) / 1000.0;
    target.fallback = fallback; stopVideo(); prepare(target);
  }
  /**
   * Track "English" with codec aac and 6 channels reads "English   •   AAC   6ch", and forced
   * tracks add "Forced".
   */
  String trackLabel(JSONObject source, int index) {
    String label = str(source, "label", "title", "embedded_title", "language");
    if (label.isEmpty()) label = "Track " + (index + 1);
    String codec = str(source, "codec"); if (!codec.isEmpty()) label += "   •   "
        + codec.toUpperCase(Locale.ROOT);
    if (source.optInt("channels") > 0) label += "   " + source.optInt("channels") + "ch";
    if (source.optBoolean("forced")) label += "   •   Forced"; return label;
  }
  /**
   * Audio comes from the file. Subtitles prefer the plan's inventory and otherwise fall back to
   * the file's subtitle_tracks. The first row is -1 for server default or off.
   */
  void tracks(boolean audio) {
    JSONArray all = audio ? array(movie.file, "audio_tracks")
        : array(object(movie.plan, "subtitle"), "inventory");
    // An empty list from the first source also falls back to the file's matching track list.
    if (all.length() == 0) all = array(movie.file, audio ? "audio_tracks" : "subtitle_tracks");
    List<String> labels = new ArrayList<>(); ArrayList<Integer> values = new ArrayList<>();
    labels.add(audio ? "Server default" : "Off"); values.add(-1);
    for (int index = 0; index < all.length(); index++) {
      JSONObject track = all.optJSONObject(index); if (track == null || track.optBoolean("unplayable")) continue;
      // Audio values are list positions, while subtitles use combined_index when present. labels
      // and values grow together, so skipped unplayable tracks keep them aligned.
      int value = audio ? index : track.optInt("combined_index", index); values.add(value);
      labels.add(trackLabel(track, index) + ((audio ? movie.audio : movie.subtitle) == value
          ? "    ✓" : ""));
    }
    // A list holding only the default row means nothing to choose.
    if (labels.size() == 1) { toast(audio ? "No alternate audio listed." : "No subtitles listed."); return; }
    choose(audio ? "Audio track" : "Subtitles", labels, index -> {
      if (player == null) return; if (audio) movie.audio = values.get(index); else movie.subtitle = values.get(index);
      restart(movie.fallback);
    });
  }
  /**
   * Row positions are fixed, and the skip row is appended only while a marker is active, so any
   * index above 4 means skip. Toggling autoplay saves the setting without restarting.
   */
  void options() {
    String active = marker(); List<String> labels = Arrays.asList("Audio track", "Subtitles",
        "Quality   •   " + qualityName(preferredQuality()), "Play next episode   •   "
        + (autoNext() ? "On" : "Off"), "Retry as 480p HLS");
    // The label list from Arrays.asList is fixed-size, so it is copied before the skip row is
    // added.
    ArrayList<String> values = new ArrayList<>(labels); if (active != null) values.add("Skip " + active);
    choose("Playback", values, index -> {
      if (player == null) return; if (index == 0) tracks(true); else if (index == 1) tracks(false);
      else if (index == 2) qualityPicker(() -> restart(false)); else if (index == 3)
      prefs.edit().putBoolean("autoplay." + api.profile, !autoNext()).apply();
      else if (index == 4) restart(true); else skip();
    });
  }
  /**
   * A marker on the file wins over one on the item; with neither, an empty object is returned.
   */
  JSONObject range(String kind) {
    JSONObject value = movie.file.optJSONObject(kind);
    return value == null ? object(movie.item, kind) : value;
  }
  /**
   * Returns the first of recap, intro or credits whose start-to-end range holds the current title
   * time in seconds.
   */
  String marker() {
    if (player == null) return null; double now = (origin + player.getCurrentPosition()) / 1000.0;
    for (String kind : new String[] { "recap", "intro", "credits" }) {
      JSONObject value = range(kind);
      // Missing bounds default to -1, and a time can't be below -1, so a range without an end
      // never matches.
      if (now >= value.optDouble("start", -1) && now < value.optDouble("end", -1)) return kind;
    }
    return null;
  }
  /**
   * Jumps to the end of the active marker if the stream allows seeking; otherwise it shows a
   * toast.
   */
  void skip() {
    String active = marker(); if (active == null) { toast("No active intro, recap or credits marker."); return; }
    // Converts the marker end to player time: an end of 90 seconds with origin 0 seeks to 90000
    // ms.
    long target = Math.round(range(active).optDouble("end") * 1000) - origin;
    if (canSeek && player.isCurrentMediaItemSeekable())
      player.seekTo(Math.max(0, target));
    else toast("Seeking is unavailable for this stream.");
  }
  /**
   * Uses the stored _following id when present. Otherwise it needs a series id and a season number
   * of 0 or more, and returns "" when it finds no next episode.
   */
  String following(Silo silo, JSONObject item) throws Exception {
    String prepared = str(item, "_following"); if (!prepared.isEmpty()) return prepared;
    String series = str(item, "series_id"); if (series.isEmpty()) return "";
    String seasonPath = "/catalog/series/" + Silo.enc(series) + "/seasons";
    // Both lookups below go to the server on the thread running this request.
    int season = item.optInt("season_number", -1); if (season < 0) return "";
    JSONArray episodes = array(silo.get(seasonPath + "/" + season + "/episodes?image_size=small"), "items");
    for (int index = 0; index < episodes.length(); index++) {
      if (!item.optString("content_id").equals(episodes.getJSONObject(index).optString("content_id"))) continue;
      if (index + 1 < episodes.length()) return episodes.getJSONObject(index + 1).optString("content_id");
      // Season 0 never rolls over into another season.
      if (season == 0) return "";
      // Last episode of the season: look for the first episode of the next season.
      JSONArray seasons = array(silo.get(seasonPath), "items"); int next = Integer.MAX_VALUE;
      // Picks the smallest season number above the current one; with seasons 0, 1, 2 and 4, season
      // 2 leads to 4.
      for (int other = 0; other < seasons.length(); other++) { int value = seasons.getJSONObject(other).optInt("season_number");
        if (value > season && value < next) next = value; }
      if (next != Integer.MAX_VALUE) {
        JSONArray first = array(silo.get(seasonPath + "/" + next + "/episodes?image_size=small"), "items");
        if (first.length() > 0) return first.getJSONObject(0).optString("content_id");
      }
    }
    return "";
  }
  /**
   * Stops the player first, then either returns to the previous page or offers the next episode.
   */
  void finishVideo() {
    final JSONObject item = movie.item;
    stopVideo();
    // Autoplay needs the app in the foreground, the profile setting on and an item of type
    // episode.
    if (!foreground || !autoNext() || !"episode".equals(item.optString("type"))) { back(); return; }
    final Silo snapshot = api;
    request("Finding the next episode", () -> {
      String next = following(snapshot, item);
      // No next episode, or one equal to the current id, gives an empty record, whose empty
      // choices lead back.
      if (next.isEmpty() || next.equals(str(item, "content_id"))) return new JSONObject();
      return loadDetail(snapshot, Silo.obj("content_id", next, "type", "episode"));
    }, data -> {
      JSONArray versions = array(data, "choices");
      if (versions.length() == 0 || !foreground) { back(); return; }
      LinearLayout panel = row(form("Up next", title(data)));
      final int pass = revision;
      // Pops the finished video's page and the detail page below it if one remains. It then
      // records a detail page for the new episode without drawing it, and play pushes a new
      // prepare page on top, so back from the new video shows its own details.
      final Runnable go = () -> { if (pass == revision && foreground) { pages.pop();
        if (pages.size() > 1) pages.pop(); pages.push(new Page(() -> detail(data)));
        play(data, versions.optJSONObject(0), 0); } };
      final TextView countdown = button(panel, "Play in 10s", go);
      button(panel, "Cancel", this::back);
      // Counts down only while the play button keeps focus.
      ui.postDelayed(new Runnable() { int seconds = 10;
        public void run() { if (pass != revision) return;
        if (!foreground || !countdown.hasFocus()) { countdown.setText("Play now"); return; }
        // Counts 9, 8 and so on once a second and starts playback at 0. Losing focus or leaving
        // the foreground stops the count and shows "Play now".
        if (--seconds == 0) { go.run(); return; } countdown.setText("Play in " + seconds + "s");
        ui.postDelayed(this, 1000); } }, 1000);
    });
  }
  /**
   * Reports position to the server. Player state is read here on the main thread and only the
   * captured values go to the reports thread.
   */
  void report(boolean stopping) {
    if (session == null || session.isEmpty() || player == null) return;
    // Each report gets the next sequence number so the server can order them.
    final String path = "/playback/" + Silo.enc(session), install = installation; final long value = ++seq;
    // The position is reported in title seconds, origin included.
    final double position = Math.max(0, player.getCurrentPosition() + origin) / 1000.0;
    // Before playback starts, the body carries only the installation id, and no progress report is
    // sent.
    final boolean paused = !player.getPlayWhenReady(), playing = started; final Silo snapshot = api;
    // Stopping sends DELETE with a fresh stop id; otherwise progress is posted. Only a failure of
    // the first non-stop report shows a toast, so repeated failures don't flood the screen.
    reports.submit(() -> { try { JSONObject body = Silo.obj("installation_id", install);
      if (playing) body.put("sequence", value).put("position", position).put("is_paused", paused);
      if (stopping) snapshot.call("DELETE", path, body.put("stop_id", Silo.uuid()), true);
      else if (playing) snapshot.post(path + "/progress", body); }
      catch (Exception ignored) { if (!stopping && value == 1) ui.post(() -> toast("Could not save progress.")); } });
  }
  /**
   * Sends the stop report while player is still set, because report reads it. player is cleared
   * before release so the old listener ignores its last events, and session is cleared so no later
   * report goes out.
   */
  void stopVideo() {
    if (player == null) return; ui.removeCallbacks(tick); report(true);
    ExoPlayer old = player; player = null; old.release(); session = null;
  }
  /**
   * Every 500 ms this sends a progress report once more than 10 seconds have passed, updates the
   * bar text in title time, and shows or hides the skip hint.
   */
  final Runnable tick = new Runnable() { public void run() {
    if (player == null) return; long now = SystemClock.elapsedRealtime();
    if (started && now - lastReport > 10000) { report(false); lastReport = now; }
    boolean waiting = player.getPlaybackState() == Player.STATE_BUFFERING;
    // The info bar stays visible while paused or buffering, and otherwise until showUntil.
    osd.setVisibility(now >= showUntil && player.isPlaying() ? View.GONE : View.VISIBLE);
    String state = waiting ? "Buffering" : player.isPlaying() ? "Playing" : "Paused";
    long duration = player.getDuration();
    osd.setText(nowPlaying + "\n" + state + "      " + clock((origin + player.getCurrentPosition()) / 1000)
        + (duration > 0 ? "   /   " + clock((origin + duration) / 1000) : "")
        + "        ↑   Playback options");
    String active = marker(); skipHint.setVisibility(active == null ? View.GONE : View.VISIBLE);
    if (active != null) skipHint.setText("↓    Skip " + active);
    ui.postDelayed(this, 500); } };

  /**
   * Back and volume keys keep their normal handling. Key-up events are swallowed, and any key-down
   * shows the info bar for 3.6 more seconds.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // While a video is showing, remote keys control the player.
    if (player == null) return super.dispatchKeyEvent(event); int key = event.getKeyCode();
    // Back falls through to onBackPressed, which stops the player before going back.
    if (key == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
    if (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN
        || key == KeyEvent.KEYCODE_VOLUME_MUTE) return super.dispatchKeyEvent(event);
    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
    showUntil = SystemClock.elapsedRealtime() + 3600;
    // Play/pause toggles only on the first press, so holding the key does not flicker between
    // states.
    if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
        || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (event.getRepeatCount() == 0) player.setPlayWhenReady(!player.getPlayWhenReady()); return true; }
    if (key == KeyEvent.KEYCODE_MEDIA_PLAY) { player.play(); return true; }
    if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) { player.pause(); return true; }
    if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_MENU) {
      if (event.getRepeatCount() == 0) options(); return true; }
    // Down skips the active marker, and only on the first press.
    if (key == KeyEvent.KEYCODE_DPAD_DOWN) { if (event.getRepeatCount() == 0) skip(); return true; }
    if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
        || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND) {
      if (!canSeek || !player.isCurrentMediaItemSeekable()) { if (event.getRepeatCount() == 0)
        toast("Seeking unavailable on this stream."); return true; }
      boolean forward = key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
      // A tap seeks 10 seconds and a held key 30 seconds per repeat. The target is clamped between
      // 0 and the duration when one is known.
      long change = (forward ? 1 : -1) * (event.getRepeatCount() > 0 ? 30000 : 10000);
      long target = player.getCurrentPosition() + change;
      if (player.getDuration() > 0) target = Math.min(target, player.getDuration());
      player.seekTo(Math.max(0, target)); return true; }
    // Stop ends the video and returns to the previous page; any other key is consumed.
    if (key == KeyEvent.KEYCODE_MEDIA_STOP) { stopVideo(); back(); return true; }
    return true;
  }
  /**
   * foreground gates autoplay, the next-episode countdown and whether a prepared video starts at
   * once.
   */
  @Override protected void onResume() { super.onResume(); foreground = true; }
  /**
   * Pausing the app pauses the video but keeps the session.
   */
  @Override protected void onPause() { foreground = false; if (player != null) player.pause(); super.onPause(); }
  /**
   * Leaving the app ends the session and backs out of the player page, so returning shows the
   * previous screen.
   */
  @Override protected void onStop() { if (player != null) { stopVideo(); back(); } super.onStop(); }
  /**
   * Bumping revision drops any callback still queued, and all handler messages are removed. The
   * request and poster pools are interrupted, while reports only stops taking new work, so an
   * already queued stop report can still run.
   */
  @Override protected void onDestroy() { revision++; stopVideo(); ui.removeCallbacksAndMessages(null);
    requests.shutdownNow(); posters.shutdownNow(); reports.shutdown(); super.onDestroy(); }
}
