/*
 * Tests the signing devices through the servlet. The device check is valid only while both /tse
 * and /trust answer. TSE transactions are numbered per client id and give null during an outage.
 * TSE tar files are written directly and by a scheduled task, and are reported as an error when
 * the TSE URL cannot be reached. Trust signatures verify with the certificate's EC key. Local tars
 * are fetched, listed by date and streamed, then copied once to a backup directory and to the
 * esafe cloud.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.obj.task.INotificationTask;
import net.obj.task.NotificationTyp;
import net.obj.task.TaskInfo;
import net.obj.transaction.TseResponse;

/**
 * Issue E: TSE and trust signing devices, TSE tar files.
 */
class TseTest {

  static final File TSE_DIR = new File("target/test-host/tse-backup");

  @BeforeAll
  static void start() throws Throwable {
    HostFixture.start();
  }

  @Test
  void securityDeviceIsValidOnlyWhenTseAndTrustAnswer() throws Throwable {
    HostFixture.Client c = new HostFixture.Client();
    assertEquals("{\"isValid\":true}", c.body("cmd=checkSecurityDevice"));
    // Each device is taken down in turn, and either outage makes the check false.
    for (String device : new String[] { "/tse", "/trust" }) {
      HostFixture.down(device, () -> assertEquals("{\"isValid\":false}", c.body("cmd=checkSecurityDevice")));
    }
  }

  @Test
  void tseTransactionsAreNumberedPerClientAndNullWhenRefused() throws Throwable {
    Servlet servlet = HostFixture.servlet();
    TseResponse first = servlet.tseTransact("K1", "Beleg^10.00", "Kassenbeleg-V1");
    TseResponse second = servlet.tseTransact("K1", "Beleg^12.00", "Kassenbeleg-V1");
    // Numbers rise by one per call for the same client id, and another client id starts at 1.
    assertEquals(first.getTransactionNumber() + 1, second.getTransactionNumber().longValue());
    assertEquals(1L, servlet.tseTransact("K-other", "x", "Kassenbeleg-V1").getTransactionNumber().longValue());
    // The start time lies within a minute of now, and the signatures of the two transactions
    // differ.
    assertTrue(Math.abs(second.getStartTime().getTime() - System.currentTimeMillis()) < 60000);
    assertFalse(first.getSignature().equals(second.getSignature()));
    // A refused TSE request gives null, not an exception.
    HostFixture.down("/tse", () -> assertNull(servlet.tseTransact("K1", "x", "Kassenbeleg-V1")));
  }

  @Test
  void tseTarsAreWrittenAndAFailingTaskReportsAnError() throws Throwable {
    Servlet servlet = HostFixture.servlet();
    File dir = new File("target/test-host/tars");
    // tseTarBackup returns the name of the file it wrote into dir.
    String name = servlet.tseTarBackup("K1", dir.getAbsolutePath());
    assertTrue(new File(dir, name).length() > 0, name);
    servlet.scheduleCreateTseTarTask("K1", dir.getAbsolutePath());
    // Two files are expected: the one written directly and the one from the task.
    HostFixture.waitFor(() -> dir.list().length == 2);
    Vector<String> errors = new Vector<String>();
    Servlet.PosCreateTseTarTask down = servlet.new PosCreateTseTarTask("K1", dir.getPath(), "http://localhost:1", null);
    down.setNotificationTask(new INotificationTask() {

      public void sendUpdate() {
      }

      public void sendUpdate(NotificationTyp type, String notification, TaskInfo taskInfo) {
        // Records the type label and text of each update; start and finish calls are ignored.
        errors.add(type.getLable() + notification);
      }

      public void sendStart(TaskInfo taskInfo) {
      }

      public void sendFinish(TaskInfo taskInfo) {
      }

    });
    down.execute();
    assertEquals("[error-Tse Tar Generierung fehlgeschlagen!]", errors.toString());
  }

  @Test
  void trustSignatureSerialAndKey() throws Throwable {
    Servlet servlet = HostFixture.servlet();
    // The /trust endpoint returns the certificate key as base64 X.509 bytes. It is used to check
    // the JWS signature over the exact UTF-8 bytes of the machine id.
    String cert = new String(new URL("http://localhost:9980/trust?cmd=cert").openStream().readAllBytes()).trim();
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder()
        .decode(cert))));
    verifier.update("machine-1".getBytes("UTF-8"));
    assertTrue(verifier.verify(Base64.getDecoder().decode(servlet.getJWSSignature("machine-1"))));
    // The serial is 16 lowercase hex digits. During an outage it falls back to eight zeros, and
    // the signature to null.
    assertTrue(servlet.getCertSerialHex().matches("[0-9a-f]{16}"));
    assertEquals("MDLvPcS7Lhv6ZTFgE7GzHw==", servlet.getAesKey());
    HostFixture.down("/trust", () -> {
      assertEquals("00000000", servlet.getCertSerialHex());
      assertNull(servlet.getJWSSignature("machine-1"));
    });
  }

  @Test
  void localTarsAreFetchedListedStreamedAndBackedUpOnce() throws Throwable {
    HostFixture.Client c = new HostFixture.Client();
    c.body("cmd=login&user=anna&password=secret");
    Date now = new Date();
    File month = new File(TSE_DIR, new SimpleDateFormat("yyyy-MM").format(now));
    // Fetching puts two files into the month folder: a tar and one ending in .tar.local.
    c.get("cmd=loadTseTarFile");
    String[] fetched = month.list();
    assertEquals(2, fetched.length);
    assertTrue(fetched[0].startsWith("tse_") && (fetched[0].endsWith(".tar.local") || fetched[1].endsWith(".tar.local")));
    // The entry ending exactly in .tar is the fetched tar.
    String fetchedTar = fetched[0].endsWith(".tar") ? fetched[0] : fetched[1];
    File day = new File(month, new SimpleDateFormat("dd").format(now));
    String tar = HostFixture.servlet().tseTarBackup("K1", day.getAbsolutePath());
    // A tar whose name has no timestamp must be left out of the list.
    Files.writeString(new File(day, "tse_no-time.tar").toPath(), "x");
    String list = c.body("cmd=loadLocalTseTarList&date=" + new SimpleDateFormat("yyyy-MM-dd").format(now));
    assertTrue(list.contains(tar) && !list.contains("no-time"), list);
    // Path relative to the TSE directory, month then day, as loadLocalTseTarFile takes it.
    String part = month.getName() + "/" + day.getName();
    assertEquals(Files.readString(new File(day, tar).toPath()).trim(),
        c.body("cmd=loadLocalTseTarFile&name=" + tar + "&path=" + part));
    // A path leading outside the TSE directory gives an empty body.
    assertEquals("", c.body("cmd=loadLocalTseTarFile&name=passwd&path=../../../../../../etc"));

    File copies = new File("target/test-host/tse-copies");
    copies.mkdirs();
    c.get("cmd=scheduleTseTarBackup&path=" + copies.getAbsolutePath());
    // The backup task copies both tars. The esafe list is then looked up by the date parsed from
    // the tar's name.
    HostFixture.waitFor(() -> new File(copies, tar).exists() && new File(copies, fetchedTar).exists());
    String esafe = c.body("cmd=loadEsafeTseTarList&date=" + new SimpleDateFormat("yyyy-MM-dd").format(
        HostFixture.servlet().parseFileIdFromFilename(tar)));
    assertTrue(esafe.contains(tar), esafe);
    // Extracts the id field that ends in the tar name from the JSON text.
    String id = esafe.replaceAll(".*\"id\":\"([^\"]*" + tar + ")\".*", "$1");
    assertEquals(Files.readString(new File(day, tar).toPath()).trim(), c.body("cmd=loadEsafeTseTarFile&id=" + id));
    // With the copies deleted, another backup run plus an XML backup must leave the folder empty,
    // so tars already backed up are not copied again.
    new File(copies, tar).delete();
    new File(copies, fetchedTar).delete();
    c.get("cmd=scheduleTseTarBackup&path=" + copies.getAbsolutePath());
    c.get("cmd=scheduleXMLBackup");
    // An empty task list means both scheduled tasks are done.
    HostFixture.waitFor(() -> c.body("cmd=getTaskStatusList").equals("[]"));
    assertEquals(0, copies.list().length);
  }

}
