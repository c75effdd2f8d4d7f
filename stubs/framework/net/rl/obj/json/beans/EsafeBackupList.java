// Stand-in for the maker's JSON beans: a list of backup or TSE tar files.
package net.rl.obj.json.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EsafeBackupList implements Serializable {

  private static final long serialVersionUID = 1L;

  private List<EsafeEntry> backups = new ArrayList<EsafeEntry>();

  public List<EsafeEntry> getBackups() {
    return this.backups;
  }

  public void addBackup(EsafeEntry entry) {
    this.backups.add(entry);
  }

}
