// Stand-in for the maker's transaction framework: generic bean-to-table mapping of one schema.
package net.obj.transaction;

import java.sql.Connection;

import de.mibetix.catalog.Catalog;

public class Cache {

  protected Catalog catalog;

  public Cache(String schema) {
  }

  public CacheTable getCacheTable(String className) throws TransactException {
    throw new UnsupportedOperationException("TODO");
  }

  public class CacheTable {

    public Object read(Connection c, Object key, Object target) throws Exception {
      throw new UnsupportedOperationException("TODO");
    }

    public void insert(Connection c, Object row, boolean ignoreExisting) throws Exception {
      throw new UnsupportedOperationException("TODO");
    }

    public void update(Connection c, Object row, Object oldRow) throws Exception {
      throw new UnsupportedOperationException("TODO");
    }

    public void delete(Connection c, Object key) throws Exception {
      throw new UnsupportedOperationException("TODO");
    }

  }

}
