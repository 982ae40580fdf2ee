/*
 * Checks BgTimer, loaded through its package, against Robolectric's main looper: advance moves the
 * clock and returns the events that reached JS, with ids as doubles.
 */
package io.talverex.bgtimer;

import static example.Example.advance;
import static example.Example.host;
import static example.Example.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BgTimerTest {
  private NativeBgTimerSpec timer;

  @Before
  public void setUp() throws Exception {
    timer = load(new BgTimerPackage(), "BgTimer", host());
  }

  @Test
  public void packageHandsOnlyBgTimerAsTurboModule() {
    BgTimerPackage timerPackage = new BgTimerPackage();
    // A name other than BgTimer gets null, and the module info marks BgTimer as a TurboModule.
    assertNull(timerPackage.getModule("Other", host()));
    assertTrue(timerPackage.getReactModuleInfoProvider().getReactModuleInfos().get("BgTimer").isTurboModule());
  }

  @Test
  public void timeoutFiresOnceWithItsIdWhenDue() {
    timer.setTimeout(7, 1000);
    assertEquals("[]", advance(999));
    // Fires at exactly 1000 ms: nothing at 999, the event on the next 1, and nothing after, since
    // a timeout fires once.
    assertEquals("[[onTimeout, 7.0]]", advance(1));
    assertEquals("[]", advance(5000));
  }

  @Test
  public void clearTimeoutBeforeItIsDueLeavesNothing() {
    timer.setTimeout(7, 1000);
    timer.clearTimeout(7);
    assertEquals("[]", advance(5000));
  }

  @Test
  public void intervalTicksUntilCleared() {
    timer.setInterval(4, 100);
    // Ticks fall at 100, 200 and 300 ms within 350, hence three.
    assertEquals("[[onInterval, 4.0], [onInterval, 4.0], [onInterval, 4.0]]", advance(350));
    timer.clearInterval(4);
    assertEquals("[]", advance(1000));
  }

  @Test
  public void invalidateLeavesNothingPendingAndDropsLaterTimers() {
    timer.setTimeout(1, 100);
    timer.invalidate();
    // Set after invalidate and still dropped.
    timer.setTimeout(2, 100);
    assertEquals("[]", advance(1000));
  }
}
