/*
 * Exercises the update flow started from main menu entry 7. The OtaUpdates handler at /ota/ is
 * built with an APK path under target, 3 and "1.0.2". The app downloads the APK into
 * cacheDir/upgrade, checks it and either sends it to the package installer or refuses it.
 * acceptOffer is the shared sequence: build MainActivity, clear earlier dialogs and started
 * intents, open the menu entry, wait for the offer dialog and press its positive button. The
 * refusal test changes the shared versionCode field and puts it back in finally, so the other test
 * still sees 3.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import cn.pelredex.stubs.OtaUpdates;
import cn.pelredex.stubs.WebServer;

import java.io.File;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check (menu entry 7), download, verification and install hand-off against the OTA stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallTaskTest {
  private static final OtaUpdates ota = new OtaUpdates(Paths.get("target", "ota-update.apk"), 3, "1.0.2");

  @BeforeClass
  public static void startServer() throws Exception {
    WebServer.start().handle("/ota/", ota);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    WebServer.start().server.removeContext("/ota/");
  }

  private static void awaitDialog(String text) {
    // Accepts a match in either the title or the message, because the offer text and the failure
    // text are checked through the same helper; polling is needed since the dialog appears only
    // after the check has run.
    DigitalTests.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && (text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
        || text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
  }

  /** Starts the app, asks for updates from the menu and accepts the offer. */
  private static MainActivity acceptOffer() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Clears recorded dialogs so getLatestAlertDialog cannot return one left from the activity's
    // start-up or an earlier test.
    ShadowAlertDialog.reset();
    // getNextStartedActivity removes each intent it returns, so this empties the queue and the
    // next intent the test sees comes from the update flow.
    while (shadowOf(a).getNextStartedActivity() != null) {
      // what the start asked for (permissions) is not the installer
    }
    new MenuClickListener(a, 7).onClick(new Button(a));
    awaitDialog("发现新版本 1.0.2");
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    return a;
  }

  @Test
  public void aVerifiedUpdateGoesToThePackageInstaller() {
    // Allows installing unknown apps in the shadow package manager, so the test covers the path
    // where installing is permitted.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    MainActivity a = acceptOffer();
    DigitalTests.await(() -> shadowOf(a).peekNextStartedActivity() != null);

    Intent install = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The installer gets a content URI under the update authority, not a file path, while the file
    // itself stays in cacheDir/upgrade as the next assert shows.
    assertEquals("content://cn.pelredex.dmr.overseas.update/ota-update.apk", install.getData().toString());
    assertTrue(new File(a.getCacheDir(), "upgrade/ota-update.apk").isFile());
  }

  @Test
  public void aPackageOfAnotherVersionIsRefusedAndDeleted() {
    // A served version code of 4 no longer matches the offer, so the flow must reject the package
    // and delete the downloaded file.
    ota.versionCode = 4;
    try {
      MainActivity a = acceptOffer();
      awaitDialog("更新失败：安装包版本不匹配，已拒绝安装");
      assertFalse(new File(a.getCacheDir(), "upgrade/ota-update.apk").exists());
    } finally {
      ota.versionCode = 3;
    }
  }
}
