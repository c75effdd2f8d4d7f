// Stand-in for the maker's transaction framework: serializable work that runs on one database connection.
package net.obj.transaction;

import java.io.Serializable;
import java.sql.Connection;

public abstract class Transaction implements Serializable {

  private static final long serialVersionUID = 1L;

  public abstract Object execute(Connection c, Cache cache) throws Exception;

}
