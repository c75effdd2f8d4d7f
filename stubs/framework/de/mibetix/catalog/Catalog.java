// Stand-in for the maker's catalog library: the tables, columns and keys of one schema, and their DDL.
package de.mibetix.catalog;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class Catalog {

  public List<String> getTableNames() {
    throw new UnsupportedOperationException("TODO");
  }

  public void createTables(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
  }

  public void createIndices(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
  }

  public void createForeignKeys(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
  }

  public void dropViews(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
  }

  public void dropIndices(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
  }

  public void dropForeignKeys(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
  }

  public void dropTables(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
  }

}
