// Stand-in for the maker's transaction framework: a failed transaction, with a code and a message key.
package net.obj.transaction;

public class TransactException extends Exception {

  private static final long serialVersionUID = 1L;

  private int code;

  public TransactException(int code, String message) {
    super(message);
    this.code = code;
  }

  public TransactException(Throwable cause) {
    super(String.valueOf(cause.getMessage()), cause);
  }

  public int getCode() {
    return this.code;
  }

}
