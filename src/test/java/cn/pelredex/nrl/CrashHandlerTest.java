/*
 * Checks that an uncaught exception given to CrashHandler is passed on to the handler supplied at
 * construction and is also written as one report file in the app's files/crash folder, where the
 * report names the exception and the build's version name.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

  @Test
  public void crashIsWrittenToFilesAndHandedOn() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The one-slot array lets the lambda record the throwable it was handed, because a lambda may
    // only capture effectively final locals.
    Throwable[] handedOn = new Throwable[1];
    CrashHandler handler = new CrashHandler(context, (thread, error) -> handedOn[0] = error);
    IllegalStateException crash = new IllegalStateException("boom");

    handler.uncaughtException(Thread.currentThread(), crash);

    assertSame(crash, handedOn[0]);
    File[] reports = new File(context.getFilesDir(), "crash").listFiles();
    // Exactly one report is expected, so this counts on the crash folder starting out empty.
    assertEquals(1, reports.length);
    String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
    assertTrue(report.contains("IllegalStateException: boom"));
    assertTrue(report.contains(BuildConfig.VERSION_NAME));
  }
}
