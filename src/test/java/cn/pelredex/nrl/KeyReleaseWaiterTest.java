/*
 * Binds the camera key as push-to-talk through item 7 of the list opened by main menu entry 4,
 * then checks how that key drives MainActivity.isTransmitting. A press and release inside the
 * binding dialog makes a hold-to-talk key. A press with no release within six seconds, followed by
 * a second press, makes a toggle key where each press flips transmitting.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Binding a hardware PTT key from the external PTT menu. */
@RunWith(RobolectricTestRunner.class)
public class KeyReleaseWaiterTest {
  private final KeyEvent DOWN = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA);
  private final KeyEvent UP = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA);
  /**
   * A field initializer, so each test method gets its own activity, since JUnit creates a new test
   * instance per method.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  private AlertDialog openKeyBinding() {
    new MenuClickListener(activity, 4).onClick(new Button(activity));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void aKeyReleasedInTheDialogBecomesTheHoldToTalkKey() {
    AlertDialog dialog = openKeyBinding();
    dialog.dispatchKeyEvent(DOWN);
    dialog.dispatchKeyEvent(UP);
    assertFalse(dialog.isShowing());

    activity.dispatchKeyEvent(DOWN);
    assertTrue(MainActivity.isTransmitting(activity));
    activity.dispatchKeyEvent(UP);
    assertFalse(MainActivity.isTransmitting(activity));
  }

  @Test
  public void withoutAReleaseInSixSecondsThePressedAgainKeyBecomesAToggle() throws Exception {
    openKeyBinding().dispatchKeyEvent(DOWN);
    // A real sleep and not looper time, since the waiter uses the wall clock; 6100 ms passes the
    // six-second limit with 100 ms to spare.
    Thread.sleep(6100); // KeyReleaseWaiter waits on the wall clock
    shadowOf(Looper.getMainLooper()).idle();
    // Waiting on an empty task lets work submitted earlier to the background executor run before
    // the main looper is idled again.
    BackgroundExecutor.executor.submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
    // The second press, given to the dialog shown after the timeout, is what records the key as a
    // toggle.
    ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(DOWN);

    activity.dispatchKeyEvent(DOWN);
    // In toggle mode the release leaves transmitting on; only the next press turns it off.
    activity.dispatchKeyEvent(UP);
    assertTrue(MainActivity.isTransmitting(activity));
    activity.dispatchKeyEvent(DOWN);
    assertFalse(MainActivity.isTransmitting(activity));
  }
}
