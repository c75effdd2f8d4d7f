// Stand-in for the pay service: takes finished terminal payments, announces them on its WebSocket and serves next/archive over REST.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.mibetix.pay.beans.PayTransaction;
import net.obj.rest.client.JsonDate;

/**
 * Keeps all payments in static in-memory collections shared by every instance, so they last only
 * as long as the JVM and none is ever removed; archiving only marks an id. Payments posted to
 * /terminal need no authorization and get a random UUID when they arrive without an id, while next
 * and archive need the Basic credentials built from the settings. Each new payment sends the bare
 * text results-available to every open /pay/ws session.
 */
public class PayStandIn extends HttpServlet {

  private static final long serialVersionUID = 1L;

  public static final String PATH = "/pay";

  /** The payments of the terminal in arrival order. */
  private static final List<PayTransaction> payments = new ArrayList<PayTransaction>();

  /** The ids of the archived payments. */
  private static final Set<String> archived = new HashSet<String>();

  private Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();

  private String nextPath;

  private String archivePath;

  private String authorization;

  public PayStandIn(Properties settings) {
    this.nextPath = settings.getProperty("pay-service-next-path").substring(PATH.length());
    this.archivePath = settings.getProperty("pay-service-archive-path").substring(PATH.length());
    this.authorization = "Basic " + Base64.getEncoder().encodeToString((settings.getProperty("pay-service-user")
        + ":" + settings.getProperty("pay-service-password")).getBytes(StandardCharsets.UTF_8));
  }

  public static void addTo(Tomcat tomcat, Properties settings) {
    PayStandIn servlet = new PayStandIn(settings);
    Context ctx = tomcat.addContext(PATH, null);
    Tomcat.addServlet(ctx, "pay", servlet);
    ctx.addServletMappingDecoded("/terminal", "pay");
    ctx.addServletMappingDecoded(servlet.nextPath, "pay");
    ctx.addServletMappingDecoded(servlet.archivePath, "pay");
    // a mapped path, so that the WebSocket filter gets a chain to upgrade in
    ctx.addServletMappingDecoded("/ws", "pay");
    ctx.addServletContainerInitializer(new WsSci(), Set.of(PayEndpoint.class));
  }

  /**
   * Whether the payment with this id was archived.
   */
  public static boolean isArchived(String transactionId) {
    synchronized (payments) {
      return archived.contains(transactionId);
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    req.setCharacterEncoding("UTF-8");
    PayTransaction request = this.gson.fromJson(req.getReader(), PayTransaction.class);
    String path = req.getServletPath();
    PayTransaction answer = null;
    if (path.equals("/terminal")) {
      if (request.getTransactionId() == null) {
        request.setTransactionId(UUID.randomUUID().toString());
      }
      synchronized (payments) {
        payments.add(request);
      }
      PayEndpoint.broadcast("results-available");
      answer = request;
    }
    else if (!this.authorization.equals(req.getHeader("Authorization"))) {
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    else {
      synchronized (payments) {
        for (PayTransaction payment : payments) {
          // next: the oldest one not archived; archive: the one with the id
          if (request.getTenantNo().equals(payment.getTenantNo()) && request.getPosCd().equals(payment.getPosCd())
              && (path.equals(this.nextPath) ? !archived.contains(payment.getTransactionId())
                  : payment.getTransactionId().equals(request.getTransactionId()))) {
            answer = payment;
            break;
          }
        }
        if (answer == null) {
          resp.setStatus(path.equals(this.nextPath) ? HttpServletResponse.SC_NO_CONTENT
              : HttpServletResponse.SC_NOT_FOUND);
          return;
        }
        if (path.equals(this.archivePath)) {
          archived.add(answer.getTransactionId());
        }
      }
    }
    resp.setContentType("application/json");
    resp.setCharacterEncoding("UTF-8");
    resp.getWriter().write(this.gson.toJson(answer));
  }

  /**
   * The WebSocket /pay/ws: keeps its open sessions for the broadcast.
   */
  @ServerEndpoint("/ws")
  public static class PayEndpoint {

    private static final Vector<Session> sessions = new Vector<Session>();

    @OnOpen
    public void onOpen(Session session) {
      sessions.add(session);
    }

    @OnClose
    public void onClose(Session session) {
      sessions.remove(session);
    }

    static synchronized void broadcast(String text) {
      for (Session session : new Vector<Session>(sessions)) {
        try {
          session.getBasicRemote().sendText(text);
        }
        catch (IOException cause) {
          sessions.remove(session);
        }
      }
    }

  }

}
