/*
 * Exercises OverlayService's floating bubble under Robolectric. Each test starts the service,
 * finds the bubble as the only view in ShadowWindowManagerImpl, sends touches straight to it and
 * moves main-looper time with idle(). The wya_voice prefs carry the saved position and the start
 * settings. The static ListenService.isRunning stands for whether listening is on. Started
 * services and activities are popped from the application shadow to see what a tap did.
 */
package com.norsafen.wya_voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import java.time.Duration;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "H") // the tap timer's System.currentTimeMillis() then follows the fake clock
public class OverlayServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    // This static field is shared with other tests, so it is reset so that listening starts off,
    // which picks the colour and what a tap does.
    ListenService.isRunning = false;
    // With this false, the next onStartCommand removes the bubble and stops the service, as
    // bubbleShownOnceAtItsPlaceAndRemoved checks.
    ShadowSettings.setCanDrawOverlays(true);
    prefs = app.getSharedPreferences("wya_voice", 0);
    idle(1000); // the fake clock starts near 0, within 300 ms of "no tap yet"
  }

  private ServiceController<OverlayService> start(String action) {
    return Robolectric.buildService(OverlayService.class, new Intent(app, OverlayService.class).setAction(action))
        .create().startCommand(0, 1);
  }

  private List<View> views() {
    return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
  }

  private WindowManager.LayoutParams params() {
    return (WindowManager.LayoutParams) views().get(0).getLayoutParams();
  }

  private void idle(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Down time and event time are both now, and the event goes straight to the bubble view, so no
   * real window is needed.
   */
  private void touch(int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
    views().get(0).dispatchTouchEvent(e);
    e.recycle();
  }

  private void tap() {
    touch(MotionEvent.ACTION_DOWN, 50, 50);
    touch(MotionEvent.ACTION_UP, 50, 50);
  }

  /**
   * Each call pops one intent and gives null once none remain.
   */
  private Intent nextService() {
    return shadowOf(app).getNextStartedService();
  }

  private void assertAppOpened() {
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  private int colour() {
    return ((GradientDrawable) views().get(0).getBackground()).getColor().getDefaultColor();
  }

  @Test
  public void bubbleShownOnceAtItsPlaceAndRemoved() {
    float d = app.getResources().getDisplayMetrics().density;
    ServiceController<OverlayService> c = start(null);
    // A second start command must not add a second view.
    c.startCommand(0, 2);
    assertEquals(1, views().size());
    // With nothing saved, the bubble sits at 12 dp and 200 dp truncated to int; the saved overlayX
    // and overlayY below are used as pixels, unscaled.
    assertEquals((int) (12 * d), params().x);
    assertEquals((int) (200 * d), params().y);
    ShadowSettings.setCanDrawOverlays(false);
    c.startCommand(0, 3);
    assertTrue(views().isEmpty());
    assertTrue(shadowOf(c.get()).isStoppedBySelf());

    ShadowSettings.setCanDrawOverlays(true);
    prefs.edit().putInt("overlayX", 40).putInt("overlayY", 90).commit();
    c = start(null);
    assertEquals(40, params().x);
    assertEquals(90, params().y);
    c.withIntent(new Intent(app, OverlayService.class).setAction(OverlayService.ACTION_HIDE)).startCommand(0, 2);
    assertTrue(views().isEmpty());
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
  }

  @Test
  public void colourFollowsListening() {
    start(null);
    assertEquals(0xFFF47A20, colour());
    ListenService.isRunning = true;
    // Only the static flag changes, and the colour must follow within 500 ms of main-looper time.
    idle(500);
    assertEquals(0xFFB3341A, colour());
    ListenService.isRunning = false;
    idle(500);
    assertEquals(0xFFF47A20, colour());
  }

  @Test
  public void dragMovesFromTouchDownAndSavesWithoutTap() {
    start(null);
    int slop = ViewConfiguration.get(app).getScaledTouchSlop();
    // p is the live params object, and the assertions read it without fetching again, so the
    // service moves the bubble by changing it in place.
    WindowManager.LayoutParams p = params();
    int x0 = p.x, y0 = p.y;
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    touch(MotionEvent.ACTION_MOVE, 100 + slop + 20, 90);
    touch(MotionEvent.ACTION_MOVE, 100 + slop + 40, 130);
    // The bubble follows the full offset from touch-down, slop included: x moves by slop + 40 and
    // y by 130 - 100 = 30, not by the distance past slop.
    assertEquals(x0 + slop + 40, p.x);
    assertEquals(y0 + 30, p.y);
    touch(MotionEvent.ACTION_UP, 100 + slop + 40, 130);
    assertEquals(x0 + slop + 40, prefs.getInt("overlayX", -1));
    assertEquals(y0 + 30, prefs.getInt("overlayY", -1));
    // Even after the 300 ms tap wait has passed, a drag starts no service and opens no activity.
    idle(400);
    assertNull(nextService());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void singleTapTogglesListening() {
    start(null);
    ListenService.isRunning = true;
    tap();
    // A single tap waits 300 ms before acting; while listening it then sends
    // ListenService.ACTION_STOP.
    assertNull(nextService());
    idle(300);
    assertEquals(ListenService.ACTION_STOP, nextService().getAction());
    // The extra 100 ms puts the next tap 400 ms after this one, beyond the 300 ms double-tap
    // window.
    idle(100);

    ListenService.isRunning = false;
    prefs.edit().putString("token", "T").putString("baseUrl", "http://h").putString("locale", "lv-LV")
        .putString("target", "tg").commit();
    tap();
    idle(400);
    Intent i = nextService();
    assertEquals(ListenService.class.getName(), i.getComponent().getClassName());
    assertEquals("com.norsafen.wya_voice.START", i.getAction());
    assertEquals("T", i.getStringExtra("token"));
    assertEquals("http://h", i.getStringExtra("baseUrl"));
    assertEquals("lv-LV", i.getStringExtra("locale"));
    assertEquals("tg", i.getStringExtra("target"));

    // Without a token, a single tap opens MainActivity instead of starting ListenService.
    prefs.edit().remove("token").commit();
    tap();
    idle(400);
    assertAppOpened();
  }

  @Test
  public void doubleTapOpensAppAndCancelsSingleTap() {
    start(null);
    prefs.edit().putString("token", "T").putString("baseUrl", "http://h").commit();
    tap();
    idle(200);
    // The second tap comes 200 ms after the first: the app opens at once, and the pending single
    // tap never fires.
    tap();
    assertAppOpened();
    idle(400);
    assertNull(nextService());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void slopTapWindowAndMissingBaseUrl() {
    start(null);
    int slop = ViewConfiguration.get(app).getScaledTouchSlop();
    int x0 = params().x;
    prefs.edit().putString("token", "T").commit();
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    // A move of exactly slop still counts as a tap, so the bubble stays put and no position is
    // saved.
    touch(MotionEvent.ACTION_MOVE, 100 + slop, 100);
    assertEquals(x0, params().x);
    touch(MotionEvent.ACTION_UP, 100 + slop, 100);
    assertFalse(prefs.contains("overlayX"));
    idle(400);
    assertNull(nextService());
    // With a token but no baseUrl, the tap opens the app rather than starting the service.
    assertAppOpened();

    prefs.edit().putString("baseUrl", "http://h").commit();
    tap();
    // Taps 301 ms apart count as two single taps, and each starts ListenService once.
    idle(301);
    tap();
    idle(300);
    assertNotNull(nextService());
    assertNotNull(nextService());
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
