// Stand-in for the maker's catalog library: reads a schema's catalog from the JDBC metadata.
package de.mibetix.catalog;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcCatalog {

  public Catalog load(Connection c, int dbType, String schema) throws SQLException {
    throw new UnsupportedOperationException("TODO");
  }

}
