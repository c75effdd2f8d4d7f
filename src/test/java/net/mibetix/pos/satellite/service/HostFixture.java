/*
 * Starts the host once per JVM on a clean directory and gives tests ways to reach it. These
 * include the Tomcat contexts and the satellite servlet instance, and a valve that makes one
 * context answer 503 for the length of a block. There are also polling and thread checks, direct
 * SQL reads of the Derby database, an HTTP client with its own cookie session, and a WebSocket
 * client that queues whole text messages. start is synchronized and guarded by the static tomcat
 * field, so every test class can call it in @BeforeAll and share one server. context and servlet
 * rely on start having run.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardWrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.junit.jupiter.api.function.Executable;

import standin.Host;

/**
 * The running host for all tests (started once, on a new database with src/test/resources/test-data.sql), and
 * clients that talk to it as a POS would.
 */
class HostFixture {

  static final String URL = "http://localhost:9980/possat/satellite";

  /**
   * Null until the first start; after that it is shared by every test class in the JVM.
   */
  private static Tomcat tomcat;

  static synchronized Tomcat start() throws Exception {
    if (tomcat == null) {
      File base = new File("target/test-host");
      // Removes the files of earlier runs, so the database is built anew from the SQL script.
      delete(base);
      System.setProperty("host.base", base.getPath());
      tomcat = Host.start("src/test/resources/test-data.sql");
    }
    return tomcat;
  }

  private static void delete(File f) {
    // listFiles gives null for a plain file or a missing path, which ends the recursion. Children
    // go first because a directory must be empty before it can be deleted.
    File[] children = f.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    f.delete();
  }

  static Context context(String path) {
    return (Context) tomcat.getHost().findChild(path);
  }

  /** Runs the body while the stand-in of the context path answers every request with 503. */
  static void down(String path, Executable body) throws Throwable {
    Valve refuse = new ValveBase() {

      // Answers with 503 and never passes the request on down the pipeline, so it does not reach
      // the servlet.
      public void invoke(Request request, Response response) throws IOException {
        response.sendError(503);
      }

    };
    context(path).getPipeline().addValve(refuse);
    try {
      body.execute();
    }
    finally {
      // Removed in finally, so a failing assertion in the body still leaves the context working
      // for later tests.
      context(path).getPipeline().removeValve(refuse);
    }
  }

  static Servlet servlet() throws Exception {
    // The live servlet object of the wrapper named satellite in /possat, so tests can call its
    // methods directly.
    return (Servlet) ((StandardWrapper) context("/possat").findChild("satellite")).getServlet();
  }

  static boolean threadAlive(String name) {
    // Names are matched exactly, and any live thread with that name counts.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals(name) && t.isAlive()) {
        return true;
      }
    }
    return false;
  }

  /** Waits up to 15 s for the condition. */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 100 ms. The condition is checked before each deadline test, so it still passes
    // if it turns true just before the 15 s are up.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      Thread.sleep(100);
    }
  }

  /** The first column of the first row, or null. */
  static Object query(String sql, Object... params) throws Exception {
    // A new connection per call, closed in finally even when the query fails.
    Connection c = DriverManager.getConnection("jdbc:derby:target/test-host/pos_db", "pos_db", "");
    try {
      PreparedStatement ps = c.prepareStatement(sql);
      for (int i = 0; i < params.length; i++) {
        // JDBC parameter indexes start at 1.
        ps.setObject(i + 1, params[i]);
      }
      ResultSet r = ps.executeQuery();
      return r.next() ? r.getObject(1) : null;
    }
    finally {
      c.close();
    }
  }

  /** A POS with its own HTTP session. */
  static class Client {

    /**
     * HTTP/1.1 and a CookieManager per instance give each Client its own server session cookie.
     */
    HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager())
        .build();

    HttpResponse<String> get(String query) throws Exception {
      return this.http.send(HttpRequest.newBuilder(URI.create(URL + "?" + query)).build(),
          HttpResponse.BodyHandlers.ofString());
    }

    String body(String query) throws Exception {
      // Trimmed so that answers can be compared without trailing whitespace or line breaks.
      return this.get(query).body().trim();
    }

    String sessionId() {
      // Takes the first stored cookie as the session id, since this client only talks to the one
      // host.
      return ((CookieManager) this.http.cookieHandler().get()).getCookieStore().getCookies().get(0).getValue();
    }

    /** An obj-protocol POST; the answer deserialized, or the HTTP status when it is not 200. */
    Object obj(String query, Object body) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // With a null body the POST goes out empty, as the login calls use it.
      if (body != null) {
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(body);
        out.close();
      }
      HttpResponse<byte[]> r = this.http.send(HttpRequest.newBuilder(URI.create(URL + "?" + query))
          .POST(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray())).build(),
          HttpResponse.BodyHandlers.ofByteArray());
      // A non-200 status comes back as an Integer, so callers can compare it directly with 401.
      if (r.statusCode() != 200) {
        return Integer.valueOf(r.statusCode());
      }
      // A 200 answer is read back as one Java-serialized object.
      return new ObjectInputStream(new ByteArrayInputStream(r.body())).readObject();
    }

  }

  /** A WebSocket client of /possat/satellitews that keeps what it receives. */
  static class Messages implements WebSocket.Listener {

    LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    WebSocket webSocket;

    /**
     * Collects the parts of one text message until the part marked last arrives.
     */
    private StringBuilder text = new StringBuilder();

    static Messages open(String uri) {
      Messages m = new Messages();
      // join blocks until the handshake is done, so open returns a connected socket.
      m.webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(uri), m).join();
      return m;
    }

    static Messages open() {
      return open("ws://localhost:9980/possat/satellitews");
    }

    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      this.text.append(data);
      if (last) {
        this.queue.add(this.text.toString());
        this.text.setLength(0);
      }
      // Asks for the next message; the JDK WebSocket delivers only as many messages as have been
      // requested.
      webSocket.request(1);
      // Null means the data may be reused at once; it has already been copied into text.
      return null;
    }

    /** The next message that holds the given text; the ones before it are dropped. */
    String await(String part) throws Exception {
      // Gives up after 15 s, polling in 200 ms steps. Messages that do not match are taken off the
      // queue and lost.
      long end = System.currentTimeMillis() + 15000;
      while (System.currentTimeMillis() < end) {
        String message = this.queue.poll(200, TimeUnit.MILLISECONDS);
        if (message != null && message.contains(part)) {
          return message;
        }
      }
      // fail always throws; the return is only there for the String result type.
      return fail("no message with " + part);
    }

  }

}
