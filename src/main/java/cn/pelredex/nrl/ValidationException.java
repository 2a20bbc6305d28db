/*
 * Checked exception whose only content is the message passed to its constructor.
 */
package cn.pelredex.nrl;

/** 携带提示信息的异常。 */
public final class ValidationException extends Exception {
  public ValidationException(String message) {
    super(message);
  }
}
