/*
 * Checked exception that only carries a message text.
 */
package it.mm.android.securememo.exceptions;

public class MessageException extends Exception {
  public MessageException(String message) {
    super(message);
  }
}
