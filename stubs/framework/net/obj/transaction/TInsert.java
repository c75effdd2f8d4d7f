// Stand-in for the maker's transaction framework: inserts one bean as a row of its table.
package net.obj.transaction;

import java.sql.Connection;

public class TInsert extends Transaction {

  private static final long serialVersionUID = 1L;

  private Object row;

  public TInsert(Object row) {
    this.row = row;
  }

  public Object getRow() {
    return this.row;
  }

  public Object execute(Connection c, Cache cache) throws Exception {
    cache.getCacheTable(this.row.getClass().getName()).insert(c, this.row, false);
    return this.row;
  }

}
