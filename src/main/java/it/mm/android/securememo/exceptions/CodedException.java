/*
 * Exception that carries an ErrorDetail. Every constructor passes through the last one, which
 * takes the exception message from the detail.
 */
package it.mm.android.securememo.exceptions;

public class CodedException extends Exception {
  ErrorDetail detail;

  public CodedException(int code, String message) {
    this(new ErrorDetail(code, message));
  }

  public CodedException(int code, String message, Exception ex) {
    this(new ErrorDetail(code, message), ex);
  }

  public CodedException(ErrorDetail detail) {
    this(detail, null);
  }

  public CodedException(ErrorDetail detail, Exception ex) {
    super(detail.getMessage(), ex);
    this.detail = detail;
  }

  public ErrorDetail getDetail(){ return detail;}
}
