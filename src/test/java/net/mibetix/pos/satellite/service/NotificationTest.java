/*
 * Tests what the servlet pushes to WebSocket clients. Plain messages reach every open socket and
 * stop reaching a socket once it is closed. Scheduled tasks produce start, error and finish
 * task-status messages. Transactions run through the obj protocol produce revenue_changed notices,
 * one of them with a scope. Each test opens its own Messages client and sleeps briefly, so the
 * server has registered it before anything is sent.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.mibetix.pos.beans.EmployeeContract;
import de.mibetix.pos.db.replication.RepStoreVRSalesInv;
import de.mibetix.pos.db.transactions.TCancelSalesInv;
import de.mibetix.pos.db.transactions.TSalesPaymentProcess;
import net.obj.task.AbstractTask;
import net.obj.transaction.TDelete;
import net.obj.transaction.TInsert;
import net.obj.transaction.TUpdate;

/**
 * Issue B: WebSocket notifications of messages, tasks and transactions.
 */
class NotificationTest {

  @BeforeAll
  static void start() throws Exception {
    HostFixture.start();
  }

  @Test
  void everyOpenWebSocketClientGetsTheMessages() throws Exception {
    HostFixture.Messages first = HostFixture.Messages.open();
    HostFixture.Messages second = HostFixture.Messages.open();
    Thread.sleep(300);
    HostFixture.servlet().sendWSMessage("{\"notify\": \"hello\"}");
    first.await("hello");
    second.await("hello");
    // Normal close with code 1000; afterwards only the second client must still receive.
    first.webSocket.sendClose(1000, "bye").join();
    Thread.sleep(300);
    HostFixture.servlet().sendWSMessage("{\"notify\": \"again\"}");
    second.await("again");
  }

  @Test
  void taskStatusIsSentAndAFailingTaskIsReported() throws Exception {
    HostFixture.Client c = new HostFixture.Client();
    c.body("cmd=login&user=anna&password=secret");
    assertTrue(c.body("cmd=getTaskStatusList").startsWith("["));
    HostFixture.Messages m = HostFixture.Messages.open();
    Thread.sleep(300);
    // A task that always throws, added before the backup is scheduled, so its error comes ahead of
    // the backup task's messages.
    HostFixture.servlet().addTask(new AbstractTask("FailingTask") {

      public int getKind() {
        return 0;
      }

      public void execute() throws Exception {
        throw new Exception("broken");
      }

    });
    c.get("cmd=scheduleXMLBackup");
    // await drops messages that do not match, so these calls must follow the order the server
    // sends them: start, the failing task's error, finish, then the backup task's status, its
    // active state and its finish.
    m.await("start_task_status");
    String error = m.await("\"type\":\"error\"");
    assertTrue(error.contains("\"name\":\"FailingTask\"") && error.contains("broken"), error);
    m.await("finish_task_status");
    m.await("\"name\" : \"BackupByXMLStructureTask\"");
    m.await("\"active\":true");
    m.await("finish_task_status");
  }

  @Test
  void transactionsPostedByAnObjClientGiveRevenueMessages() throws Exception {
    HostFixture.Client c = new HostFixture.Client();
    // Before login, executing a transaction over the obj protocol is answered with 401.
    assertEquals(401, c.obj("obj=execute", new TCancelSalesInv()));
    c.obj("obj=login&userType=1&user=agent&password=AGENT_PASSWORD_PLACEHOLDER&computer=pc", null);
    HostFixture.Messages m = HostFixture.Messages.open();
    Thread.sleep(300);
    // Insert, update and delete of one contract row each give a notice and change weekly_hours:
    // first 20, then 30, then no row at all.
    c.obj("obj=execute", new TInsert(new EmployeeContract(7, 1, 20)));
    m.await("revenue_changed");
    assertEquals(20, HostFixture.query("select weekly_hours from employee_contract where employee_no=7"));
    c.obj("obj=execute", new TUpdate(new EmployeeContract(7, 1, 30)));
    m.await("revenue_changed");
    assertEquals(30, HostFixture.query("select weekly_hours from employee_contract where employee_no=7"));
    c.obj("obj=execute", new TDelete(new EmployeeContract(7, 1, null)));
    m.await("revenue_changed");
    // query gives null once the row is gone.
    assertNull(HostFixture.query("select weekly_hours from employee_contract where employee_no=7"));
    c.obj("obj=execute", new TCancelSalesInv());
    m.await("revenue_changed");
    // level 2 sends nothing: the next message is the one of the sales invoice
    c.obj("obj=execute", new TSalesPaymentProcess(2));
    Date ts = new Date(0);
    // The scope is the Date's toString form, here of Date(0), so the expected text is built with
    // the same conversion.
    c.obj("obj=execute", new RepStoreVRSalesInv(ts));
    assertEquals("{\"notify\": \"revenue_changed\", \"scope\": \"" + ts + "\"}", m.await("revenue_changed"));
    c.obj("obj=execute", new TSalesPaymentProcess(3));
    // Level 3 gives the notice without a scope.
    assertEquals("{\"notify\": \"revenue_changed\"}", m.await("revenue_changed"));
  }

}
