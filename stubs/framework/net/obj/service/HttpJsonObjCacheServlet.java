// Stand-in for the maker's service framework: the JSON command, obj-protocol and WebSocket base of the servlet.
package net.obj.service;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;
import javax.websocket.CloseReason;
import javax.websocket.Session;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import com.google.gson.Gson;

import de.mibetix.catalog.Catalog;
import net.obj.task.AbstractTask;
import net.obj.transaction.Cache;
import net.obj.transaction.TransactException;
import net.obj.transaction.Transaction;
import net.obj.transaction.XMLData;
import net.rl.obj.json.transaction.ErrorMessage;
import net.rl.obj.json.transaction.IBackupScheduler;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.ISalesInvLockHandler;
import net.rl.obj.json.transaction.ISalesInvLockProvider;
import net.obj.task.ITaskProvider;
import de.mibetix.pos.interfaces.ICRSSessionProvider;
import net.spa.common.beans.ICheckRights;
import net.spa.common.beans.PageConfig;

public abstract class HttpJsonObjCacheServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Tomcat makes a new instance of the servlet class for every WebSocket connection: only a static manager
   * lets those instances reach the one that init built.
   */
  protected static WSManager wsManager;

  private String name;

  private Cache cache;

  private Vector<ITransactionListener> transactionListeners = new Vector<ITransactionListener>();

  public interface ITransactionListener {

    void transactionExecuted(Transaction t);

  }

  public void setName(String name) {
    this.name = name;
  }

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      this.cache = this.createCache();
    }
    catch (TransactException e) {
      throw new ServletException(e);
    }
    this.log(this.name + " started");
  }

  protected abstract Cache createCache() throws TransactException;

  public Cache getCache() {
    return this.cache;
  }

  public String getProperty(String name) {
    String value = this.getServletConfig().getInitParameter(name);
    if (value == null) {
      value = this.getServletContext().getInitParameter(name);
    }
    return value;
  }

  public String getProperty(String name, String defaultValue) {
    String value = this.getProperty(name);
    return value != null ? value : defaultValue;
  }

  public int getIntProperty(String name, int defaultValue) {
    try {
      return Integer.parseInt(this.getProperty(name).trim());
    }
    catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public Connection getConnection(String dataSourceName) throws NamingException, SQLException {
    DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/" + dataSourceName);
    return ds.getConnection();
  }

  public void closeConnection(Connection c) {
    if (c != null) {
      try {
        c.close();
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  public void close(ResultSet r) {
    if (r != null) {
      try {
        r.close();
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  public void close(Statement s) {
    if (s != null) {
      try {
        s.close();
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  public void addTransactionListener(ITransactionListener listener) {
    this.transactionListeners.add(listener);
  }

  public void removeTransactionListener(ITransactionListener listener) {
    this.transactionListeners.remove(listener);
  }

  /**
   * Runs the transaction on a connection of datasource-name and hands it to every transaction listener.
   */
  public Object executeAgent(Transaction t) throws TransactException {
    Connection c = null;
    Object result = null;
    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      result = t.execute(c, this.cache);
    }
    catch (TransactException e) {
      throw e;
    }
    catch (Exception e) {
      throw new TransactException(e);
    }
    finally {
      this.closeConnection(c);
    }
    for (ITransactionListener listener : new Vector<ITransactionListener>(this.transactionListeners)) {
      listener.transactionExecuted(t);
    }
    return result;
  }

  /**
   * The WebSocket message that a transaction gives: none by default.
   */
  public String createWSMessage(Serializable o) {
    return null;
  }

  /**
   * An XML request (content type text/xml) goes to processXMLRequest.
   */
  protected boolean serviceXMLRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String contentType = request.getContentType();
    if (contentType == null || !contentType.startsWith("text/xml")) {
      return false;
    }
    String xml = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    this.processXMLRequest(request, new XMLData(xml), response);
    return true;
  }

  protected abstract void processXMLRequest(HttpServletRequest request, XMLData xmlData, HttpServletResponse response)
      throws IOException;

  public void backupDatabase(PrintWriter w, String fileName) {
    try {
      this.createImmediateBackupByXMLStructureTask(w, fileName).execute();
    }
    catch (Exception e) {
      w.println("Backup failed: " + e.getMessage());
    }
    w.flush();
  }

  public abstract ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w,
      String fileName);

  protected abstract LoginInfo authenticate(Integer userType, String userName, String password, String computerName)
      throws TransactException;

  protected abstract net.rl.obj.json.transaction.Session authenticate(String userName, String password)
      throws Exception;

  protected abstract net.rl.obj.json.transaction.Session authenticate(String userName, String password,
      String terminalCd, Integer drawerNo) throws Exception;

  protected abstract net.rl.obj.json.transaction.Session authenticate(String userName, String password, Integer id,
      String pin, String terminalCd, Integer drawerNo) throws Exception;

  public abstract AbstractHttpObjJsonServletResponder getServletResponder(HttpServletResponse response);

  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException {
    String obj = request.getParameter("obj");
    if (obj != null) {
      this.serviceObj(obj, request, response);
      return;
    }
    String cmd = request.getParameter("cmd");
    if (cmd == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    HttpSession httpSession = request.getSession();
    AbstractHttpObjJsonServletResponder responder = this.getServletResponder(response);
    try {
      Object result = null;
      if (cmd.equals("login")) {
        result = this.login(request);
        httpSession.setAttribute("session", result);
      }
      else if (httpSession.getAttribute("session") != null) {
        result = this.command(cmd, request, responder, httpSession);
      }
      if (result == null && httpSession.getAttribute("session") == null) {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      }
      else if (result != null) {
        responder.respond(result);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      ErrorMessage errorMessage = new ErrorMessage();
      errorMessage.setMessage(e.getMessage());
      responder.respond(errorMessage);
    }
  }

  private net.rl.obj.json.transaction.Session login(HttpServletRequest request) throws Exception {
    String user = request.getParameter("user");
    String password = request.getParameter("password");
    String terminal = request.getParameter("terminal");
    String drawer = request.getParameter("drawer");
    Integer drawerNo = drawer != null ? Integer.valueOf(drawer) : null;
    if (request.getParameter("id") != null) {
      return this.authenticate(user, password, Integer.valueOf(request.getParameter("id")),
          request.getParameter("pin"), terminal, drawerNo);
    }
    if (terminal != null) {
      return this.authenticate(user, password, terminal, drawerNo);
    }
    return this.authenticate(user, password);
  }

  /**
   * A command of a logged-in session: the name of the responder method it calls. Void methods answer nothing.
   */
  private Object command(String cmd, HttpServletRequest request, AbstractHttpObjJsonServletResponder responder,
      HttpSession httpSession) throws Exception {
    if (cmd.equals("setLock") || cmd.equals("switchLock") || cmd.equals("removeLock")) {
      ISalesInvLockHandler lockHandler = ((ISalesInvLockProvider) responder).getSalesInvLockHandler();
      lockHandler.removeLocks(new Date(System.currentTimeMillis() - httpSession.getMaxInactiveInterval() * 1000L));
      Integer salesInvId = Integer.valueOf(request.getParameter("salesInvId"));
      if (cmd.equals("setLock")) {
        return Boolean.valueOf(lockHandler.setLock(httpSession.getId(), salesInvId));
      }
      if (cmd.equals("switchLock")) {
        lockHandler.switchLock(httpSession.getId(), salesInvId);
      }
      else {
        lockHandler.removeLock(httpSession.getId(), salesInvId);
      }
      return Boolean.TRUE;
    }
    IBackupScheduler backupScheduler = (IBackupScheduler) responder;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    switch (cmd) {
      case "checkRights":
        String page = request.getParameter("page");
        return ((ICheckRights) responder).checkRights(page, new PageConfig(page),
            (net.rl.obj.json.transaction.Session) httpSession.getAttribute("session"));
      case "getTaskStatusList":
        return ((ITaskProvider) responder).getTaskStatusList();
      case "getCRSSession":
        return ((ICRSSessionProvider) responder).getCRSSession();
      case "scheduleXMLBackup":
        backupScheduler.scheduleXMLBackup();
        return null;
      case "loadBackupList":
        return backupScheduler.loadBackupList(dateFormat.parse(request.getParameter("date")));
      case "loadBackupFile":
        backupScheduler.loadBackupFile(responder, request.getParameter("id"));
        return null;
      case "loadEsafeTseTarList":
        return backupScheduler.loadEsafeTseTarList(dateFormat.parse(request.getParameter("date")));
      case "loadEsafeTseTarFile":
        backupScheduler.loadEsafeTseTarFile(responder, request.getParameter("id"));
        return null;
      case "loadTseTarFile":
        backupScheduler.loadTseTarFile();
        return null;
      case "loadLocalTseTarList":
        return backupScheduler.loadLocalTseTarList(dateFormat.parse(request.getParameter("date")));
      case "loadLocalTseTarFile":
        backupScheduler.loadLocalTseTarFile(responder, request.getParameter("name"), request.getParameter("path"));
        return null;
      case "scheduleTseTarBackup":
        backupScheduler.scheduleTseTarBackup(request.getParameter("path"));
        return null;
      default:
        throw new TransactException(10, "unknown cmd " + cmd);
    }
  }

  /**
   * The obj protocol: login, Java-serialized transactions for logged-in sessions, logout.
   */
  private void serviceObj(String obj, HttpServletRequest request, HttpServletResponse response) throws IOException {
    HttpSession httpSession = request.getSession();
    Object result = null;
    try {
      if (obj.equals("login")) {
        result = this.authenticate(Integer.valueOf(request.getParameter("userType")), request.getParameter("user"),
            request.getParameter("password"), request.getParameter("computer"));
        httpSession.setAttribute("loginInfo", result);
      }
      else if (obj.equals("execute") && httpSession.getAttribute("loginInfo") != null) {
        ObjectInputStream in = new ObjectInputStream(request.getInputStream());
        result = this.executeAgent((Transaction) in.readObject());
      }
      else if (obj.equals("logout")) {
        httpSession.invalidate();
        return;
      }
      if (result == null && httpSession.getAttribute("loginInfo") == null) {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return;
      }
    }
    catch (Exception e) {
      result = e instanceof TransactException ? e : new TransactException(e);
    }
    response.setContentType("application/x-java-serialized-object");
    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
    out.writeObject(result);
    out.flush();
  }

  public void destroy() {
    this.transactionListeners.clear();
    super.destroy();
  }

  /**
   * The open WebSocket sessions of the endpoint; as transaction listener it sends createWSMessage(t) to all of them.
   */
  public static class WSManager implements ITransactionListener {

    private HttpJsonObjCacheServlet servlet;

    private Vector<Session> sessions = new Vector<Session>();

    public WSManager(HttpJsonObjCacheServlet servlet) {
      this.servlet = servlet;
    }

    public void openWSInstance(Session session) {
      this.sessions.add(session);
    }

    public void messageWSInstance(Session session, String message) {
    }

    public void errorWSInstance(Session session, Throwable t) {
      this.sessions.remove(session);
    }

    public void closeWSInstance(Session session, CloseReason reason) {
      this.sessions.remove(session);
    }

    public void send(String message) {
      for (Session session : new Vector<Session>(this.sessions)) {
        try {
          synchronized (session) {
            session.getBasicRemote().sendText(message);
          }
        }
        catch (Exception e) {
          this.sessions.remove(session);
        }
      }
    }

    public void transactionExecuted(Transaction t) {
      String message = this.servlet.createWSMessage(t);
      if (message != null) {
        this.send(message);
      }
    }

    public void shutdown() {
      for (Session session : new Vector<Session>(this.sessions)) {
        try {
          session.close();
        }
        catch (IOException e) {
        }
      }
      this.sessions.clear();
    }

  }

  /**
   * Writes the answers of the JSON commands.
   */
  public abstract static class AbstractHttpObjJsonServletResponder implements IResponder {

    private HttpJsonObjCacheServlet servlet;

    private HttpServletResponse response;

    public AbstractHttpObjJsonServletResponder(HttpJsonObjCacheServlet servlet, HttpServletResponse response) {
      this.servlet = servlet;
      this.response = response;
    }

    public void respond(Object o) throws IOException {
      this.response.setContentType("application/json;charset=UTF-8");
      PrintWriter w = this.response.getWriter();
      w.print(new Gson().toJson(o));
      w.flush();
    }

    public OutputStream getResponseStream(String contentType) throws IOException {
      this.response.setContentType(contentType);
      return this.response.getOutputStream();
    }

    public String getProperty(String name) {
      return this.servlet.getProperty(name);
    }

  }

  /**
   * Writes every table of the catalog with its rows as XML into backup-dir, then hands the file to transferBackup.
   */
  public abstract static class BackupByXMLStructureTask extends AbstractTask {

    protected HttpJsonObjCacheServlet servlet;

    public BackupByXMLStructureTask(HttpJsonObjCacheServlet servlet) {
      super("BackupByXMLStructureTask");
      this.servlet = servlet;
    }

    protected String getFileName() {
      return "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date()) + ".xml";
    }

    protected abstract Catalog getCatalog(Connection c);

    protected void transferBackup(File f) {
    }

    public int getKind() {
      return 1;
    }

    public void execute() throws Exception {
      File dir = new File(this.servlet.getProperty("backup-dir"));
      dir.mkdirs();
      File f = new File(dir, this.getFileName());
      Connection c = this.servlet.getConnection(this.servlet.getProperty("datasource-name"));
      OutputStream out = new java.io.FileOutputStream(f);
      try {
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        w.writeStartDocument("UTF-8", "1.0");
        w.writeStartElement("database");
        for (String table : this.getCatalog(c).getTableNames()) {
          w.writeStartElement("table");
          w.writeAttribute("name", table);
          Statement s = c.createStatement();
          try {
            ResultSet r = s.executeQuery("select * from " + table);
            ResultSetMetaData md = r.getMetaData();
            while (r.next()) {
              w.writeStartElement("row");
              for (int i = 1; i <= md.getColumnCount(); i++) {
                if (r.getObject(i) != null) {
                  w.writeStartElement(md.getColumnName(i));
                  w.writeCharacters(r.getString(i));
                  w.writeEndElement();
                }
              }
              w.writeEndElement();
            }
          }
          finally {
            s.close();
          }
          w.writeEndElement();
        }
        w.writeEndElement();
        w.writeEndDocument();
        w.close();
      }
      finally {
        out.close();
        this.servlet.closeConnection(c);
      }
      this.transferBackup(f);
    }

  }

  /**
   * The XML backup under a given file name, run at once, reported on the given writer.
   */
  public abstract static class ImmediateBackupByXMLStructureTask extends BackupByXMLStructureTask {

    private PrintWriter w;

    private String fileName;

    public ImmediateBackupByXMLStructureTask(HttpJsonObjCacheServlet servlet, PrintWriter w, String fileName) {
      super(servlet);
      this.w = w;
      this.fileName = fileName;
    }

    protected String getFileName() {
      return this.fileName;
    }

    protected void transferBackup(File f) {
      this.w.println("Backup written: " + f.getPath() + " (" + f.length() + " bytes)");
    }

  }

  /**
   * Reads its stream no faster than the given bytes per second.
   */
  public static class SlowInputStream extends FilterInputStream {

    private int bytesPerSecond;

    private long start = System.currentTimeMillis();

    private long count;

    public SlowInputStream(InputStream in, int bytesPerSecond) {
      super(in);
      this.bytesPerSecond = bytesPerSecond;
    }

    private void throttle() throws IOException {
      long due = this.start + this.count * 1000L / this.bytesPerSecond;
      long wait = due - System.currentTimeMillis();
      if (wait > 0) {
        try {
          Thread.sleep(wait);
        }
        catch (InterruptedException e) {
          throw new IOException(e);
        }
      }
    }

    public int read() throws IOException {
      this.throttle();
      int b = super.read();
      if (b >= 0) {
        this.count++;
      }
      return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      this.throttle();
      int n = super.read(b, off, Math.min(len, Math.max(1, this.bytesPerSecond / 10)));
      if (n > 0) {
        this.count += n;
      }
      return n;
    }

  }

}
