// Stand-in for the CRS booking server: XML POS login (a new session id) and the check of the sessions it issued.
package standin;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CrsStandIn extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Set<String> SESSIONS = Collections.synchronizedSet(new HashSet<String>());

  private final Properties settings;

  public CrsStandIn(Properties settings) {
    this.settings = settings;
  }

  /**
   * The context of the crs-url; the XML is posted to its bare root, so no redirect there.
   */
  public static void addTo(Tomcat tomcat, Properties settings) {
    Context ctx = tomcat.addContext(URI.create(settings.getProperty("crs-url")).getPath(), null);
    ctx.setMapperContextRootRedirectEnabled(false);
    Tomcat.addServlet(ctx, "crs", new CrsStandIn(settings));
    ctx.addServletMappingDecoded("/*", "crs");
  }

  /**
   * Forgets every session issued, as a restarted server would.
   */
  public static void forgetSessions() {
    SESSIONS.clear();
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    Element xml;
    try {
      xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request.getInputStream())
          .getDocumentElement();
    }
    catch (ParserConfigurationException | SAXException e) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    String answer;
    if (xml.getElementsByTagName("pos_login").getLength() > 0) {
      String user = text(xml, "user");
      if (this.settings.getProperty("crs-saloon-no").trim().equals(text(xml, "saloon_no"))
          && (user.isEmpty() || user.equals(this.settings.getProperty("crs-user"))
              && text(xml, "password").equals(this.settings.getProperty("crs-password")))) {
        String sessionId = UUID.randomUUID().toString();
        SESSIONS.add(sessionId);
        answer = "<session><session_id>" + sessionId + "</session_id></session>";
      }
      else {
        answer = "<error>login refused</error>";
      }
    }
    else if (xml.getElementsByTagName("pos_check_login").getLength() > 0) {
      answer = "<pos_check_login>" + (SESSIONS.contains(text(xml, "session_id")) ? "ok" : "invalid")
          + "</pos_check_login>";
    }
    else {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    response.setContentType("text/xml; charset=UTF-8");
    response.getWriter().print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + answer + "</response>");
  }

  private static String text(Element xml, String name) {
    NodeList elements = xml.getElementsByTagName(name);
    return elements.getLength() == 0 ? "" : elements.item(0).getTextContent().trim();
  }

}
