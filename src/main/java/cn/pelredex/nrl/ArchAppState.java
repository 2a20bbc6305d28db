package cn.pelredex.nrl;

/** Process-wide state shared by the activity, the PTT receivers and the key-binding dialogs. */
public final class ArchAppState {
  /** A hardware or broadcast PTT transmission is active. */
  public static volatile boolean hwTx;
  public static volatile String lastBroadcastAction;
  public static volatile long lastBroadcastAt;
  public static volatile String lastKeySource;
  /** MainActivity is in the foreground. */
  public static volatile boolean visible;

  private ArchAppState() {}
}
