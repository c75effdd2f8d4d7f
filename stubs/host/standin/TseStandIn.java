// Stand-in skeleton: to be filled.
package standin;

import java.util.Properties;

import javax.servlet.http.HttpServlet;

import org.apache.catalina.startup.Tomcat;

public class TseStandIn extends HttpServlet {

  private static final long serialVersionUID = 1L;

  public static void addTo(Tomcat tomcat, Properties settings) {
  }

}
