// Stand-in for the launcher's update service: the POS update check (plain: the launcher is a host program).
package standin;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.google.gson.JsonObject;

public class LauncherStandIn extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final String INSTALLED_VERSION = "1.0.0";

  private static final String AVAILABLE_VERSION = "1.0.0";

  /**
   * Only the check path is mapped: anything else under the context is 404.
   */
  public static void addTo(Tomcat tomcat, Properties settings) {
    Context ctx = tomcat.addContext("/launcher-service", null);
    ctx.setMapperContextRootRedirectEnabled(false);
    Tomcat.addServlet(ctx, "launcher", new LauncherStandIn());
    ctx.addServletMappingDecoded("/rest/mibetix/update/pos/check", "launcher");
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    JsonObject check = new JsonObject();
    // Both versions are fixed and equal, so updateAvailable is always false.
    check.addProperty("updateAvailable", !INSTALLED_VERSION.equals(AVAILABLE_VERSION));
    check.addProperty("installedVersion", INSTALLED_VERSION);
    check.addProperty("availableVersion", AVAILABLE_VERSION);
    response.setContentType("application/json");
    response.getWriter().print(check);
  }

}
