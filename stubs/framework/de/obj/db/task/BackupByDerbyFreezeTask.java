// Stand-in for the maker's database tasks: copies the frozen Derby database folder as a backup.
package de.obj.db.task;

import java.io.PrintWriter;
import java.sql.Connection;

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

  public void execute() throws Exception {
    throw new UnsupportedOperationException("TODO");
  }

}
