// Stand-in for the maker's catalog library: reads a schema's tables, columns, keys and views from the JDBC metadata.
package de.mibetix.catalog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class JdbcCatalog {

  public Catalog load(Connection c, int dbType, String schema) throws SQLException {
    if (dbType == 2) {
      schema = schema.toUpperCase();
    }
    DatabaseMetaData md = c.getMetaData();
    Catalog catalog = new Catalog();
    ResultSet r = md.getTables(null, schema, "%", new String[] { "TABLE", "VIEW" });
    try {
      while (r.next()) {
        if ("VIEW".equals(r.getString("TABLE_TYPE"))) {
          catalog.views.add(r.getString("TABLE_NAME"));
        }
        else {
          catalog.addTable(r.getString("TABLE_NAME"));
        }
      }
    }
    finally {
      r.close();
    }
    for (String name : catalog.getTableNames()) {
      Catalog.Table t = catalog.getTable(name);
      r = md.getColumns(null, schema, name, "%");
      try {
        while (r.next()) {
          Catalog.Column col = new Catalog.Column();
          col.name = r.getString("COLUMN_NAME");
          col.typeName = r.getString("TYPE_NAME");
          col.size = r.getInt("COLUMN_SIZE");
          col.nullable = r.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
          t.columns.add(col);
        }
      }
      finally {
        r.close();
      }
      TreeMap<Integer, String> key = new TreeMap<Integer, String>();
      r = md.getPrimaryKeys(null, schema, name);
      try {
        while (r.next()) {
          key.put(r.getInt("KEY_SEQ"), r.getString("COLUMN_NAME"));
        }
      }
      finally {
        r.close();
      }
      t.primaryKey.addAll(key.values());
      // rows come in key order within each foreign key
      Map<String, Catalog.ForeignKey> fks = new HashMap<String, Catalog.ForeignKey>();
      r = md.getImportedKeys(null, schema, name);
      try {
        while (r.next()) {
          Catalog.ForeignKey fk = fks.get(r.getString("FK_NAME"));
          if (fk == null) {
            fk = new Catalog.ForeignKey();
            fk.name = r.getString("FK_NAME");
            fk.table = name;
            fk.refTable = r.getString("PKTABLE_NAME");
            fks.put(fk.name, fk);
            catalog.foreignKeys.add(fk);
          }
          fk.columns.add(r.getString("FKCOLUMN_NAME"));
          fk.refColumns.add(r.getString("PKCOLUMN_NAME"));
        }
      }
      finally {
        r.close();
      }
    }
    return catalog;
  }

}
