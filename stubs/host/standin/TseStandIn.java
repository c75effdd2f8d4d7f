// Stand-in for the TSE signing device's web service: status, numbered transactions signed with a key made at start, tar exports of its log.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import net.obj.rest.client.GsonUTCDateAdapter;
import net.obj.transaction.TseResponse;

/**
 * Signs with HMAC-SHA256 under a random 32-byte key made at each start, not with the ECDSA
 * signatures a real TSE gives, so no public key can check them. The key, the random serial number
 * and all counters start over with every run. Transaction numbers count per clientId and the
 * signature counter counts across all clients, and start and finish times are taken back to back.
 * The log is kept in memory only, as one JSON line per transaction. A download packs the whole log
 * and a backup only that client's part, each as the single entry transactions.log of a ustar
 * archive; the backup is also written to the given directory.
 */
public class TseStandIn extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private final byte[] key = new byte[32];

  private final String serialNumber;

  private final Map<String, Long> transactionNumbers = new HashMap<>();

  private final Map<String, StringBuilder> logs = new LinkedHashMap<>();

  private long signatureCounter;

  private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

  public TseStandIn() {
    SecureRandom random = new SecureRandom();
    random.nextBytes(this.key);
    this.serialNumber = String.format("%016x", random.nextLong());
  }

  /**
   * The context of the tse-url (the servlet adds /tse/... to it); its bare root answers too, without a redirect.
   */
  public static void addTo(Tomcat tomcat, Properties settings) {
    Context ctx = tomcat.addContext(URI.create(settings.getProperty("tse-url")).getPath(), null);
    ctx.setMapperContextRootRedirectEnabled(false);
    Tomcat.addServlet(ctx, "tse", new TseStandIn());
    ctx.addServletMappingDecoded("/*", "tse");
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    if ("/tse/status".equals(request.getPathInfo())) {
      response.setContentType("application/json");
      response.getWriter().print("{\"connected\": true}");
    }
    else if ("tse-download-tar-file".equals(request.getParameter("cmd"))) {
      byte[] tar = tar(this.logOf(null), new Date());
      response.setContentType("application/x-tar");
      response.setContentLength(tar.length);
      response.getOutputStream().write(tar);
    }
    else {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    String clientId = request.getParameter("clientId");
    if ("/tse/transact".equals(request.getPathInfo())) {
      String data = request.getParameter("data");
      if (clientId == null || data == null) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      TseResponse tseResponse = this.transact(clientId, request.getParameter("type"), data);
      response.setContentType("application/json; charset=UTF-8");
      response.getWriter().print(this.gson.toJson(tseResponse));
    }
    else if ("/tse/backup".equals(request.getPathInfo())) {
      String directory = request.getParameter("directory");
      if (clientId == null || directory == null) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      Date now = new Date();
      String name = new SimpleDateFormat("'tse_'yyyy-MM-dd-HH-mm-ss-SSS'.tar'").format(now);
      File dir = new File(directory);
      dir.mkdirs();
      Files.write(new File(dir, name).toPath(), tar(this.logOf(clientId), now));
      response.setContentType("text/plain");
      response.getWriter().print(name);
    }
    else {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /**
   * Numbers the transaction (per client and over all clients), signs it and logs it.
   */
  private synchronized TseResponse transact(String clientId, String type, String data) throws ServletException {
    Long number = this.transactionNumbers.get(clientId);
    number = number == null ? 1L : number + 1;
    this.transactionNumbers.put(clientId, number);
    this.signatureCounter++;
    TseResponse tseResponse = new TseResponse();
    tseResponse.setClientId(clientId);
    tseResponse.setProcessType(type);
    tseResponse.setTransactionNumber(number);
    tseResponse.setSignatureCounter(this.signatureCounter);
    tseResponse.setStartTime(new Date());
    tseResponse.setFinishTime(new Date());
    tseResponse.setSerialNumber(this.serialNumber);
    String signed = clientId + "|" + number + "|" + this.signatureCounter + "|" + type + "|" + data + "|"
        + tseResponse.getStartTime().getTime() + "|" + tseResponse.getFinishTime().getTime();
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(this.key, "HmacSHA256"));
      byte[] signature = mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
      tseResponse.setSignature(Base64.getEncoder().encodeToString(signature));
    }
    catch (GeneralSecurityException e) {
      throw new ServletException(e);
    }
    JsonObject entry = this.gson.toJsonTree(tseResponse).getAsJsonObject();
    entry.addProperty("processData", data);
    StringBuilder log = this.logs.get(clientId);
    if (log == null) {
      log = new StringBuilder();
      this.logs.put(clientId, log);
    }
    log.append(entry).append('\n');
    return tseResponse;
  }

  /**
   * The log of one client, or of all clients for null.
   */
  private synchronized byte[] logOf(String clientId) {
    StringBuilder log = new StringBuilder();
    for (Map.Entry<String, StringBuilder> entry : this.logs.entrySet()) {
      if (clientId == null || clientId.equals(entry.getKey())) {
        log.append(entry.getValue());
      }
    }
    return log.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * A ustar archive with the log as its one entry.
   */
  private static byte[] tar(byte[] data, Date mtime) {
    byte[] tar = new byte[512 + (data.length + 511) / 512 * 512 + 1024];
    put(tar, 0, "transactions.log");
    put(tar, 100, "0000644");
    put(tar, 108, "0000000");
    put(tar, 116, "0000000");
    put(tar, 124, String.format("%011o", data.length));
    put(tar, 136, String.format("%011o", mtime.getTime() / 1000));
    put(tar, 148, "        ");
    tar[156] = '0';
    put(tar, 257, "ustar");
    put(tar, 263, "00");
    int checksum = 0;
    for (int i = 0; i < 512; i++) {
      checksum += tar[i] & 0xff;
    }
    put(tar, 148, String.format("%06o", checksum) + "\0 ");
    System.arraycopy(data, 0, tar, 512, data.length);
    return tar;
  }

  private static void put(byte[] header, int offset, String value) {
    byte[] b = value.getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(b, 0, header, offset, b.length);
  }

}
