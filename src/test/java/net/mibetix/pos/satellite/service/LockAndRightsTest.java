/*
 * Covers bon locks held per session, and page rights. Over HTTP, two clients with separate
 * sessions take, refuse, switch and release a lock on one sales invoice id, while a WebSocket
 * client watches for the switch notice. BonLock is also used directly to test time-based lock
 * removal. checkRights is compared for an employee login and a user login.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Issue C: bon locks between sessions, and page rights.
 */
class LockAndRightsTest {

  @BeforeAll
  static void start() throws Exception {
    HostFixture.start();
  }

  @Test
  void bonLocksBetweenTwoSessions() throws Exception {
    HostFixture.Client a = new HostFixture.Client();
    HostFixture.Client b = new HostFixture.Client();
    // Without a login the lock command is answered with 401.
    assertEquals(401, a.get("cmd=setLock&salesInvId=42").statusCode());
    a.body("cmd=login&user=anna&password=secret");
    b.body("cmd=login&id=7&pin=1234");
    HostFixture.Messages m = HostFixture.Messages.open();
    // Gives the new WebSocket session time to register before anything is sent.
    Thread.sleep(300);
    assertEquals("true", a.body("cmd=setLock&salesInvId=42"));
    // Setting the lock again in the same session still gives true, while the other session gets
    // false.
    assertEquals("true", a.body("cmd=setLock&salesInvId=42"));
    assertEquals("false", b.body("cmd=setLock&salesInvId=42"));
    b.body("cmd=switchLock&salesInvId=42");
    // The notice names the old and new session ids, which are read from each client's cookie.
    String switched = m.await("lockswitched");
    assertTrue(switched.contains("\"oldSession\" : \"" + a.sessionId() + "\"")
        && switched.contains("\"newSession\" : \"" + b.sessionId() + "\"") && switched.contains("42"), switched);
    // After the switch the lock belongs to b, so the remove from a leaves it in place, and a still
    // cannot set it.
    a.body("cmd=removeLock&salesInvId=42");
    assertEquals("false", a.body("cmd=setLock&salesInvId=42"));
    b.body("cmd=removeLock&salesInvId=42");
    assertEquals("true", a.body("cmd=setLock&salesInvId=42"));
  }

  @Test
  void locksUntouchedSinceTheGivenTimeAreDropped() {
    BonLock bonLock = new BonLock();
    assertTrue(bonLock.setLock("a", 1));
    bonLock.switchLock("b", 2);
    // A cutoff one minute back keeps both locks, which were touched just now. A cutoff one second
    // ahead drops both and frees them for the other session.
    bonLock.removeLocks(new Date(System.currentTimeMillis() - 60000));
    assertFalse(bonLock.setLock("b", 1));
    assertFalse(bonLock.setLock("a", 2));
    bonLock.removeLocks(new Date(System.currentTimeMillis() + 1000));
    assertTrue(bonLock.setLock("b", 1));
    assertTrue(bonLock.setLock("a", 2));
  }

  @Test
  void pageRightsOfEmployeesAndUsers() throws Exception {
    HostFixture.Client employee = new HostFixture.Client();
    assertEquals(401, employee.get("cmd=checkRights&page=revenue").statusCode());
    employee.body("cmd=login&id=7&pin=1234");
    // The employee has the revenue page but not admin; the refusal comes as a message object, not
    // as a 401.
    assertEquals("{\"pageNm\":\"revenue\"}", employee.body("cmd=checkRights&page=revenue"));
    assertTrue(employee.body("cmd=checkRights&page=admin").contains("\"message\":\"Keine Berechtigung"));
    HostFixture.Client user = new HostFixture.Client();
    user.body("cmd=login&user=anna&password=secret");
    // A user login passes the admin check.
    assertEquals("{\"pageNm\":\"admin\"}", user.body("cmd=checkRights&page=admin"));
  }

}
