/*
 * Tests the servlet's life cycle in Tomcat and its logins. Init starts the named rating, task
 * scheduler and pay threads, and a context stop ends them. A restart must not add a second esafe
 * configuration row. POS logins work by user name and password, with terminal and drawer, or by
 * employee id and PIN. Agent and user logins go over the obj protocol, and the online restore is
 * refused.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.catalina.Context;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.obj.service.LoginInfo;

/**
 * Issue A: start and stop in Tomcat, the POS and agent logins, the restore refusal.
 */
class StartAndLoginTest {

  @BeforeAll
  static void start() throws Exception {
    HostFixture.start();
  }

  @Test
  void initStartsThreadsAndTasksAndDestroyStopsThem() throws Exception {
    Servlet servlet = HostFixture.servlet();
    assertTrue(servlet.getRatingEngine().isAlive());
    for (String name : new String[] { "RatingEngine", "PosTaskScheduler", "PayThreadSatellite" }) {
      assertTrue(HostFixture.threadAlive(name), name);
    }
    Context possat = HostFixture.context("/possat");
    // Stopping the context ends the servlet; each thread is polled for up to 15 s until it is
    // gone.
    possat.stop();
    for (String name : new String[] { "RatingEngine", "PosTaskScheduler", "PayThreadSatellite" }) {
      HostFixture.waitFor(() -> !HostFixture.threadAlive(name));
    }
    possat.start();
    // The servlet is fetched again, since the context has been restarted.
    assertTrue(HostFixture.servlet().getRatingEngine().isAlive());
    // the start-up task StoreEsafeConfigToDB of the second start updated the row of the first
    HostFixture.waitFor(() -> HostFixture.servlet().getTaskStatusList().isEmpty());
    assertEquals(1, HostFixture.query("select count(*) from pos_esafe where tenant_no=1 and pos_cd='01'"));
    assertEquals("POS01", HostFixture.query("select esafe_station_cd from pos_esafe"));
  }

  @Test
  void posLoginByUserTerminalAndEmployee() throws Exception {
    HostFixture.Client c = new HostFixture.Client();
    // One client logs in several times, and each answer describes the latest login.
    assertTrue(c.body("cmd=login&user=anna&password=secret").contains("\"loginNm\":\"anna\""));
    String terminal = c.body("cmd=login&user=anna&password=secret&terminal=T1&drawer=2");
    assertTrue(terminal.contains("\"terminalCd\":\"T1\"") && terminal.contains("\"drawerNo\":2"), terminal);
    String employee = c.body("cmd=login&id=7&pin=1234");
    assertTrue(employee.contains("\"employeeNm\":\"Anni\"") && employee.contains("\"companyNo\":3"), employee);
    assertTrue(c.body("cmd=login&id=8&pin=5678").contains("\"employeeNm\":\"Bernd Bauer\""));
    assertEquals(401, c.get("cmd=login&user=anna&password=wrong").statusCode());
    assertEquals(401, c.get("cmd=login&id=7&pin=9999").statusCode());
    // After the failed attempts the session counts as not logged in, even though earlier logins
    // succeeded.
    assertEquals(401, c.get("cmd=getTaskStatusList").statusCode());
  }

  @Test
  void agentLoginOverObjProtocol() throws Exception {
    HostFixture.Client c = new HostFixture.Client();
    // userType=1 with a null body; the answer is a deserialized LoginInfo.
    LoginInfo agent = (LoginInfo) c.obj("obj=login&userType=1&user=agent&password=AGENT_PASSWORD_PLACEHOLDER&computer=pc",
        null);
    assertEquals("agent", agent.getUserNm());
    assertEquals("anna", ((LoginInfo) c.obj("obj=login&userType=1&user=anna&password=secret&computer=pc", null))
        .getUserNm());
    // Wrong passwords come back from Client.obj as the Integer 401.
    assertEquals(401, c.obj("obj=login&userType=1&user=agent&password=wrong&computer=pc", null));
    assertEquals(401, c.obj("obj=login&userType=1&user=anna&password=wrong&computer=pc", null));
  }

  @Test
  void restoreIsRefused() throws Exception {
    assertEquals("Online restore not possible anymore. Please use db-tool without active Tomcat Server.",
        new HostFixture.Client().body("reset=restore"));
  }

}
