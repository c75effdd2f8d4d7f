/*
 * Checks the backup paths of the running host. It covers an XML dump written on a reset request,
 * and a scheduled XML backup that then appears in the date-filtered backup list and downloads byte
 * for byte. It also covers a Derby freeze copy in a monthly folder, and uploads to the esafe
 * backup cloud, including the IOException when that service answers 503. All tests share the host
 * that HostFixture starts once, and the backup directory under target/test-host.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.rl.obj.json.beans.EsafeEntry;

/**
 * Issue D: XML and Derby backups, and the esafe backup cloud.
 */
class BackupTest {

  static final File BACKUP_DIR = new File("target/test-host/backup");

  /**
   * Formatted once when the class loads and used as the date filter for loadBackupList.
   */
  static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

  @BeforeAll
  static void start() throws Exception {
    HostFixture.start();
  }

  static String backupList(HostFixture.Client c) throws Exception {
    return c.body("cmd=loadBackupList&date=" + TODAY);
  }

  @Test
  void xmlBackupOnRequestHoldsEveryTableWithItsRows() throws Exception {
    String report = new HostFixture.Client().body("reset=backup&name=request.xml");
    assertTrue(report.startsWith("Backup written"), report);
    String xml = Files.readString(new File(BACKUP_DIR, "request.xml").toPath());
    // Each of these tables must appear as its own table element in the dump.
    for (String table : new String[] { "USERS", "EMPLOYEES", "EMPLOYEE_PAGE_RIGHTS", "POS_ESAFE", "PAY_TRANSACTION" }) {
      assertTrue(xml.contains("<table name=\"" + table + "\">"), table);
    }
    // A row of the users table from the test data, written column by column as elements.
    assertTrue(xml.contains("<row><LOGIN_NM>anna</LOGIN_NM><PASSWORD>secret</PASSWORD></row>"), xml);
  }

  @Test
  void scheduledBackupIsUploadedListedAndDownloaded() throws Exception {
    HostFixture.Client c = new HostFixture.Client();
    // Logs in so that the session cookie goes along with the later list and download commands.
    c.body("cmd=login&user=anna&password=secret");
    // List size before scheduling; a longer list marks the new backup.
    int before = JsonParser.parseString(backupList(c)).getAsJsonObject().get("backups").getAsJsonArray().size();
    c.get("cmd=scheduleXMLBackup");
    JsonObject last = null;
    // Polls up to 50 times at 200 ms, about 10 s in all, until the list grows. The last entry is
    // taken as the new backup.
    for (int i = 0; i < 50 && last == null; i++) {
      Thread.sleep(200);
      var backups = JsonParser.parseString(backupList(c)).getAsJsonObject().get("backups").getAsJsonArray();
      last = backups.size() > before ? backups.get(backups.size() - 1).getAsJsonObject() : null;
    }
    String name = last.get("name").getAsString();
    // Expected name pattern of a scheduled XML backup on this host.
    assertTrue(name.startsWith("1_01_") && name.endsWith(".xml"), name);
    // The download is read as raw bytes so it can be compared exactly with the file on disk.
    byte[] download = c.http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(HostFixture.URL
        + "?cmd=loadBackupFile&id=" + last.get("id").getAsString())).build(),
        java.net.http.HttpResponse.BodyHandlers.ofByteArray()).body();
    assertArrayEquals(Files.readAllBytes(new File(BACKUP_DIR, name).toPath()), download);
  }

  @Test
  void derbyFreezeBackupCopiesTheDatabaseAndUnfreezesIt() throws Exception {
    HostFixture.servlet().addTask(HostFixture.servlet().createBackupByDerbyFreezeTask());
    // Freeze copies go into a folder named after the current year and month, pattern yyyy-MM.
    File month = new File(BACKUP_DIR, new SimpleDateFormat("yyyy-MM").format(new Date()));
    // Exactly one entry is expected in the month folder of the freshly created host.
    HostFixture.waitFor(() -> month.list() != null && month.list().length == 1);
    File copy = month.listFiles()[0];
    assertTrue(copy.getName().startsWith("1_01") && copy.getName().endsWith("_freeze"), copy.getName());
    // A file of the Derby database directory shows that the copy has been written.
    HostFixture.waitFor(() -> new File(copy, "service.properties").exists());
    HostFixture.Client c = new HostFixture.Client();
    // A further XML backup must succeed after the freeze, showing the database is usable again.
    // The boolean is compared as text.
    assertEquals("true", c.body("reset=backup&name=after-freeze.xml").startsWith("Backup written") + "");
  }

  @Test
  void objProtocolUploadAndUnthrottledUploadReachTheEsafeCloud() throws Exception {
    Servlet servlet = HostFixture.servlet();
    // Uploads with the scheduled-backup prefix already present, so the task's upload shows as a
    // higher count.
    int before = countUploads(servlet, "1_01_");
    servlet.addTask(servlet.new PosBackupByXMLStructureTask());
    File plain = new File(BACKUP_DIR, "plain-upload.xml");
    Files.writeString(plain.toPath(), "<database/>");
    servlet.uploadEsafeWithoutTransferRate(plain);
    // Checked right after the call, while the upload by the task is polled for below.
    assertEquals(1, countUploads(servlet, "plain-upload.xml"));
    HostFixture.waitFor(() -> countUploads(servlet, "1_01_") > before);
  }

  /**
   * Counts today's esafe entries whose names start with the prefix.
   */
  static int countUploads(Servlet servlet, String prefix) throws Exception {
    int count = 0;
    for (EsafeEntry e : servlet.loadEsafeData(new Date()).getBackups()) {
      count += e.getName().startsWith(prefix) ? 1 : 0;
    }
    return count;
  }

  @Test
  void esafeDownGivesAnIOException() throws Throwable {
    // While /esafe answers 503, uploadEsafe must throw IOException. The refusing valve is removed
    // afterwards.
    HostFixture.down("/esafe", () -> assertThrows(java.io.IOException.class, () -> HostFixture.servlet()
        .uploadEsafe(new File(BACKUP_DIR, "request.xml"))));
  }

}
