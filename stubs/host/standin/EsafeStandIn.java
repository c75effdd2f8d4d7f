// Stand-in for the esafe backup cloud: xauth JWT login, REST api keeping files by station and day, obj-protocol upload.
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.mibetix.esafe.beans.TPosBackupUpload;
import net.obj.service.LoginInfo;
import net.rl.obj.json.beans.EsafeBackupList;
import net.rl.obj.json.beans.EsafeEntry;

public class EsafeStandIn extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final long TOKEN_MILLIS = 3600000L;

  private Properties settings;

  private byte[] key = new byte[32];

  private File root = new File(System.getProperty("catalina.base"), "esafe");

  private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").create();

  public EsafeStandIn(Properties settings) {
    this.settings = settings;
    new SecureRandom().nextBytes(this.key);
  }

  public static void addTo(Tomcat tomcat, Properties settings) {
    Context ctx = tomcat.addContext("/esafe", null);
    Tomcat.addServlet(ctx, "esafe", new EsafeStandIn(settings)).setMultipartConfigElement(
        new MultipartConfigElement(""));
    ctx.addServletMappingDecoded("/*", "esafe");
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    String path = String.valueOf(request.getPathInfo());
    try {
      if (path.equals("/xauth/Login")) {
        this.login(request, response);
      }
      else if (path.startsWith("/api/")) {
        this.api(path.substring(5), request, response);
      }
      else if (path.equals("/obj")) {
        this.obj(request, response);
      }
      else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * xauth: the station path and the launch unique id give an HS256 JWT for the station.
   */
  private void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
    JsonObject credentials = JsonParser.parseReader(request.getReader()).getAsJsonObject();
    String station = this.settings.getProperty("esafe-owner-cd") + "/" + this.settings.getProperty("esafe-site-cd")
        + "/" + this.settings.getProperty("esafe-station-cd");
    if (!station.equals(credentials.get("loginNm").getAsString())
        || !this.settings.getProperty("launch-unique-id").equals(credentials.get("password").getAsString())) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    JsonObject payload = new JsonObject();
    payload.addProperty("sub", station);
    payload.addProperty("exp", (System.currentTimeMillis() + TOKEN_MILLIS) / 1000);
    String token = this.base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
        + this.base64(payload.toString().getBytes(StandardCharsets.UTF_8));
    JsonObject answer = new JsonObject();
    answer.addProperty("jwt", token + "." + this.base64(this.sign(token)));
    this.answer(response, answer.toString());
  }

  private String base64(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }

  private byte[] sign(String data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(this.key, "HmacSHA256"));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The station path of a valid, unexpired Bearer token, else null.
   */
  private String station(HttpServletRequest request) throws Exception {
    String authorization = request.getHeader("Authorization");
    if (authorization == null || !authorization.startsWith("Bearer ")) {
      return null;
    }
    String[] parts = authorization.substring(7).split("\\.");
    if (parts.length != 3 || !MessageDigest.isEqual(this.sign(parts[0] + "." + parts[1]),
        Base64.getUrlDecoder().decode(parts[2]))) {
      return null;
    }
    JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
        StandardCharsets.UTF_8)).getAsJsonObject();
    if (payload.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) {
      return null;
    }
    return payload.get("sub").getAsString();
  }

  private void api(String call, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String station = this.station(request);
    if (station == null) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    boolean multipart = String.valueOf(request.getContentType()).startsWith("multipart/");
    JsonObject json = JsonParser.parseReader(multipart ? new InputStreamReader(
        request.getPart("json").getInputStream(), StandardCharsets.UTF_8) : request.getReader()).getAsJsonObject();
    if (!station.equals(json.get("customerCd").getAsString() + "/" + json.get("siteCd").getAsString() + "/"
        + json.get("stationCd").getAsString())) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    Part file = multipart ? request.getPart("file") : null;
    long now = System.currentTimeMillis();
    switch (call) {
      case "UploadPosConfig":
        this.answer(response, this.gson.toJson(this.store("config/" + station, file, now)));
        break;
      case "UploadBackup":
        this.answer(response, this.gson.toJson(this.store("backup/" + station, file, now)));
        break;
      case "UploadTseTar":
        this.answer(response, this.gson.toJson(this.store("tsetar/" + station, file,
            json.get("fileTs").getAsLong())));
        break;
      case "BackupsQuery":
        this.answer(response, this.gson.toJson(this.list("backup/" + station, json.get("day").getAsString())));
        break;
      case "TseTarsQuery":
        this.answer(response, this.gson.toJson(this.list("tsetar/" + station, json.get("day").getAsString())));
        break;
      case "TseTarSequenz":
        this.answer(response, this.gson.toJson(this.newest("tsetar/" + station)));
        break;
      case "DownloadBackup":
        this.download(response, "backup/" + station, json.get("id").getAsString());
        break;
      case "DownloadTseTar":
        this.download(response, "tsetar/" + station, json.get("id").getAsString());
        break;
      default:
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  private EsafeEntry store(String dir, Part file, long fileTs) throws IOException {
    return this.store(dir, new File(String.valueOf(file.getSubmittedFileName())).getName(), file.getInputStream(),
        fileTs);
  }

  /**
   * Keeps a file in dir under the day of fileTs, with fileTs as its modification time (what the lists show).
   */
  private EsafeEntry store(String dir, String name, InputStream in, long fileTs) throws IOException {
    String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(fileTs));
    File file = new File(this.root, dir + "/" + day + "/" + this.safe(name));
    file.getParentFile().mkdirs();
    try {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    finally {
      in.close();
    }
    file.setLastModified(fileTs);
    return this.entry(day, file);
  }

  /**
   * A name that stays inside its folder: word characters, dots and hyphens, no leading dot.
   */
  private String safe(String name) {
    return name.replaceAll("[^\\w.-]|^\\.", "_");
  }

  private EsafeEntry entry(String day, File file) {
    EsafeEntry entry = new EsafeEntry();
    entry.setId(day + "/" + file.getName());
    entry.setName(file.getName());
    entry.setDate(new Date(file.lastModified()));
    entry.setFileTs(file.lastModified());
    return entry;
  }

  private EsafeBackupList list(String dir, String day) {
    EsafeBackupList list = new EsafeBackupList();
    File[] files = day.matches("\\d{4}-\\d\\d-\\d\\d") ? new File(this.root, dir + "/" + day).listFiles() : null;
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        list.addBackup(this.entry(day, file));
      }
    }
    return list;
  }

  /**
   * The entry with the largest fileTs in dir, or an empty one.
   */
  private EsafeEntry newest(String dir) {
    EsafeEntry newest = new EsafeEntry();
    File[] days = new File(this.root, dir).listFiles();
    for (int i = 0; days != null && i < days.length; i++) {
      for (File file : days[i].listFiles()) {
        if (newest.getFileTs() == null || file.lastModified() > newest.getFileTs()) {
          newest = this.entry(days[i].getName(), file);
        }
      }
    }
    return newest;
  }

  private void download(HttpServletResponse response, String dir, String id) throws IOException {
    File file = new File(this.root, dir + "/" + id);
    if (!id.matches("\\d{4}-\\d\\d-\\d\\d/[\\w-][\\w.-]*") || !file.isFile()) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    response.setContentType("application/octet-stream");
    response.setContentLengthLong(file.length());
    Files.copy(file.toPath(), response.getOutputStream());
  }

  private void answer(HttpServletResponse response, String json) throws IOException {
    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");
    response.getWriter().write(json);
  }

  /**
   * The obj protocol: login with esafe-uid/esafe-pwd, upload of a TPosBackupUpload and its bytes, logout.
   */
  private void obj(HttpServletRequest request, HttpServletResponse response) throws Exception {
    HttpSession httpSession = request.getSession();
    String obj = String.valueOf(request.getParameter("obj"));
    Object result = null;
    if (obj.equals("login") && this.settings.getProperty("esafe-uid").equals(request.getParameter("user"))
        && this.settings.getProperty("esafe-pwd").equals(request.getParameter("password"))) {
      LoginInfo loginInfo = new LoginInfo();
      loginInfo.setUserNm(request.getParameter("user"));
      httpSession.setAttribute("loginInfo", loginInfo);
      result = loginInfo;
    }
    else if (obj.equals("upload") && httpSession.getAttribute("loginInfo") != null) {
      ObjectInputStream in = new ObjectInputStream(request.getInputStream());
      TPosBackupUpload t = (TPosBackupUpload) in.readObject();
      byte[] data = (byte[]) in.readObject();
      TPosBackupUpload.EsafeStation station = t.getEsafeStation();
      this.store("backup/" + this.safe(station.getOwnerCd()) + "/" + this.safe(station.getSiteCd()) + "/"
          + this.safe(station.getStationCd()), t.getFileName(), new ByteArrayInputStream(data),
          t.getFileTs().getTime());
      result = t;
    }
    else if (obj.equals("logout")) {
      httpSession.invalidate();
      return;
    }
    else {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    response.setContentType("application/x-java-serialized-object");
    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
    out.writeObject(result);
    out.flush();
  }

}
