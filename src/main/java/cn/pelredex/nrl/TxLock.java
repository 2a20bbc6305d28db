package cn.pelredex.nrl;

/** PTT state of the external inputs (hardware keys, broadcasts, overlay): 1 while pressed, else 0. */
public final class TxLock {
  public static volatile int state;

  private TxLock() {}
}
