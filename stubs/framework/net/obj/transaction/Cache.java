// Stand-in for the maker's transaction framework: generic bean-to-table mapping of one schema.
package net.obj.transaction;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;

public class Cache {

  protected Catalog catalog;

  private String schema;

  public Cache(String schema) {
    this.schema = schema;
  }

  /** The table of the class: class PosEsafe is table pos_esafe, field esafeOwnerCd is column esafe_owner_cd. */
  public CacheTable getCacheTable(String className) throws TransactException {
    try {
      return new CacheTable(Class.forName(className));
    }
    catch (ClassNotFoundException e) {
      throw new TransactException(e);
    }
  }

  private synchronized Catalog loadCatalog(Connection c) throws SQLException {
    if (this.catalog == null) {
      this.catalog = new JdbcCatalog().load(c, 2, this.schema);
    }
    return this.catalog;
  }

  private static String toSnakeCase(String name) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (Character.isUpperCase(ch) && i > 0) {
        b.append('_');
      }
      b.append(Character.toLowerCase(ch));
    }
    return b.toString();
  }

  public class CacheTable {

    private Class<?> type;

    private String table;

    private List<Field> keys;

    private List<Field> values;

    /** The keys, then the values. */
    private List<Field> fields;

    CacheTable(Class<?> type) {
      this.type = type;
      this.table = toSnakeCase(type.getSimpleName());
    }

    /** Splits the fields that have a column into key and other fields, once the catalog is there. */
    private void map(Connection c) throws Exception {
      if (this.keys != null) {
        return;
      }
      Catalog.Table t = Cache.this.loadCatalog(c).getTable(this.table);
      if (t == null) {
        throw new TransactException(0, "no table " + this.table + " for " + this.type.getName());
      }
      this.keys = new ArrayList<Field>();
      this.values = new ArrayList<Field>();
      for (Field f : this.type.getDeclaredFields()) {
        String column = toSnakeCase(f.getName());
        if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && t.hasColumn(column)) {
          f.setAccessible(true);
          (t.getPrimaryKey().contains(column.toUpperCase()) ? this.keys : this.values).add(f);
        }
      }
      this.fields = new ArrayList<Field>(this.keys);
      this.fields.addAll(this.values);
    }

    private String columns(List<Field> fields, String separator, String suffix) {
      StringBuilder b = new StringBuilder();
      for (Field f : fields) {
        if (b.length() > 0) {
          b.append(separator);
        }
        b.append(toSnakeCase(f.getName())).append(suffix);
      }
      return b.toString();
    }

    private int set(PreparedStatement s, int i, List<Field> fields, Object bean) throws Exception {
      for (Field f : fields) {
        Object v = f.get(bean);
        if (v instanceof Date && !(v instanceof Timestamp)) {
          v = new Timestamp(((Date) v).getTime());
        }
        s.setObject(i++, v);
      }
      return i;
    }

    public Object read(Connection c, Object key, Object target) throws Exception {
      this.map(c);
      List<Field> fields = this.fields;
      PreparedStatement s = c.prepareStatement("select " + this.columns(fields, ", ", "") + " from " + this.table
          + " where " + this.columns(this.keys, " and ", " = ?"));
      try {
        this.set(s, 1, this.keys, key);
        ResultSet r = s.executeQuery();
        if (!r.next()) {
          return null;
        }
        for (int i = 0; i < fields.size(); i++) {
          Object v = r.getObject(i + 1);
          if (v instanceof Timestamp) {
            v = new Date(((Timestamp) v).getTime());
          }
          fields.get(i).set(target, v);
        }
        return target;
      }
      finally {
        s.close();
      }
    }

    public void insert(Connection c, Object row, boolean ignoreExisting) throws Exception {
      this.map(c);
      List<Field> fields = this.fields;
      PreparedStatement s = c.prepareStatement("insert into " + this.table + " (" + this.columns(fields, ", ", "")
          + ") values (" + String.join(", ", Collections.nCopies(fields.size(), "?")) + ")");
      try {
        this.set(s, 1, fields, row);
        s.executeUpdate();
      }
      catch (SQLException e) {
        if (!ignoreExisting || !"23505".equals(e.getSQLState())) {
          throw e;
        }
      }
      finally {
        s.close();
      }
    }

    public void update(Connection c, Object row, Object oldRow) throws Exception {
      this.map(c);
      PreparedStatement s = c.prepareStatement("update " + this.table + " set " + this.columns(this.values, ", ", " = ?")
          + " where " + this.columns(this.keys, " and ", " = ?"));
      try {
        this.set(s, this.set(s, 1, this.values, row), this.keys, oldRow);
        s.executeUpdate();
      }
      finally {
        s.close();
      }
    }

    public void delete(Connection c, Object key) throws Exception {
      this.map(c);
      PreparedStatement s = c.prepareStatement("delete from " + this.table + " where "
          + this.columns(this.keys, " and ", " = ?"));
      try {
        this.set(s, 1, this.keys, key);
        s.executeUpdate();
      }
      finally {
        s.close();
      }
    }

  }

}
