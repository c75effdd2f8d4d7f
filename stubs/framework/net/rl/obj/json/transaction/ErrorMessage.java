// Stand-in for the maker's JSON protocol: the error answer of a command.
package net.rl.obj.json.transaction;

import java.io.Serializable;

public class ErrorMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  private String message;

  public String getMessage() {
    return this.message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

}
