// Stand-in for the maker's JSON protocol: the backup and TSE tar commands.
package net.rl.obj.json.transaction;

import java.util.Date;

import net.rl.obj.json.beans.EsafeBackupList;

public interface IBackupScheduler {

  void scheduleXMLBackup() throws Exception;

  EsafeBackupList loadBackupList(Date date) throws Exception;

  void loadBackupFile(IResponder response, String fileId) throws Exception;

  EsafeBackupList loadEsafeTseTarList(Date date) throws Exception;

  void loadEsafeTseTarFile(IResponder response, String fileId) throws Exception;

  void loadTseTarFile() throws Exception;

  void loadLocalTseTarFile(IResponder response, String filename, String pathPart) throws Exception;

  EsafeBackupList loadLocalTseTarList(Date date) throws Exception;

  void scheduleTseTarBackup(String localTseTarPath) throws Exception;

}
