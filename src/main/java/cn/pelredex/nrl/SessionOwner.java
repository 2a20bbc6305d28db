package cn.pelredex.nrl;

/** Holds the internet-radio session playing now; RunnableTask 12 stops and releases its player. */
public final class SessionOwner {
  public volatile PhoneSession session;
}
