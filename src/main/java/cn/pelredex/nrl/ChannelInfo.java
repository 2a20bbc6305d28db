/*
 * Immutable holder that pairs an integer code with its message text.
 */
package cn.pelredex.nrl;

/** 编号与消息文本；消息为 null 时存为空串。 */
public final class ChannelInfo {
  public final int code;
  public final String message;

  public ChannelInfo(int code, String message) {
    this.code = code;
    this.message = message == null ? "" : message;
  }
}
