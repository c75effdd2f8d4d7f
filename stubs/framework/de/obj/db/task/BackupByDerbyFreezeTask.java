// Stand-in for the maker's database tasks: copies the frozen Derby database folder as a backup.
package de.obj.db.task;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import net.obj.task.AbstractTask;

public abstract class BackupByDerbyFreezeTask extends AbstractTask {

  public BackupByDerbyFreezeTask() {
    super("BackupByDerbyFreezeTask");
  }

  protected abstract Connection getConnection() throws Exception;

  protected abstract void closeConnection(Connection c);

  protected abstract String getBackupDir();

  protected abstract String getFileName();

  protected abstract PrintWriter getPrintWriter();

  protected abstract void closePrintWriter(PrintWriter w);

  protected abstract String getDataBaseLocation();

  public int getKind() {
    return 2;
  }

  /** Freezes the database, copies its folder to backup dir/file name, and unfreezes it again. */
  public void execute() throws Exception {
    PrintWriter w = this.getPrintWriter();
    Connection c = null;
    try {
      c = this.getConnection();
      File from = new File(this.getDataBaseLocation());
      File to = new File(this.getBackupDir(), this.getFileName());
      this.call(c, "CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()");
      try {
        int n = this.copy(from, to);
        w.println("Copied " + n + " files of " + from + " to " + to);
      }
      finally {
        this.call(c, "CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()");
      }
    }
    catch (Exception e) {
      w.println("Backup of the frozen database failed: " + e);
      throw e;
    }
    finally {
      this.closeConnection(c);
      this.closePrintWriter(w);
    }
  }

  private void call(Connection c, String sql) throws SQLException {
    Statement s = c.createStatement();
    try {
      s.execute(sql);
    }
    finally {
      s.close();
    }
  }

  private int copy(File from, File to) throws IOException {
    if (!from.isDirectory()) {
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return 1;
    }
    to.mkdirs();
    int n = 0;
    for (File f : from.listFiles()) {
      n += this.copy(f, new File(to, f.getName()));
    }
    return n;
  }

}
