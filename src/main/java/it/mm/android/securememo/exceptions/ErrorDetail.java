package it.mm.android.securememo.exceptions;

/**
 * Outcome of an operation: code 0 is success, any other code a failure, with its message.
 */
public class ErrorDetail {
  private final int code;
  private final String message;

  public ErrorDetail(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public String getMessage() { return message; }

  public boolean isSuccess() { return code == 0; }

  public boolean isFailure() { return !isSuccess(); }

  @Override
  public String toString() { return "ErrorDetail: " + message + " (code " + code + ")"; }
}
