// Stand-in for the maker's catalog library: the tables, columns, keys and views of one schema, and their Derby DDL.
package de.mibetix.catalog;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Catalog {

  private Map<String, Table> tables = new LinkedHashMap<String, Table>();

  List<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();

  List<String> views = new ArrayList<String>();

  /** The base tables (not views), in the order the database listed them. */
  public List<String> getTableNames() {
    return new ArrayList<String>(this.tables.keySet());
  }

  /** The table of that name in any case, or null. */
  public Table getTable(String name) {
    for (Table t : this.tables.values()) {
      if (t.name.equalsIgnoreCase(name)) {
        return t;
      }
    }
    return null;
  }

  Table addTable(String name) {
    Table t = new Table(name);
    this.tables.put(name, t);
    return t;
  }

  public void createTables(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
    for (Table t : this.tables.values()) {
      StringBuilder sql = new StringBuilder("create table " + t.name + " (");
      for (Column col : t.columns) {
        sql.append(col.name).append(' ').append(col.typeName);
        if (col.typeName.endsWith("CHAR")) {
          sql.append('(').append(col.size).append(')');
        }
        sql.append(col.nullable ? ", " : " not null, ");
      }
      if (t.primaryKey.isEmpty()) {
        sql.setLength(sql.length() - 2);
      }
      else {
        sql.append("primary key (").append(String.join(", ", t.primaryKey)).append(')');
      }
      this.run(c, printOnly, w, sql.append(')').toString());
    }
  }

  /** The catalog holds no indices besides those of the keys, which Derby makes itself. */
  public void createIndices(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
  }

  public void createForeignKeys(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
    for (ForeignKey fk : this.foreignKeys) {
      this.run(c, printOnly, w, "alter table " + fk.table + " add constraint " + fk.name + " foreign key ("
          + String.join(", ", fk.columns) + ") references " + fk.refTable + " (" + String.join(", ", fk.refColumns) + ")");
    }
  }

  public void dropViews(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
    for (String v : this.views) {
      this.run(c, printOnly, w, "drop view " + v);
    }
  }

  /** The catalog holds no indices besides those of the keys, which go with them. */
  public void dropIndices(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
  }

  public void dropForeignKeys(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
    for (ForeignKey fk : this.foreignKeys) {
      this.run(c, printOnly, w, "alter table " + fk.table + " drop constraint " + fk.name);
    }
  }

  public void dropTables(Connection c, int dbType, boolean printOnly, PrintWriter w) throws SQLException {
    for (String t : this.tables.keySet()) {
      this.run(c, printOnly, w, "drop table " + t);
    }
  }

  private void run(Connection c, boolean printOnly, PrintWriter w, String sql) throws SQLException {
    w.println(sql + ";");
    w.flush();
    if (!printOnly) {
      Statement s = c.createStatement();
      try {
        s.execute(sql);
      }
      finally {
        s.close();
      }
    }
  }

  public static class Table {

    String name;

    List<Column> columns = new ArrayList<Column>();

    List<String> primaryKey = new ArrayList<String>();

    Table(String name) {
      this.name = name;
    }

    public boolean hasColumn(String name) {
      for (Column col : this.columns) {
        if (col.name.equalsIgnoreCase(name)) {
          return true;
        }
      }
      return false;
    }

    /** The primary key's columns in key order, as Derby names them (upper case). */
    public List<String> getPrimaryKey() {
      return this.primaryKey;
    }

  }

  static class Column {

    String name;

    String typeName;

    int size;

    boolean nullable;

  }

  static class ForeignKey {

    String name;

    String table;

    String refTable;

    List<String> columns = new ArrayList<String>();

    List<String> refColumns = new ArrayList<String>();

  }

}
