/*
 * Tests the servlet's links to outside services served by the same Tomcat. These are the update
 * status from the launcher service, and the CRS session, which is cached, renewed when the service
 * forgets it and refused on bad settings. Also tested are the pay result, which is stored, pushed
 * over WebSocket and archived, with a retry when storing fails. The rating engine thread, JSON
 * conversion and signing data come last. Outages are produced with HostFixture.down, which makes
 * one context answer 503.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.mibetix.pay.beans.PayTransaction;
import net.rl.obj.json.transaction.ErrorMessage;
import net.rl.obj.json.transaction.IResponder;
import standin.CrsStandIn;
import standin.PayStandIn;

/**
 * Issue F: update status, CRS session, pay results, rating engine and signing data.
 */
class ServicesTest {

  @BeforeAll
  static void start() throws Exception {
    HostFixture.start();
  }

  @Test
  void updateStatusPassesTheLauncherAnswerOn() throws Throwable {
    HostFixture.Client c = new HostFixture.Client();
    assertTrue(c.body("cmd=updateStatus").contains("\"updateAvailable\":false"));
    // A launcher outage shows up as HTTP 500 at the satellite.
    HostFixture.down("/launcher-service", () -> assertEquals(500, c.get("cmd=updateStatus").statusCode()));
  }

  @Test
  void crsSessionIsKeptCheckedAndRenewed() throws Throwable {
    Servlet servlet = HostFixture.servlet();
    String url = "http://localhost:9980/crs";
    // The first two argument sets give null; only 1, 1 opens a session here.
    assertNull(servlet.getCRSSessionString(0, 1, url));
    assertNull(servlet.getCRSSessionString(1, 99, url));
    String first = servlet.getCRSSessionString(1, 1, url);
    HostFixture.Client c = new HostFixture.Client();
    c.body("cmd=login&user=anna&password=secret");
    // The command returns the same cached session, quoted as a JSON string.
    assertEquals("\"" + first + "\"", c.body("cmd=getCRSSession"));
    // Once the CRS service has forgotten its sessions, the next request must get a new one: 36 hex
    // digits and hyphens in quotes.
    CrsStandIn.forgetSessions();
    String second = c.body("cmd=getCRSSession");
    assertNotEquals("\"" + first + "\"", second);
    assertTrue(second.matches("\"[0-9a-f-]{36}\""), second);

    Vector<Object> answers = new Vector<Object>();
    // A settings responder whose crs-saloon-no is not a number. The error goes through respond and
    // is collected in answers.
    IResponder wrongSettings = new IResponder() {

      public void respond(Object o) {
        answers.add(o);
      }

      public OutputStream getResponseStream(String contentType) {
        return null;
      }

      public String getProperty(String name) {
        return name.equals("crs-saloon-no") ? "one" : "x";
      }

    };
    assertNull(servlet.getCRSSessionString(wrongSettings));
    assertEquals("Falsche CRS Konfiguration", ((ErrorMessage) answers.get(0)).getMessage());
    servlet.getCRSSessionString(0, 1, url);
    // With /crs down, the HTTP command answers with a message object instead of a session.
    HostFixture.down("/crs", () -> assertEquals("{\"message\":\"CRS Login nicht möglich\"}", c.body(
        "cmd=getCRSSession")));
  }

  @Test
  void payResultIsStoredSentAndArchived() throws Exception {
    HostFixture.Messages m = HostFixture.Messages.open();
    // the POS stored the payment with its bon before the terminal answered
    try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:derby:target/test-host/pos_db", "pos_db", "")) {
      // Only the two ids are set; transaction_state is expected to be filled in when the result
      // arrives.
      db.createStatement().execute("insert into pay_transaction (transaction_id, sales_inv_id) values ('T-55', 55)");
    }
    String payment = "{\"tenantNo\":1,\"posCd\":\"01\",\"transactionId\":\"T-55\",\"terminalCd\":\"TERM1\","
        + "\"transactionType\":1,\"transactionState\":\"FINISHED\",\"cardType\":2,\"transactionTimeout\":30}";
    HostFixture.Client c = new HostFixture.Client();
    assertEquals(200, payAtTerminal(c, payment));
    String result = m.await("ecash_transaction_pay_result");
    // The push carries the transaction, terminal and invoice ids; d_sales_inv_id is -1 here.
    assertTrue(result.contains("\"transaction-id\": \"T-55\"") && result.contains("\"terminal-cd\": \"TERM1\"")
        && result.contains("\"sales_inv_id\": \"55\"") && result.contains("\"d_sales_inv_id\": \"-1\""), result);
    assertEquals("FINISHED", HostFixture.query("select transaction_state from pay_transaction where transaction_id='T-55'"));
    // Archiving on the pay side happens later, so it is polled.
    HostFixture.waitFor(() -> PayStandIn.isArchived("T-55"));

    // a payment that could not be stored stays at the pay service and is stored with the next result
    java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:derby:target/test-host/pos_db", "pos_db", "");
    // Renaming the table makes storing fail while the database stays up.
    db.createStatement().execute("rename table pay_transaction to pay_transaction_off");
    try {
      payAtTerminal(c, payment.replace("T-55", "T-66"));
      // Gives the servlet time to try. The payment must not be archived while it could not be
      // stored.
      Thread.sleep(1000);
      assertFalse(PayStandIn.isArchived("T-66"));
    }
    finally {
      // Restored in finally, so later tests find the table.
      db.createStatement().execute("rename table pay_transaction_off to pay_transaction");
      db.close();
    }
    // The next result, T-67, makes the servlet store the held T-66 as well, which is then archived
    // with state FINISHED.
    payAtTerminal(c, payment.replace("T-55", "T-67"));
    HostFixture.waitFor(() -> PayStandIn.isArchived("T-66"));
    assertEquals("FINISHED", HostFixture.query("select transaction_state from pay_transaction where transaction_id='T-66'"));
  }

  /** Posts a finished payment as the pay terminal does; the HTTP status. */
  private static int payAtTerminal(HostFixture.Client c, String payment) throws Exception {
    return c.http.send(HttpRequest.newBuilder(URI.create("http://localhost:9980/pay/terminal"))
        .POST(HttpRequest.BodyPublishers.ofString(payment)).build(), HttpResponse.BodyHandlers.ofString())
        .statusCode();
  }

  @Test
  void ratingEngineAndSigningData() throws Exception {
    Servlet servlet = HostFixture.servlet();
    // The rating engine runs as a live thread named RatingEngine.
    assertEquals("RatingEngine", servlet.getRatingEngine().getName());
    assertTrue(servlet.getRatingEngine().isAlive());
    PayTransaction t = new PayTransaction();
    t.setTransactionId("T-1");
    // Only fields that are set appear in the JSON. A Date array is written as epoch milliseconds,
    // so Date(0) gives [0].
    assertEquals("{\"transactionId\":\"T-1\"}", servlet.objectToJson(t, PayTransaction.class));
    assertEquals("[0]", servlet.objectToJson(new Date[] { new Date(0) }, Date[].class));
    assertEquals("KASSE-01", servlet.getPosNm());
    // getAlgSig is null for this host.
    assertNull(servlet.getAlgSig());
  }

}
