// Stand-in for the trust signing device: cmd=cert answers the Base64 public key of a key pair made at start (the JDK alone makes no X.509 certificate), cmd=sign and cmd=serial.
package standin;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Makes a new 256-bit EC key pair at each start, so the key, signatures and serial change with
 * every run. cmd=cert answers the Base64 encoded public key, not a certificate, and serial is the
 * hex of the first 8 bytes of that key's SHA-256 hash, itself Base64 encoded.
 */
public class TrustStandIn extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private KeyPair keyPair;

  /**
   * The context of the trust-url, answered at its bare root without a redirect.
   */
  public static void addTo(Tomcat tomcat, Properties settings) {
    Context ctx = tomcat.addContext(URI.create(settings.getProperty("trust-url")).getPath(), null);
    ctx.setMapperContextRootRedirectEnabled(false);
    Tomcat.addServlet(ctx, "trust", new TrustStandIn()).setLoadOnStartup(1);
    ctx.addServletMappingDecoded("/*", "trust");
  }

  public void init() throws ServletException {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(256);
      this.keyPair = generator.generateKeyPair();
    }
    catch (GeneralSecurityException e) {
      throw new ServletException(e);
    }
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    String cmd = request.getParameter("cmd");
    String value = request.getParameter("value");
    byte[] publicKey = this.keyPair.getPublic().getEncoded();
    byte[] answer;
    try {
      if ("cert".equals(cmd)) {
        answer = publicKey;
      }
      else if ("sign".equals(cmd) && value != null) {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(this.keyPair.getPrivate());
        signature.update(value.getBytes(StandardCharsets.UTF_8));
        answer = signature.sign();
      }
      else if ("serial".equals(cmd)) {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(publicKey);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++) {
          hex.append(String.format("%02x", hash[i]));
        }
        answer = hex.toString().getBytes(StandardCharsets.UTF_8);
      }
      else {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
    }
    catch (GeneralSecurityException e) {
      throw new ServletException(e);
    }
    response.setContentType("text/plain");
    response.getWriter().print(Base64.getEncoder().encodeToString(answer));
  }

}
