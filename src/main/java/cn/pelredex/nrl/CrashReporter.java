/*
 * Builds a plain-text crash report in memory and writes it as UTF-8 under the app's private files
 * directory. The report holds the time, app version, device, SDK level, thread name and full stack
 * trace.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Writes an uncaught error to files/crash/crash-<time>.txt for later inspection. */
public final class CrashReporter {
  private CrashReporter() {}

  /**
   * Both timestamps come from one Date, so the file name matches the time line inside. Two crashes
   * within the same second share a name, and the later report overwrites the earlier. Write errors
   * propagate to the caller.
   */
  public static void saveReport(Context context, Thread thread, Throwable error) throws Exception {
    final File dir = new File(context.getFilesDir(), "crash");
    // The result is ignored; if the directory is missing, opening the stream below throws instead.
    dir.mkdirs();
    final Date now = new Date();
    final StringWriter text = new StringWriter();
    final PrintWriter out = new PrintWriter(text);
    out.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
    out.println("version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
    out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT);
    out.println("thread: " + thread.getName());
    error.printStackTrace(out);
    out.flush();
    final File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".txt");
    try (FileOutputStream stream = new FileOutputStream(file)) {
      stream.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }
  }
}
