// Stand-in for the maker's transaction framework: updates the row with the bean's key to the bean's values.
package net.obj.transaction;

import java.sql.Connection;

public class TUpdate extends Transaction {

  private static final long serialVersionUID = 1L;

  private Object row;

  public TUpdate(Object row) {
    this.row = row;
  }

  public Object getRow() {
    return this.row;
  }

  public Object execute(Connection c, Cache cache) throws Exception {
    cache.getCacheTable(this.row.getClass().getName()).update(c, this.row, this.row);
    return this.row;
  }

}
