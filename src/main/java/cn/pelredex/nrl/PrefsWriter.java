package cn.pelredex.nrl;

import android.content.SharedPreferences;

/** Shared edits of the "arch" preferences used by the settings migrations. */
public final class PrefsWriter {
  private PrefsWriter() {}

  public static final class PrefsEditHelper {
    private PrefsEditHelper() {}

    /** Starts an edit holding two strings; the caller applies it. */
    public static SharedPreferences.Editor editWith(SharedPreferences prefs, String key1, String value1, String key2, String value2) {
      return prefs.edit().putString(key1, value1).putString(key2, value2);
    }

    public static void putString(SharedPreferences prefs, String key, String value) {
      prefs.edit().putString(key, value).apply();
    }

    public static boolean isBlank(SharedPreferences prefs, String key, String def) {
      return prefs.getString(key, def).trim().isEmpty();
    }

    /** Adds one string and the migration marker, then applies the edit. */
    public static void putAndMark(SharedPreferences.Editor editor, String key, String value, String flagKey, boolean flag) {
      editor.putString(key, value).putBoolean(flagKey, flag).apply();
    }
  }
}
