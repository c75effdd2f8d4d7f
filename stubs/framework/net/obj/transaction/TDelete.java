// Stand-in for the maker's transaction framework: deletes the row with the bean's key.
package net.obj.transaction;

import java.sql.Connection;

public class TDelete extends Transaction {

  private static final long serialVersionUID = 1L;

  private Object key;

  public TDelete(Object key) {
    this.key = key;
  }

  public Object getKey() {
    return this.key;
  }

  public Object execute(Connection c, Cache cache) throws Exception {
    cache.getCacheTable(this.key.getClass().getName()).delete(c, this.key);
    return this.key;
  }

}
