/*
 * Runs a point-of-sale satellite server as a servlet and WebSocket endpoint on top of
 * HttpJsonObjCacheServlet. init builds the rating engine, a task scheduler, the WebSocket manager,
 * an optional pay polling thread and the receipt lock, and it queues two start-up tasks; destroy
 * tears these down in a fixed order. HTTP requests pass through service, which handles a few cmd
 * and reset parameters itself and hands the rest to serviceXMLRequest and then the superclass.
 * Backup and TSE tasks run on the shared scheduler and report progress as JSON over the WebSocket
 * through PosNotificationTask. Outbound calls go to the esafe API with a bearer token from the
 * xauth login, to the tse-url or trust-url device service, to the pay service and to the CRS
 * login, and the responders from getServletResponder expose these operations to JSON requests.
 */
package net.mibetix.pos.satellite.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import de.obj.db.task.BackupByDerbyFreezeTask;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;
import de.mibetix.db.RestoreByXMLStructure;
import de.mibetix.esafe.beans.TPosBackupUpload;
import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pos.beans.EmployeeContract;
import de.mibetix.pos.beans.PosEsafe;
import de.mibetix.pos.cache.PosCache;
import de.mibetix.pos.db.replication.RepStoreVRSalesInv;
import de.mibetix.pos.db.transactions.CRSSettings;
import de.mibetix.pos.db.transactions.TCancelSalesInv;
import de.mibetix.pos.db.transactions.TCheckPermissions;
import de.mibetix.pos.db.transactions.TSalesPaymentProcess;
import de.mibetix.pos.db.transactions.TUpdateEcashTransaction;
import de.mibetix.pos.interfaces.ICRSSessionProvider;
import de.mibetix.pos.rating.IRatingEngineProvider;
import de.mibetix.pos.rating.IServletProvider;
import de.mibetix.pos.rating.PosRatingEngine;
import de.mibetix.xml.client.XMLOnlineClient;
import de.mibetix.xml.client.XMLOnlineException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import net.obj.client.HttpObjClient;
import net.obj.client.IObjEventListener;
import net.obj.client.ObjEvent;
import net.obj.rest.client.GsonUTCDateAdapter;
import net.obj.rest.client.JsonDate;
import net.obj.rest.client.RestClient;
import net.obj.service.HttpJsonObjCacheServlet;
import net.obj.service.LoginInfo;
import net.obj.task.AbstractTask;
import net.obj.task.AbstractTaskScheduler;
import net.obj.task.INotificationTask;
import net.obj.task.ITask;
import net.obj.task.ITaskProvider;
import net.obj.task.NotificationTyp;
import net.obj.task.TaskInfo;
import net.obj.transaction.Cache;
import net.obj.transaction.ICrsProvider;
import net.obj.transaction.ITrustProvider;
import net.obj.transaction.TDelete;
import net.obj.transaction.TInsert;
import net.obj.transaction.TUpdate;
import net.obj.transaction.TransactException;
import net.obj.transaction.Transaction;
import net.obj.transaction.TseResponse;
import net.obj.transaction.XMLData;
import net.obj.util.Utils;
import net.rl.obj.json.beans.EsafeBackupList;
import net.rl.obj.json.beans.EsafeEntry;
import net.rl.obj.json.transaction.ErrorMessage;
import net.rl.obj.json.transaction.IBackupScheduler;
import net.rl.obj.json.transaction.IMessageHandler;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.ISalesInvLockHandler;
import net.rl.obj.json.transaction.ISalesInvLockProvider;
import net.spa.common.beans.ICheckRights;
import net.spa.common.beans.PageConfig;
import net.mibetix.pos.satellite.service.client.IWebSocketClientListener;
import net.mibetix.pos.satellite.service.client.WebSocketClient;
import net.mibetix.tools.StationPath;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

@ServerEndpoint("/satellitews")
public class Servlet extends HttpJsonObjCacheServlet implements IServletProvider, ITrustProvider, ITaskProvider, ICrsProvider, IMessageHandler {

  private static final long serialVersionUID = 1L;

  /**
   * Created and started in init and shut down in destroy; handed to responders through
   * getRatingEngine, so it is null before init and after destroy.
   */
  private PosRatingEngine ratingEngine;

  /**
   * Null until init and again after destroy; while it is null, addTask throws and
   * getTaskStatusList returns null. PosNotificationTask reads it on every update.
   */
  private PosTaskScheduler posTaskScheduler = null;

  /**
   * Cached CRS session id shared by both getCRSSessionString overloads, which synchronize on this
   * servlet so only one login or check runs at a time; null means the next call logs in again.
   */
  private String crsSessionId = null;

  /**
   * Only created when pay-ws-uri is non-blank, so destroy must null-check it.
   */
  private PayThread payThread;
 
  public static final String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  /**
   * Parses the timestamp part of TSE tar file names. SimpleDateFormat keeps mutable state, so
   * parseFileIdFromFilename synchronizes on this instance when several tasks parse at once; the
   * pattern matches the one downloadTseTarFile uses to name the files it writes.
   */
  private SimpleDateFormat sdf_tseFileTimeId = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

  /**
   * Receipt lock returned by the responder as the ISalesInvLockHandler; created in init with this
   * servlet as its message handler and cleaned up in destroy.
   */
  private BonLock bonLock = null;

  /**
   * Scheduler thread for the background tasks; its createTasks adds nothing, so it runs only the
   * tasks that init and addTask hand it.
   */
  private class PosTaskScheduler extends AbstractTaskScheduler {

    private long startLogFileDeletionTs = System.currentTimeMillis();

    private long lastTaskStatusCheck = System.currentTimeMillis();

    public void createTasks() {
    }

  }

  /**
   * Queues a task on the scheduler; called before init or after destroy it throws instead of
   * dropping the task, and callers such as scheduleCreateTseTarTask and the responder pass that
   * exception on.
   */
  public void addTask(ITask task) throws Exception {
    if (posTaskScheduler != null) {
      posTaskScheduler.addTask(task);
    }
    else {
      throw new Exception("no task scheduler");
    }
  }

  public Vector<TaskInfo> getTaskStatusList() throws Exception {
    if (posTaskScheduler != null) {
      return posTaskScheduler.getTaskInfos();
    }
    else {
      return null;
    }
  }

  /**
   * Joins the catalina.base system property with logs; if the property is unset, string
   * concatenation makes the path begin with the text null.
   */
  public String getTomcatLogDirectory() {
    return System.getProperty("catalina.base") + File.separator + "logs";
  }

  @SuppressWarnings("unused")
  private class FileDeleteByTimestampFromDirectory implements ITask {

    private String directoryPath;

    private Date deleteBeforeTs;

    public FileDeleteByTimestampFromDirectory(String directoryPath, Date deleteBeforeTs) {
      this.deleteBeforeTs = deleteBeforeTs;
      this.directoryPath = directoryPath;
    }

    /**
     * A null path or a path that is not a directory deletes nothing. Any exception, such as one
     * from a null cutoff or from listFiles returning null, is printed and ends the loop early. The
     * boolean returned by delete is not checked, so a file that cannot be deleted is skipped
     * silently.
     */
    private void deleteFiles() {
      try {
        if (this.directoryPath != null) {
          File f = new File(this.directoryPath);
          if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (File file : files) {
              if (file.lastModified() < this.deleteBeforeTs.getTime() && file.isFile()) {
                file.delete();
              }
            }
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public int getKind() {
      return 120;
    }

    public void execute() throws Exception {
      deleteFiles();
    }

    @Override
    public String getTaskIdentifier() {
      return "FileDeleteByTimestampFromDirectory";
    }

    @Override
    public void setNotificationTask(INotificationTask notificationTask) {
    }

    public void setStop(boolean b) {
    }

    public boolean isStop() {
      return false;
    }

    public TaskInfo getTaskInfo() {
      return null;
    }

  }

  /**
   * Turns scheduler and task progress into JSON notify messages and pushes them through the
   * message handler's sendWSMessage; init and the task factories pass this servlet as that
   * handler.
   */
  private class PosNotificationTask implements INotificationTask {

    IMessageHandler messageHandler;

    public PosNotificationTask(IMessageHandler msgHandler) {
      this.messageHandler = msgHandler;
    }

    /**
     * Sends the current status list without marking any task.
     */
    public void sendUpdate() {
      sendUpdate(null, null, null);
    }

    /**
     * Builds one notify message listing every task the scheduler knows, with its name, active and
     * feBlocking flags. Only the task whose name equals the notified task's name also gets the
     * type label and, if present, msg. An empty or null list sends nothing. Any failure, including
     * sendWSMessage throwing when there is no WebSocket manager, is only printed. Example: tasks A
     * and B with notifiedTaskInfo B and ERROR give A plain and B with type and msg.
     */
    public void sendUpdate(NotificationTyp notificationType, String notification, TaskInfo notifiedTaskInfo) {
      try {
        Vector<TaskInfo> taskInfos = posTaskScheduler.getTaskInfos();
        if (taskInfos != null && taskInfos.size() > 0) {
          JsonObject result = new JsonObject();
          result.addProperty("notify", "update_task_status");
          JsonArray tasks = new JsonArray();
          for (TaskInfo taskInfo : taskInfos) {
            JsonObject task = new JsonObject();
            task.addProperty("name", taskInfo.getTaskNm());
            task.addProperty("active", taskInfo.isActive());
            if (notifiedTaskInfo != null && notificationType != null
                && taskInfo.getTaskNm().equals(notifiedTaskInfo.getTaskNm())) {
              task.addProperty("type", notificationType.getLable());
              if (notification != null) {
                task.addProperty("msg", notification);
              }
            }
            task.addProperty("feBlocking", taskInfo.isFeBlocking());
            tasks.add(task);
          }
          result.add("tasks", tasks);
          messageHandler.sendWSMessage(result.toString());
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Built by string concatenation; active is sent as a quoted string here, while sendUpdate
     * sends a JSON boolean, so clients must accept both forms.
     */
    public void sendStart(TaskInfo taskInfo) {
      try {
        String msg = "{\"notify\": \"start_task_status\" , ";
        msg += " \"task\" : ";
        msg += "{";
        msg += " \"name\" : " + "\"" + taskInfo.getTaskNm() + "\",";
        msg += " \"active\" : " + "\"" + taskInfo.isActive() + "\"";
        msg += "}";
        msg += "}";
        messageHandler.sendWSMessage(msg);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * The finish message carries only the notify key; nothing from the taskInfo argument goes into
     * it.
     */
    public void sendFinish(TaskInfo taskInfo) {
      try {
        String msg = "{\"notify\": \"finish_task_status\" " + " ";
        msg += "}";
        messageHandler.sendWSMessage(msg);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Scheduler task that asks the TSE service to write a backup tar for one client into a
   * directory; it reports failures through sendUpdate and marks itself frontend-blocking in
   * getTaskInfo.
   */
  public class PosCreateTseTarTask extends AbstractTask {

    String tseClientId;

    String directory;

    String tseUrl;

    String trustUrl;

    public PosCreateTseTarTask(String tseClientId, String directory, String tseUrl, String trustUrl) {
      super("PosCreateTseTarTask");
      this.tseClientId = tseClientId;
      this.directory = directory;
      this.tseUrl = tseUrl;
      this.trustUrl = trustUrl;
    }

    @Override
    public int getKind() {
      return 10;
    }

    /**
     * Prefers tse-url, treating a blank value like a missing one, and falls back to trust-url; the
     * form posts clientId and directory to /tse/backup. A non-200 status returns null with no
     * notification, while a null body or an HTTP or I/O exception sends the error update. The
     * trimmed body returned on success is discarded by execute.
     */
    public String downloadTseTarFile() throws Exception {

      try {
        String url = tseUrl;
        if (url != null && url.trim().isEmpty()) {
          url = null;
        }
        if (url == null) {
          url = trustUrl;
        }
        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod(url + "/tse/backup");
        method.setRequestBody(new NameValuePair[] { new NameValuePair("clientId", tseClientId),
            new NameValuePair("directory", directory) });
        // no automatic retries
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
        int statusCode = client.executeMethod(method);
        if (statusCode != HttpStatus.SC_OK) {
          return null;
        }
        String s = method.getResponseBodyAsString();
        if (s != null) {
          s = s.trim();
          return s;
        }
        else {
          sendUpdate(NotificationTyp.ERROR, "-Tse Tar Generierung fehlgeschlagen!");
        }
      }
      catch (HttpException e) {
        sendUpdate(NotificationTyp.ERROR, "-Tse Tar Generierung fehlgeschlagen!");
        e.printStackTrace();
      }
      catch (IOException e) {
        sendUpdate(NotificationTyp.ERROR, "-Tse Tar Generierung fehlgeschlagen!");
        e.printStackTrace();
      }
      return null;
    }

    public TaskInfo getTaskInfo() {
      TaskInfo taskInfo = new TaskInfo(getTaskIdentifier(), getTaskNm());
      taskInfo.setFeBlocking(true);
      return taskInfo;
    }

    /**
     * Exceptions other than the two I/O types caught inside downloadTseTarFile are reported here,
     * so they do not reach the scheduler.
     */
    public void execute() throws Exception {
      try {
        downloadTseTarFile();
      }
      catch (Exception e) {
        sendUpdate(NotificationTyp.ERROR, "-Tse Tar Generierung fehlgeschlagen!");
        e.printStackTrace();
      }
    }

  }

  /**
   * Reads tse-url and trust-url at creation, so a later property change only affects tasks created
   * afterwards.
   */
  private PosCreateTseTarTask createTseTarTask(String tseClientId, String directory) {
    PosCreateTseTarTask task = new PosCreateTseTarTask(tseClientId, directory, getProperty("tse-url"),
        getProperty("trust-url"));
    task.setNotificationTask(createPosNotificationTask());
    return task;
  }

  public void scheduleCreateTseTarTask(String tseClientId, String directory) throws Exception {
    addTask(createTseTarTask(tseClientId, directory));
  }

  /**
   * Worker that pulls pending pay transactions from the pay service, applies each one locally and
   * then archives it on the service; the WebSocket client to pay-ws-uri only serves to wake the
   * loop early.
   */
  public class PayThread extends Thread implements IWebSocketClientListener {

    private WebSocketClient client;

    private boolean stop;

    private Vector<PayTransaction> queue = new Vector<PayTransaction>();

    /**
     * The client is started and then this thread is registered as its listener; open and message
     * events only wake the loop, which also polls on its own every 60 seconds.
     */
    public PayThread(String uriString) {
      client = new WebSocketClient(uriString);
      client.start();
      client.addListener(this);
    }

    @Override
    public void run() {
      // Each pass waits up to 60 seconds while the queue is empty, then, unless stopped, fetches
      // one transaction from the service. A null fetch result is queued too and comes out as a
      // null transaction that is skipped. The remote calls run outside the queue lock, so wake-ups
      // from processMessage are not blocked by them.
      while (!stop) {
        PayTransaction transaction = null;
        synchronized (queue) {
          if (queue.isEmpty()) {
            try {
              // Woken early by processOpen, by processMessage with results-available or by
              // shutdown; an interrupt is ignored and the loop goes on.
              queue.wait(60000);
            }
            catch (InterruptedException e1) {
            }
            if (!stop) {
              if (queue.isEmpty()) {
                queue.add(loadTransaction());
              }
            }
          }
          if (queue.size() > 0) {
            transaction = queue.remove(0);
          }
        }
        // Checked after leaving the lock so a transaction taken just before shutdown is not
        // stored.
        if (stop) {
          break;
        }
        if (transaction != null) {
          try {
            storeTransaction(transaction);
          }
          catch (Exception cause) {
            cause.printStackTrace();
          }
          catch (Error cause) {
            cause.printStackTrace();
          }
        }
      }
    }

    /**
     * Posts tenant-no (default 0) and pos-cd to pay-service-next-path; the port defaults to 8080.
     * The response map is keyed by HTTP status, so only a body stored under 200 is parsed into the
     * returned transaction. Any other status, a thrown exception or a JSON syntax error gives
     * null.
     */
    private PayTransaction loadTransaction() {
      LinkedHashMap<Integer, String> response = null;
      try {
        PayTransaction payTransaction = new PayTransaction();
        payTransaction.setTenantNo(getIntProperty("tenant-no", 0));
        payTransaction.setPosCd(getProperty("pos-cd"));
        RestClient client = new RestClient(getProperty("pay-service-protocol"), getProperty("pay-service-host"),
            getIntProperty("pay-service-port", 8080), getProperty("pay-service-user"),
            getProperty("pay-service-password"));
        response = client.post(getProperty("pay-service-next-path"), payTransaction);
      }
      catch (Exception cause) {
        cause.printStackTrace();
      }
      catch (Error cause) {
        cause.printStackTrace();
      }
      finally {
        // Evaluated in finally so the parse runs on both the normal and the caught-exception path;
        // after an exception response is still null and the method returns null.
        if (response != null && response.containsKey(new Integer(HttpServletResponse.SC_OK))) {
          Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();
          PayTransaction payResponse = null;
          try {
            payResponse = gson.fromJson(response.get(new Integer(HttpServletResponse.SC_OK)), PayTransaction.class);
          }
          catch (JsonSyntaxException jsex) {
            jsex.printStackTrace();
            return null;
          }
          return payResponse;
        }
      }
      return null;
    }

    /**
     * Applies the transaction locally through TUpdateEcashTransaction first. Only when that
     * succeeds is its id posted to pay-service-archive-path, so a failed local update leaves the
     * transaction unarchived on the service. The archive reply is only logged.
     */
    private void storeTransaction(PayTransaction transaction) {
      LinkedHashMap<Integer, String> response = null;
      TUpdateEcashTransaction uet = new TUpdateEcashTransaction();
      uet.setPayTransaction(transaction);
      try {
        // createWSMessage has a case that turns this transaction type into an
        // ecash_transaction_pay_result notification.
        executeAgent(uet);
      }
      catch (TransactException tex) {
        tex.printStackTrace();
        return;
      }
      try {
        PayTransaction payTransaction = new PayTransaction();
        payTransaction.setTenantNo(getIntProperty("tenant-no", 0));
        payTransaction.setPosCd(getProperty("pos-cd"));
        payTransaction.setTransactionId(transaction.getTransactionId());
        RestClient client = new RestClient(getProperty("pay-service-protocol"), getProperty("pay-service-host"),
            getIntProperty("pay-service-port", 8080), getProperty("pay-service-user"),
            getProperty("pay-service-password"));
        response = client.post(getProperty("pay-service-archive-path"), payTransaction);
      }
      catch (Exception cause) {
        cause.printStackTrace();
      }
      catch (Error cause) {
        cause.printStackTrace();
      }
      finally {
        System.out.println("storetransaction = " + response);
        if (response != null && response.containsKey(new Integer(HttpServletResponse.SC_OK))) {
          Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();
          PayTransaction payResponse = null;
          try {
            payResponse = gson.fromJson(response.get(new Integer(HttpServletResponse.SC_OK)), PayTransaction.class);
          }
          catch (JsonSyntaxException jsex) {
            jsex.printStackTrace();
          }
          if (payResponse != null) {
            System.out.println("Pay (" + payResponse.getTransactionId() + ") FINISHED!");
          }
        }
      }
    }

    /**
     * A freshly opened connection wakes the loop, so pending transactions are fetched without
     * waiting for the timeout.
     */
    @Override
    public void processOpen(Session session) {
      synchronized (queue) {
        queue.notifyAll();
      }
    }

    /**
     * Only the exact text results-available wakes the loop; any other message is ignored, and a
     * null message would throw here.
     */
    @Override
    public void processMessage(String message) {
      synchronized (queue) {
        if (message.equals("results-available")) {
          queue.notifyAll();
        }
      }
    }

    @Override
    public void processError(Throwable t) {
    }

    @Override
    public void processClose(CloseReason reason) {
    }

    /**
     * Sets stop, detaches and shuts the WebSocket client, then notifies the queue so a waiting run
     * loop exits at once instead of after its timeout.
     */
    public void shutdown() {
      this.stop = true;
      if (this.client != null) {
        this.client.removeListener(this);
        this.client.shutdown();
        this.client = null;
      }
      synchronized (this.queue) {
        this.queue.notifyAll();
      }
    }

  }

  /**
   * createTables and createKeys cast getCache to PosCache, which holds because of this override.
   */
  @Override
  protected Cache createCache() throws TransactException {
    return new PosCache();
  }

  /**
   * super.init runs first so configuration properties are available to everything built
   * afterwards. The scheduler must exist before the two tasks at the end are added, and the
   * WebSocket manager is registered as a transaction listener before they are queued. Tenant,
   * company, department and business-unit numbers default to 0 for the rating engine.
   */
  public void init(ServletConfig config) throws ServletException {
    this.setName("PosServlet");
    super.init(config);

    this.ratingEngine = new PosRatingEngine(this, new Integer(this.getIntProperty("tenant-no", 0)),
        this.getProperty("pos-cd"), new Integer(this.getIntProperty("company-no", 0)), new Integer(
            this.getIntProperty("department-no", 0)), new Integer(this.getIntProperty("businessunit-no", 0)));
    this.ratingEngine.setName("RatingEngine");
    this.ratingEngine.start();

    this.posTaskScheduler = new PosTaskScheduler();
    this.posTaskScheduler.setName("PosTaskScheduler");
    this.posTaskScheduler.setNotificationTask(new PosNotificationTask(this));
    this.posTaskScheduler.start();

    this.wsManager = new WSManager(this);
    super.addTransactionListener(wsManager);

    // A missing or blank pay-ws-uri leaves payThread null, so no pay polling happens.
    if (this.getProperty("pay-ws-uri") != null && !this.getProperty("pay-ws-uri").trim().isEmpty()
        && !this.getProperty("pay-ws-uri").isEmpty()) {
      this.payThread = new PayThread(this.getProperty("pay-ws-uri"));
      this.payThread.setName("PayThreadSatellite");
      this.payThread.start();
    }

    this.bonLock = new BonLock();
    this.bonLock.setMessageHandler(this);

    // Queued at start-up: a task that writes the esafe station codes to the database, then an XML
    // backup that is uploaded to esafe.
    this.posTaskScheduler.addTask(this.new StoreEsafeConfigToDB("StoreEsafeConfigToDB"));
    this.posTaskScheduler.addTask(createBackupByXMLStructureTask());

  }

  /**
   * Each WebSocket callback forwards to the manager; events that arrive before init or after
   * destroy, while wsManager is null, are dropped.
   */
  @OnOpen
  public void onOpen(Session session) {
    if (this.wsManager != null) {
      this.wsManager.openWSInstance(session);
    }
  }

  @OnMessage
  public void onMessage(Session session, String message) {
    if (this.wsManager != null) {
      this.wsManager.messageWSInstance(session, message);
    }
  }

  @OnError
  public void onError(Session session, Throwable t) {
    if (this.wsManager != null) {
      this.wsManager.errorWSInstance(session, t);
    }
  }

  @OnClose
  public void onClose(Session session, CloseReason reason) {
    if (this.wsManager != null) {
      this.wsManager.closeWSInstance(session, reason);
    }
  }

  /**
   * Maps selected transactions to notify messages: stored receipts give revenue_changed with the
   * receipt time as scope, payment processes only at level 3, cancellations always, and inserts,
   * updates or deletes of employee contracts; ecash updates give a pay-result message. Every other
   * object, including unmatched transactions and bytes, goes to the superclass. Example: a
   * TSalesPaymentProcess at level 2 falls through to super.createWSMessage.
   */
  public String createWSMessage(Serializable o) {
    if (o != null) {
      if (o instanceof Transaction) {
        if (o instanceof RepStoreVRSalesInv) {
          RepStoreVRSalesInv vr = (RepStoreVRSalesInv) o;
          Date d = vr.getVrSalesInv().getSalesInv().getSalesInvTs();
          // The Date is embedded in its toString form, not as a number or ISO text.
          return "{\"notify\": \"revenue_changed\", \"scope\": \"" + d + "\"}";
        }
        else if (o instanceof TSalesPaymentProcess) {
          TSalesPaymentProcess process = (TSalesPaymentProcess) o;
          if (process.getLevel() != null && process.getLevel().intValue() == 3) {
            return "{\"notify\": \"revenue_changed\"}";
          }
        }
        else if (o instanceof TUpdateEcashTransaction) {
          TUpdateEcashTransaction tr = (TUpdateEcashTransaction) o;
          // Missing receipt ids are sent as -1 through coalesce. transaction-type, card type and
          // timeout are inserted unquoted, so their text must itself be valid JSON; a null prints
          // as null.
          return "{\"notify\": \"ecash_transaction_pay_result\"" + ", \"transaction-id\": \""
              + tr.getPayTransaction().getTransactionId() + "\"" + " , \"terminal-cd\": \""
              + tr.getPayTransaction().getTerminalCd() + "\"" + " " + " , \"transaction-type\": "
              + tr.getPayTransaction().getTransactionType() + ", \"sales_inv_id\": \"" + Utils.coalesce(tr.getSalesInvId(), new Integer(-1)) + "\""
              + " , \"d_sales_inv_id\": \"" + Utils.coalesce(tr.getDSalesInvId(), new Integer(-1)) + "\" "
              + " , \"transaction_state\": \"" + tr.getPayTransaction().getTransactionState() + "\" "
              + ", \"transaction_card_type\":" + tr.getPayTransaction().getCardType() + ""
              + ", \"transaction_timeout\":" + tr.getPayTransaction().getTransactionTimeout() + ""
              + "}";
        }
        else if (o instanceof TCancelSalesInv) {
          return "{\"notify\": \"revenue_changed\"}";
        }
        else if (o instanceof TInsert) {
          TInsert insert = (TInsert) o;
          if (insert.getRow() instanceof EmployeeContract) {
            return "{\"notify\": \"revenue_changed\"}";
          }
        }
        else if (o instanceof TUpdate) {
          TUpdate update = (TUpdate) o;
          if (update.getRow() instanceof EmployeeContract) {
            return "{\"notify\": \"revenue_changed\"}";
          }
        }
        else if (o instanceof TDelete) {
          TDelete delete = (TDelete) o;
          // For deletes the key object, not a row, is tested for the EmployeeContract type.
          if (delete.getKey() instanceof EmployeeContract) {
            return "{\"notify\": \"revenue_changed\"}";
          }
        }
      }
      else if (o instanceof Byte) {
      }
    }
    return super.createWSMessage(o);
  }

  /**
   * Creates all tables from the catalog held by the PosCache; SQL errors are only printed and do
   * not reach the caller.
   */
  private void createTables(Connection c, PrintWriter w) {
    Catalog catalog = ((PosCache) getCache()).getCatalog();
    try {
      catalog.createTables(c, 2, false, w);
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Indices are created before foreign keys; a failure in createIndices skips the foreign keys.
   */
  private void createKeys(Connection c, PrintWriter w) {
    Catalog catalog = ((PosCache) getCache()).getCatalog();
    try {
      catalog.createIndices(c, 2, false, w);
      catalog.createForeignKeys(c, 2, false, w);
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Loads the live schema named pos_db and drops views, indices, foreign keys and then tables, so
   * dependent objects are gone before the tables they refer to. The first failure stops the
   * remaining drops and is only printed.
   */
  private void dropDatabaseContent(Connection c, PrintWriter w) {
    JdbcCatalog jdbcCatalog = new JdbcCatalog();
    try {
      Catalog catalog = jdbcCatalog.load(c, 2,
        "pos_db");
      catalog.dropViews(c, 2, false, w);
      catalog.dropIndices(c, 2, false, w);
      catalog.dropForeignKeys(c, 2, false, w);
      catalog.dropTables(c, 2, false, w);
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Supplies connection, paths and output for the inherited freeze backup. The timestamp is taken
   * once in the constructor, so the month directory and the file name agree even if the task runs
   * later or across a month change.
   */
  public class PosBackupByDerbyFreezeTask extends BackupByDerbyFreezeTask {

    private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

    private SimpleDateFormat monthDirectory = new SimpleDateFormat("yyyy-MM");

    private Date date;

    public PosBackupByDerbyFreezeTask() {
      super();
      this.date = new Date();
    }

    protected Connection getConnection() throws Exception {
      return Servlet.this.getConnection(Servlet.this.getProperty("datasource-name"));
    }

    protected void closeConnection(Connection c) {
      Servlet.this.closeConnection(c);
    }

    protected String getBackupDir() {
      // Example: backup-dir D gives D/ followed by the year-month of the construction time.
      return Servlet.this.getProperty("backup-dir") + "/" + this.monthDirectory.format(this.date);
    }

    /**
     * Tenant number (default 0), an underscore, pos-cd and the timestamp are joined with no
     * separator between pos-cd and timestamp, then _freeze is appended; for tenant 7 and pos-cd K1
     * the name starts with 7_K1 and ends with _freeze.
     */
    protected String getFileName() {
      return Servlet.this.getIntProperty("tenant-no", 0) + "_" + Servlet.this.getProperty("pos-cd")
          + this.fileNameFormat.format(this.date) + "_freeze";
    }

    /**
     * Output goes to System.err; closePrintWriter only flushes, so the shared error stream is not
     * closed by the task.
     */
    protected PrintWriter getPrintWriter() {
      return new PrintWriter(System.err);
    }

    protected void closePrintWriter(PrintWriter w) {
      if (w != null) {
        w.flush();
      }
    }

    protected String getDataBaseLocation() {
      return Servlet.this.getProperty("databaseLocation");
    }

  }

  private INotificationTask createPosNotificationTask() {
    return new PosNotificationTask(this);
  }

  /**
   * XML structure backup that, when esafe-url is set, uploads the finished file through an
   * HttpObjClient session rather than the REST esafe API.
   */
  public class PosBackupByXMLStructureTask extends BackupByXMLStructureTask {

    public PosBackupByXMLStructureTask() {
      super(Servlet.this);
      setNotificationTask(createPosNotificationTask());
    }

    /**
     * Prefixes the inherited file name with the tenant number, an underscore and pos-cd.
     */
    protected String getFileName() {
      return Servlet.this.getIntProperty("tenant-no", 0) + "_" + Servlet.this.getProperty("pos-cd")
          + super.getFileName();
    }

    /**
     * Reads the schema named pos_db from the live connection; a load failure is printed and null
     * is returned to the inherited task.
     */
    protected Catalog getCatalog(Connection c) {
      JdbcCatalog jdbcCatalog = new JdbcCatalog();
      try {
        return jdbcCatalog.load(c, 2, "pos_db");
      }
      catch (Exception e1) {
        e1.printStackTrace();
        return null;
      }
    }

    /**
     * Uploads one file over an HttpObjClient session: start only logs in with this object as the
     * event listener, and the upload happens when the client reports an event of type 1. The
     * session is logged out after that attempt whether it succeeds or not.
     */
    private class Transfer implements IObjEventListener {

      private HttpObjClient c;

      private File file;

      private String url;

      private String uid;

      private String pwd;

      private String cn;

      public Transfer(File file, String url, String uid, String pwd, String cn) {
        this.c = new HttpObjClient();
        this.file = file;
        this.url = url;
        this.uid = uid;
        this.pwd = pwd;
        this.cn = cn;
      }

      public void start() {
        try {
          this.c.login(this, this.url, new Integer(1), this.uid, this.pwd, this.cn);
        }
        catch (TransactException e) {
          e.printStackTrace();
        }
      }

      public boolean hasInterestIn(ObjEvent e) {
        return true;
      }

      public void processObjEvent(ObjEvent e) {
        // hasInterestIn accepts everything, so this type test is the only gate; events of other
        // types do nothing.
        if (e.getType() == 1) {
          try {
            TPosBackupUpload t = new TPosBackupUpload();
            // The esafe station tenant is fixed at 1, while the context name embeds the configured
            // tenant-no as TG, tenant, a dash and pos-cd. File code and name are both the plain
            // file name, and the file timestamp is its last-modified time.
            t.getEsafeStation().setTenantNo(new Integer(1));
            t.getEsafeStation().setOwnerCd(Servlet.this.getProperty("esafe-owner-cd"));
            t.getEsafeStation().setSiteCd(Servlet.this.getProperty("esafe-site-cd"));
            t.getEsafeStation().setStationCd(Servlet.this.getProperty("esafe-station-cd"));
            t.setEsafeContextCd("pos-backup");
            t.setEsafeContextNm("TG" + Servlet.this.getProperty("tenant-no") + "-"
                + Servlet.this.getProperty("pos-cd"));
            t.setFileCd(this.file.getName());
            t.setFileName(this.file.getName());
            t.setFileTs(new Date(this.file.lastModified()));
            this.c.executeUpload(this.url, t, this.file);
          }
          catch (TransactException ex) {
            sendUpdate(NotificationTyp.ERROR, "EsafeUploadFailed");
            ex.printStackTrace();
          }
          finally {
            this.c.logout(this.url);
          }
        }
      }
    }

    protected void transferBackup(File f) {
      // if esafe is configured (url != null), the back-up file is uploaded to
      // the esafe server
      String url = Servlet.this.getProperty("esafe-url");
      if (url != null && !url.trim().isEmpty()) {
        // Credentials come from esafe-uid and esafe-pwd, and esafe-station-cd is passed as the
        // last login argument; a login error is only printed and no upload follows.
        Transfer transfer = new Transfer(f, url, Servlet.this.getProperty("esafe-uid"),
            Servlet.this.getProperty("esafe-pwd"), Servlet.this.getProperty("esafe-station-cd"));
        transfer.start();
      }
    }

  }

  /**
   * Always builds a new StationPath; missing properties simply become null parts of it.
   */
  public StationPath getStationPath() {
    String ownerCd = this.getProperty("esafe-owner-cd");
    String siteCd = this.getProperty("esafe-site-cd");
    String stationCd = this.getProperty("esafe-station-cd");
    return new StationPath(ownerCd, siteCd, stationCd);
  }

  /**
   * Checks the shared-users folder first and then the top-level folder; returns null when neither
   * exists, which leaves getUniqueId to use the launch-unique-id property.
   */
  public File getRootPath() throws IOException {
    File osxPath = new File("/Users/Shared/mibetix");
    if (osxPath.exists()) {
      return osxPath;
    }
    File defaultPath = new File("/mibetix");
    if (defaultPath.exists()) {
      return defaultPath;
    }
    return null;
  }

  /**
   * Looks for unique.id in the launcher properties under the root path and falls back to the
   * launch-unique-id property when the root, the file or the key is missing. A malformed value
   * makes UUID.fromString throw IllegalArgumentException, which is not caught here.
   */
  public UUID getUniqueId() throws IOException {
    File rootPath = getRootPath();
    if (rootPath != null) {
      File uniqueIdFile = new File(rootPath, "launch/launch-9980/config/launch.properties");
      if (uniqueIdFile.exists()) {
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(uniqueIdFile);
          Properties properties = new Properties();
          properties.load(fis);

          if (properties.containsKey("unique.id")) {
            return UUID.fromString(properties.getProperty("unique.id"));
          }
        }
        finally {
          if (fis != null) {
            try {
              fis.close();
            }
            catch (IOException e1) {
            }
          }
        }
      }
    }
    String uniqueId = this.getProperty("launch-unique-id");
    if (uniqueId != null) {
      return UUID.fromString(uniqueId);
    }
    return null;
  }

  /**
   * Logs in at xauth-api-url/Login with the station path as login name and the unique id as
   * password, and returns the jwt field of the JSON reply. A missing unique id, a non-200 status
   * (its code becomes the exception message) or a non-object body throw IOException. Each esafe
   * API method below that sends a request fetches a fresh token this way first.
   */
  public String getXauthPosJwt() throws IOException {
    StationPath stationPath = this.getStationPath();
    UUID uniqueId = this.getUniqueId();
    if (uniqueId == null) {
      throw new IOException("no unique id");
    }
    JsonObject credentials = new JsonObject();
    credentials.addProperty("loginNm", stationPath.toStationPath());
    credentials.addProperty("password", uniqueId.toString());
    HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
    StringEntity entity = new StringEntity(credentials.toString(), ContentType.APPLICATION_JSON);
    String xauthUrl = this.getProperty("xauth-api-url", "https://esafe.vendor.example/xauth-das-esafe/auth/api");
    HttpPost request = new HttpPost(xauthUrl + "/Login");
    request.setEntity(entity);

    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    try {
      httpClient = httpclientBuilder.build();
      httpResponse = httpClient.execute(request);
      if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
        String json = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);
        if (!element.isJsonObject()) {
          throw new IOException("jwt not valid");
        }
        // A reply without a jwt field makes get return null, and getAsString then throws a
        // NullPointerException.
        return element.getAsJsonObject().get("jwt").getAsString();
      }
      else {
        throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
      }
    }
    finally {
      // Response and client are closed in finally on every path with close errors ignored; the
      // esafe methods below repeat this pattern.
      if (httpResponse != null) {
        try {
          httpResponse.close();
        }
        catch (IOException e) {
        }
      }
      if (httpClient != null) {
        try {
          httpClient.close();
        }
        catch (IOException e) {
        }
      }
    }
  }

  public String transactEsafe(String restRequest, String jsonParams) {
    return null;
  }

  /**
   * Uploads each .xml file in the server's Catalina/localhost configuration folder to esafe
   * UploadPosConfig, one request per file, all with the same token and station JSON. Nothing is
   * sent when the root path or the folder is missing. The first non-200 reply throws IOException
   * and the remaining files are not sent; otherwise the method returns null.
   */
  public String uploadEsafeConfigs() throws IOException {
    /*
     * Configs Laden
     */
    File rootPath = this.getRootPath();
    if (rootPath != null) {
      File configsDir = new File(rootPath, "pos/possat-8080/conf/Catalina/localhost");
      if (configsDir.exists()) {
        /*
         * Upload
         */
        StationPath stationPath = this.getStationPath();
        String accessToken = this.getXauthPosJwt();
        JsonObject json = new JsonObject();
        json.addProperty("customerCd", stationPath.getOwnerCd());
        json.addProperty("siteCd", stationPath.getSiteCd());
        json.addProperty("stationCd", stationPath.getStationCd());
        String esafeUrl = this.getProperty("esafe-api-url",
            "https://esafe.vendor.example/esafe-das/esafe/api");
        HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
        // listFiles gives no defined order, so the upload order of the files can vary from run to
        // run.
        for (File file : configsDir.listFiles()) {
          if (file.getName().endsWith(".xml")) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addPart("json", new StringBody(json.toString(), ContentType.APPLICATION_JSON));
            builder.addBinaryBody("file", file);
            HttpPost request = new HttpPost(esafeUrl + "/UploadPosConfig");
            request.setEntity(builder.build());
            request.addHeader(new BasicHeader("Authorization", "Bearer " + accessToken));
            CloseableHttpClient httpClient = null;
            CloseableHttpResponse httpResponse = null;
            try {
              // The builder is reused, but each file gets its own client, which is closed after
              // its request.
              httpClient = httpclientBuilder.build();
              httpResponse = httpClient.execute(request);
              if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
                String r = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
                System.err.println(r);
              }
              else {
                throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
              }
            }
            finally {
              if (httpResponse != null) {
                try {
                  httpResponse.close();
                }
                catch (IOException e) {
                }
              }
              if (httpClient != null) {
                try {
                  httpClient.close();
                }
                catch (IOException e) {
                }
              }
            }
          }
        }

      }
    }
    return null;

  }

  /**
   * Streams the backup through SlowInputStream with a limit of kBytesPerSecondUpload times 1024;
   * with the default 1024 that is 1048576. The part is sent as application/java-archive under the
   * file's own name, and a non-200 reply throws IOException carrying the status code.
   */
  public void uploadEsafe(File file) throws IOException {

    StationPath stationPath = this.getStationPath();
    String accessToken = this.getXauthPosJwt();
    JsonObject json = new JsonObject();
    json.addProperty("customerCd", stationPath.getOwnerCd());
    json.addProperty("siteCd", stationPath.getSiteCd());
    json.addProperty("stationCd", stationPath.getStationCd());
    String esafeUrl = this.getProperty("esafe-api-url", "https://esafe.vendor.example/esafe-das/esafe/api");
    HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    builder.addPart("json", new StringBody(json.toString(), ContentType.APPLICATION_JSON));
    FileInputStream fis = null;
    SlowInputStream sis = null;
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    try {
      fis = new FileInputStream(file);
      sis = new SlowInputStream(fis, getIntProperty("kBytesPerSecondUpload", 1024) * 1024);
      HttpPost request = new HttpPost(esafeUrl + "/UploadBackup");
      request.addHeader(new BasicHeader("Authorization", "Bearer " + accessToken));
      // Attaching a stream rather than a File makes the body non-repeatable, so the request can be
      // sent only once.
      builder.addBinaryBody("file", sis, ContentType.parse("application/java-archive"), file.getName());
      request.setEntity(builder.build());
      httpClient = httpclientBuilder.build();
      httpResponse = httpClient.execute(request);
      if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
        String r = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        System.err.println(r);
      }
      else {
        throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
      }
    }
    finally {
      if (httpResponse != null) {
        try {
          httpResponse.close();
        }
        catch (IOException e) {
        }
      }
      if (httpClient != null) {
        try {
          httpClient.close();
        }
        catch (IOException e) {
        }
      }
      // The throttling stream is closed before the file stream it wraps.
      if (sis != null) {
        try {
          sis.close();
        }
        catch (IOException e) {
        }
      }
      if (fis != null) {
        try {
          fis.close();
        }
        catch (IOException e) {
        }
      }
    }

  }

  /**
   * Same request as uploadEsafe, but the File is attached directly with no throttle and the
   * default content type.
   */
  public void uploadEsafeWithoutTransferRate(File file) throws IOException {

    StationPath stationPath = this.getStationPath();
    String accessToken = this.getXauthPosJwt();
    JsonObject json = new JsonObject();
    json.addProperty("customerCd", stationPath.getOwnerCd());
    json.addProperty("siteCd", stationPath.getSiteCd());
    json.addProperty("stationCd", stationPath.getStationCd());
    String esafeUrl = this.getProperty("esafe-api-url", "https://esafe.vendor.example/esafe-das/esafe/api");
    HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    builder.addPart("json", new StringBody(json.toString(), ContentType.APPLICATION_JSON));

    builder.addBinaryBody("file", file);
    HttpPost request = new HttpPost(esafeUrl + "/UploadBackup");
    request.setEntity(builder.build());
    request.addHeader(new BasicHeader("Authorization", "Bearer " + accessToken));
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    try {
      httpClient = httpclientBuilder.build();
      httpResponse = httpClient.execute(request);
      if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
        String r = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        System.err.println(r);
      }
      else {
        throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
      }
    }
    finally {
      if (httpResponse != null) {
        try {
          httpResponse.close();
        }
        catch (IOException e) {
        }
      }
      if (httpClient != null) {
        try {
          httpClient.close();
        }
        catch (IOException e) {
        }
      }
    }

  }

  /**
   * Only files whose name yields a timestamp through parseFileIdFromFilename are uploaded; that
   * timestamp is sent as fileTs in epoch milliseconds, and PosBackupTseTarTask later compares file
   * names against the fileTs esafe reports back. Other names are logged and null is returned; on
   * success the service's reply text is returned.
   */
  public String uploadEsafeTseTar(File file) throws IOException {

    StationPath stationPath = this.getStationPath();
    String accessToken = this.getXauthPosJwt();
    JsonObject json = new JsonObject();
    json.addProperty("customerCd", stationPath.getOwnerCd());
    json.addProperty("siteCd", stationPath.getSiteCd());
    json.addProperty("stationCd", stationPath.getStationCd());
    Date fileTs = null;
    try {
      // A ParseException or any other parse error is swallowed and treated like a name without a
      // timestamp.
      fileTs = this.parseFileIdFromFilename(file.getName());
    }
    catch (Exception e) {
    }
    if (fileTs != null) {
      json.addProperty("fileTs", fileTs.getTime());
      HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
      MultipartEntityBuilder builder = MultipartEntityBuilder.create();
      builder.addPart("json", new StringBody(json.toString(), ContentType.APPLICATION_JSON));
      builder.addBinaryBody("file", file);
      System.err.println("Upload tse: " + file.getName());
      String esafeUrl = this.getProperty("esafe-api-url",
          "https://esafe.vendor.example/esafe-das/esafe/api");

      HttpPost request = new HttpPost(esafeUrl + "/UploadTseTar");
      request.setEntity(builder.build());
      request.addHeader(new BasicHeader("Authorization", "Bearer " + accessToken));
      CloseableHttpClient httpClient = null;
      CloseableHttpResponse httpResponse = null;
      try {
        httpClient = httpclientBuilder.build();
        httpResponse = httpClient.execute(request);
        if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
          String res = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
          System.err.println("Upload tse ready: " + res);
          return res;
        }
        else {
          throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
        }
      }
      finally {
        if (httpResponse != null) {
          try {
            httpResponse.close();
          }
          catch (IOException e) {
          }
        }
        if (httpClient != null) {
          try {
            httpClient.close();
          }
          catch (IOException e) {
          }
        }
      }
    }
    else {
      System.err.println("Die Datei " + file.getPath() + " ist nicht zulässig für den Upload zum backup");
    }
    return null;

  }

  /**
   * Asks BackupsQuery for the backups of one day, formatted yyyy-MM-dd in the local time zone. A
   * 200 with a body is parsed with the yyyy-MM-dd HH:mm:ss.SSS Z date pattern; any other status,
   * and a 200 without a body, end in an IOException carrying the status code.
   */
  public EsafeBackupList loadEsafeData(Date date) throws IOException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    StationPath stationPath = this.getStationPath();
    String accessToken = this.getXauthPosJwt();
    JsonObject json = new JsonObject();
    json.addProperty("customerCd", stationPath.getOwnerCd());
    json.addProperty("siteCd", stationPath.getSiteCd());
    json.addProperty("stationCd", stationPath.getStationCd());
    json.addProperty("day", sdf.format(date));
    HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
    StringEntity entity = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    String esafeUrl = this.getProperty("esafe-api-url", "https://esafe.vendor.example/esafe-das/esafe/api");
    HttpPost request = new HttpPost(esafeUrl + "/BackupsQuery");
    request.setEntity(entity);
    request.addHeader(new BasicHeader("Authorization", "Bearer " + accessToken));
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    try {
      httpClient = httpclientBuilder.build();
      httpResponse = httpClient.execute(request);
      if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
        String s = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        if (s != null) {
          s = s.trim();
          Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").create();
          return gson.fromJson(s, EsafeBackupList.class);
        }
      }
      throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
    }
    finally {
      if (httpResponse != null) {
        try {
          httpResponse.close();
        }
        catch (IOException e) {
        }
      }
      if (httpClient != null) {
        try {
          httpClient.close();
        }
        catch (IOException e) {
        }
      }
    }

  }

  /**
   * Asks TseTarSequenz for the latest TSE tar entry; unlike the list queries, a 200 without a body
   * returns null instead of throwing, while a non-200 throws IOException with the status code.
   */
  public EsafeEntry loadEsafeTseLastId() throws IOException {
    StationPath stationPath = this.getStationPath();
    String accessToken = this.getXauthPosJwt();
    JsonObject json = new JsonObject();
    json.addProperty("customerCd", stationPath.getOwnerCd());
    json.addProperty("siteCd", stationPath.getSiteCd());
    json.addProperty("stationCd", stationPath.getStationCd());
    HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
    StringEntity entity = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    String esafeUrl = this.getProperty("esafe-api-url", "https://esafe.vendor.example/esafe-das/esafe/api");
    HttpPost request = new HttpPost(esafeUrl + "/TseTarSequenz");
    request.setEntity(entity);
    request.addHeader(new BasicHeader("Authorization", "Bearer " + accessToken));
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    EsafeEntry esafeEntry = null;
    try {
      httpClient = httpclientBuilder.build();
      httpResponse = httpClient.execute(request);
      if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
        String s = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        if (s != null) {
          s = s.trim();

          System.err.println("#####################LastId");
          System.err.println(s);

          Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").create();
          esafeEntry = gson.fromJson(s, EsafeEntry.class);
          return esafeEntry;
        }
      }
      else {
        throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
      }
    }
    finally {
      if (httpResponse != null) {
        try {
          httpResponse.close();
        }
        catch (IOException e) {
        }
      }
      if (httpClient != null) {
        try {
          httpClient.close();
        }
        catch (IOException e) {
        }
      }
    }
    return esafeEntry;

  }

  /**
   * Same flow as loadEsafeData, sent to TseTarsQuery.
   */
  public EsafeBackupList loadEsafeTseTarData(Date date) throws IOException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    StationPath stationPath = this.getStationPath();
    String accessToken = this.getXauthPosJwt();
    JsonObject json = new JsonObject();
    json.addProperty("customerCd", stationPath.getOwnerCd());
    json.addProperty("siteCd", stationPath.getSiteCd());
    json.addProperty("stationCd", stationPath.getStationCd());
    json.addProperty("day", sdf.format(date));
    HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
    StringEntity entity = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    String esafeUrl = this.getProperty("esafe-api-url", "https://esafe.vendor.example/esafe-das/esafe/api");
    HttpPost request = new HttpPost(esafeUrl + "/TseTarsQuery");
    request.setEntity(entity);
    request.addHeader(new BasicHeader("Authorization", "Bearer " + accessToken));
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    try {
      httpClient = httpclientBuilder.build();
      httpResponse = httpClient.execute(request);
      if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
        String s = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        if (s != null) {
          s = s.trim();
          Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").create();
          return gson.fromJson(s, EsafeBackupList.class);
        }
      }
      throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
    }
    finally {
      if (httpResponse != null) {
        try {
          httpResponse.close();
        }
        catch (IOException e) {
        }
      }
      if (httpClient != null) {
        try {
          httpClient.close();
        }
        catch (IOException e) {
        }
      }
    }

  }

  /**
   * Lists .tar files in tse-backup-dir/yyyy-MM/dd for the given day; a missing folder gives an
   * empty list. Each entry carries its parsed timestamp, its name and the month/day path part that
   * downloadLocalTseTarFile takes back. A name without an underscore yields a null date but is
   * still listed; only a name whose timestamp part fails to parse is skipped.
   */
  public EsafeBackupList loadLocalTseTarData(Date date) throws IOException {

    SimpleDateFormat monthDirectory = new SimpleDateFormat("yyyy-MM");
    SimpleDateFormat dayDirectory = new SimpleDateFormat("dd");
    String filePath = this.getProperty("tse-backup-dir") + "/" + monthDirectory.format(date) + "/"
        + dayDirectory.format(date);
    EsafeBackupList list = new EsafeBackupList();
    File dir = new File(filePath);
    if (dir.exists()) {
      File[] files = dir.listFiles();
      File file = null;
      EsafeEntry entry = null;
      for (int i = 0; i < files.length; i++) {
        file = files[i];
        if (file.getName().endsWith(".tar")) {
          try {
            entry = new EsafeEntry();
            entry.setDate(parseFileIdFromFilename(file.getName()));
            entry.setName(file.getName());
            entry.setLocalPathPart(monthDirectory.format(date) + "/" + dayDirectory.format(date));
            list.addBackup(entry);
          }
          catch (Exception e) {
            System.err.println("Die Datei " + file.getName() + " enthält keinen gültigen Zeitstempel");
          }
        }
      }
    }
    else {
      // Ordner für das Datum existiert nicht
    }
    return list;

  }

  /**
   * Writes the esafe DownloadBackup reply body straight into the responder's stream under the
   * upstream Content-Type. A non-200 reply throws IOException before anything is written, and the
   * method returns null in every case.
   */
  public File downloadEsafeBackupFile(IResponder iResponse, String id) throws IOException {
    StationPath stationPath = this.getStationPath();
    String accessToken = this.getXauthPosJwt();
    JsonObject json = new JsonObject();
    json.addProperty("customerCd", stationPath.getOwnerCd());
    json.addProperty("siteCd", stationPath.getSiteCd());
    json.addProperty("stationCd", stationPath.getStationCd());
    json.addProperty("id", id);
    HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
    StringEntity entity = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    String esafeUrl = this.getProperty("esafe-api-url", "https://esafe.vendor.example/esafe-das/esafe/api");
    HttpPost request = new HttpPost(esafeUrl + "/DownloadBackup");
    request.setEntity(entity);
    request.addHeader(new BasicHeader("Authorization", "Bearer " + accessToken));
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;

    try {
      httpClient = httpclientBuilder.build();
      httpResponse = httpClient.execute(request);
      if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
        HttpEntity responseEntity = httpResponse.getEntity();
        OutputStream out = iResponse.getResponseStream(httpResponse.getFirstHeader("Content-Type").getValue());
        responseEntity.writeTo(out);
      }
      else {
        throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
      }
    }
    finally {
      if (httpResponse != null) {
        try {
          httpResponse.close();
        }
        catch (IOException e) {
        }
      }
      if (httpClient != null) {
        try {
          httpClient.close();
        }
        catch (IOException e) {
        }
      }
    }
    return null;

  }

  /**
   * Same flow as downloadEsafeBackupFile, sent to DownloadTseTar.
   */
  public File downloadEsafeTseTarFile(IResponder iResponse, String id) throws IOException {
    StationPath stationPath = this.getStationPath();
    String accessToken = this.getXauthPosJwt();
    JsonObject json = new JsonObject();
    json.addProperty("customerCd", stationPath.getOwnerCd());
    json.addProperty("siteCd", stationPath.getSiteCd());
    json.addProperty("stationCd", stationPath.getStationCd());
    json.addProperty("id", id);
    HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
    StringEntity entity = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    String esafeUrl = this.getProperty("esafe-api-url", "https://esafe.vendor.example/esafe-das/esafe/api");
    HttpPost request = new HttpPost(esafeUrl + "/DownloadTseTar");
    request.setEntity(entity);
    request.addHeader(new BasicHeader("Authorization", "Bearer " + accessToken));
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;

    try {
      httpClient = httpclientBuilder.build();
      httpResponse = httpClient.execute(request);
      if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
        HttpEntity responseEntity = httpResponse.getEntity();
        OutputStream out = iResponse.getResponseStream(httpResponse.getFirstHeader("Content-Type").getValue());
        responseEntity.writeTo(out);
      }
      else {
        throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
      }
    }
    finally {
      if (httpResponse != null) {
        try {
          httpResponse.close();
        }
        catch (IOException e) {
        }
      }
      if (httpClient != null) {
        try {
          httpClient.close();
        }
        catch (IOException e) {
        }
      }
    }
    return null;

  }

  /**
   * Fetches a TSE tar from tse-url with cmd=tse-download-tar-file and stores it as tse_, a
   * timestamp and .tar in tse-backup-dir/year-month, the name form parseFileIdFromFilename reads
   * back. A companion .local file is created first; Files.createFile fails if it already exists,
   * and that or any write error becomes TransactException 20. The whole body is held in memory
   * before writing; a non-200 reply throws IOException.
   */
  public void downloadTseTarFile() throws Exception {
    HttpClientBuilder httpclientBuilder = HttpClientBuilder.create();
    String tseUrl = this.getProperty("tse-url");
    HttpGet request = new HttpGet(tseUrl + "?cmd=tse-download-tar-file");
    SimpleDateFormat monthDirectory = new SimpleDateFormat("yyyy-MM");
    SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
    Date now = new Date();

    String filePath = this.getProperty("tse-backup-dir") + "/" + monthDirectory.format(now);
    File dir = new File(filePath);
    // The result of mkdirs is not checked; a failed creation shows up as the write error below.
    dir.mkdirs();
    String filename = "tse_" + fileNameFormat.format(now) + ".tar";
    // This name ends in local, not tar, so parseFileIdFromFilename returns null for it and the TSE
    // backup listing logs and skips it.
    String filenameLocal = filename + ".local";
    File file = new File(dir, filename);
    File fileLocal = new File(dir, filenameLocal);
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    try {
      httpClient = httpclientBuilder.build();
      httpResponse = httpClient.execute(request);
      if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
        try {
          Files.createFile(fileLocal.toPath());
          Files.write(file.toPath(), EntityUtils.toByteArray(httpResponse.getEntity()));
        }
        catch (Exception e) {
          throw new TransactException(20, "tseTarCouldNotBeWritten");
        }
      }
      else {
        throw new IOException(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
      }
    }
    finally {
      if (httpResponse != null) {
        try {
          httpResponse.close();
        }
        catch (IOException e) {
        }
      }
      if (httpClient != null) {
        try {
          httpClient.close();
        }
        catch (IOException e) {
        }
      }
    }
  }

  /**
   * Streams a tar, chosen by name and path part under tse-backup-dir, to the responder as
   * application/octet-stream; a missing file writes nothing, and the method returns null in every
   * case.
   */
  public File downloadLocalTseTarFile(IResponder iResponse, String name, String pathPart) throws IOException {
    String filePath = this.getProperty("tse-backup-dir") + "/" + pathPart;
    int ARBITARY_SIZE = 1048;
    File file = new File(filePath, name);
    // only files below the tse backup directory may be delivered
    File baseDir = new File(String.valueOf(this.getProperty("tse-backup-dir"))).getCanonicalFile();
    // Example: pathPart ../other resolves above the base directory, fails the prefix test and
    // returns null before the file is opened; the separator suffix keeps a sibling folder whose
    // name merely starts with the base name from matching.
    if (!file.getCanonicalPath().startsWith(baseDir.getPath() + File.separator)) {
      return null;
    }
    if (file.exists()) {
      try (FileInputStream inStream = new FileInputStream(file);
          OutputStream out = iResponse.getResponseStream("application/octet-stream")) {
        byte[] buffer = new byte[ARBITARY_SIZE];
        int numBytesRead;
        // read returns -1 at end of stream, so the greater-than-zero test also ends the loop
        // there.
        while ((numBytesRead = inStream.read(buffer)) > 0) {
          out.write(buffer, 0, numBytesRead);
        }
      }
    }
    return null;
  }

  public File downloadEsafe(String restRequest, String jsonParams) {
    return null;
  }

  /**
   * XML structure backup that createBackupByXMLStructureTask builds for start-up and
   * scheduleXMLBackup; once the file is written, transferBackup uploads the server configurations
   * and then the backup through the REST esafe API.
   */
  public class PosBackupEsafeTask extends BackupByXMLStructureTask {

    public PosBackupEsafeTask() {
      super(Servlet.this);
    }

    protected String getFileName() {
      return Servlet.this.getIntProperty("tenant-no", 0) + "_" + Servlet.this.getProperty("pos-cd")
          + super.getFileName();
    }

    protected Catalog getCatalog(Connection c) {
      JdbcCatalog jdbcCatalog = new JdbcCatalog();
      try {
        return jdbcCatalog.load(c, 2, "pos_db");
      }
      catch (Exception e1) {
        e1.printStackTrace();
        return null;
      }
    }

    /**
     * The two uploads are independent: a config upload failure is printed and the backup upload
     * still runs. Only IOException is caught, so an unchecked exception from either call reaches
     * the inherited task.
     */
    protected void transferBackup(File f) {
      try {
        Servlet.this.uploadEsafeConfigs();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      try {
        Servlet.this.uploadEsafe(f);
      }
      catch (IOException ioex) {
        ioex.printStackTrace();
      }
    }

  }

  /**
   * Uploads TSE tar files that esafe does not have yet: it asks esafe for the newest known
   * timestamp, walks tse-backup-dir recursively for tar files named with a later timestamp,
   * uploads each and, when a local directory is given, copies it there too.
   */
  public class PosBackupTseTarTask extends AbstractTask {

    private String tseBackupDir;

    private String localTseBackupDir;

    public PosBackupTseTarTask(String tseBackupDir, String localTseBackupDir) {
      super("PosBackupTseTarTask");
      this.tseBackupDir = tseBackupDir;
      this.localTseBackupDir = localTseBackupDir;
    }

    /**
     * Any failure to reach esafe, or an entry without fileTs, yields null, which makes doListing
     * treat every timestamped file as new.
     */
    private Date getLastEsafeFileId() {
      EsafeEntry lastEsafeEntry = null;
      Date date = null;
      try {
        lastEsafeEntry = Servlet.this.loadEsafeTseLastId();
        if (lastEsafeEntry != null && lastEsafeEntry.getFileTs() != null) {
          date = new Date(lastEsafeEntry.getFileTs());
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      System.err.println("LastFileId: " + date);
      return date;
    }

    private List<File> readFilesForBackup() {
      File dir = new File(this.tseBackupDir);
      List<File> files = new ArrayList<>();
      if (dir.exists()) {
        Date lastFileId = getLastEsafeFileId();
        files = doListing(dir, files, lastFileId);
      }
      return files;
    }

    /**
     * Accumulates into files while recursing. A file is selected only when its timestamp is
     * strictly after lastFileId, so one with exactly the last uploaded timestamp is skipped.
     * Example: lastFileId T and files stamped T-1, T and T+1 select only T+1. Hidden directories
     * are not entered.
     */
    private List<File> doListing(File dirName, List<File> files, Date lastFileId) {
      File[] children = dirName.listFiles();
      for (File file : children) {
        if (file.isFile()) {
          try {
            Date fileTimeId = Servlet.this.parseFileIdFromFilename(file.getName());
            if (fileTimeId != null) {
              if (lastFileId == null || fileTimeId.after(lastFileId)) {
                files.add(file);
                System.err.println("die Datei : " + file.getPath() + " muss hochgeladen werden.");
              }
              else {
                System.err.println("die Datei : " + file.getPath() + " ist schon hochgeladen. Sie wird ignoriert.");
              }
            }
            else {
              System.err.println("die Datei : " + file.getPath() + " entspricht nicht dem TSE-Backup-Datei Format. Sie wird ignoriert.");
            }
          }
          catch (ParseException e) {
            System.err.println("die Datei : " + file.getPath()
                + " enthält nicht den korrekten TSE-Backup-Datei Zeitstempel. Sie wird ignoriert.");
          }
        }
        else if (file.isDirectory()) {
          if (!file.isHidden()) {
            if (isDirNew(file, lastFileId)) {
              files = doListing(file, files, lastFileId);
            }
            else {
              System.err.println("der Ordner : " + file.getPath() + " ist zu alt");
            }
          }
        }
      }
      return files;
    }

    /**
     * Returns true for every directory, so each non-hidden directory is descended into.
     */
    private boolean isDirNew(File dirFile, Date lastFileId) {
      return true;
    }

    /**
     * Upload and local copy are independent: an upload failure is reported through sendUpdate
     * inside transferBackup and the copy still runs. The copy keeps only the file name, so files
     * from different subfolders land side by side, and a same-named file is overwritten.
     */
    private void handleLocalFile(File fileToCopy) {
      try {
        if (fileToCopy.exists()) {
          transferBackup(fileToCopy);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      if (this.localTseBackupDir != null && !this.localTseBackupDir.trim().isEmpty()) {
        try {
          Path copied = Paths.get(this.localTseBackupDir + "/" + fileToCopy.getName());
          Path originalPath = fileToCopy.toPath();
          Files.copy(originalPath, copied, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e) {
          sendUpdate(NotificationTyp.ERROR, "-Tse Backup fehlgeschlagen!");
          e.printStackTrace();
        }
      }
    }

    private void transferBackup(File f) {
      try {
        Servlet.this.uploadEsafeTseTar(f);
      }
      catch (IOException ioex) {
        sendUpdate(NotificationTyp.ERROR, "-Tse Backup fehlgeschlagen!");
        ioex.printStackTrace();
      }
    }

    @Override
    public int getKind() {
      return 9;
    }

    /**
     * Files are handled one after another in listing order; an unchecked exception from one file
     * ends the loop and is only printed.
     */
    public void execute() throws Exception {

      List<File> localFiles = readFilesForBackup();

      try {
        for (File file : localFiles) {
          handleLocalFile(file);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }

    }

  }

  /**
   * Returns null for a null name, a name without a dot or starting with it, or an extension other
   * than tar in any letter case. Otherwise the text between the first and second underscore is
   * parsed with the shared yyyy-MM-dd-HH-mm-ss-SSS format, which ignores trailing text after a
   * valid stamp. Examples: tse_, stamp, .tar parses the stamp; backup.tar gives null; tse_x.tar
   * throws ParseException; a name ending in .tar.local gives null.
   */
  public Date parseFileIdFromFilename(String filename) throws ParseException {
    if (filename == null) {
      return null;
    }
    int p = filename.lastIndexOf(".");
    if (p <= 0) {
      return null;
    }
    String name = filename.substring(0, p);
    String e = filename.substring(p + 1);

    if (!e.equalsIgnoreCase("tar")) {
      return null;
    }

    name = name.replace('_', '\t');
    String[] parts = name.split("\t");
    if (parts.length > 1) {
      synchronized (this.sdf_tseFileTimeId) {
        return this.sdf_tseFileTimeId.parse(parts[1]);
      }
    }
    return null;
  }

  /**
   * Immediate XML structure backup into a given writer and file name, reading the pos_db schema
   * from the live connection.
   */
  public class PosImmediateBackupByXMLStructureTask extends ImmediateBackupByXMLStructureTask {

    public PosImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
      super(Servlet.this, w, fileName);
    }

    protected Catalog getCatalog(Connection c) {
      JdbcCatalog jdbcCatalog = new JdbcCatalog();
      try {
        return jdbcCatalog.load(c, 2, "pos_db");
      }
      catch (Exception e1) {
        e1.printStackTrace();
        return null;
      }
    }

  }

  /**
   * Returns the esafe-uploading variant, wired to report through a new PosNotificationTask.
   */
  public BackupByXMLStructureTask createBackupByXMLStructureTask() {
    PosBackupEsafeTask task = new PosBackupEsafeTask();
    task.setNotificationTask(new PosNotificationTask(this));
    return task;
  }

  /**
   * The listing root is always tse-backup-dir; the argument only sets the extra copy target.
   */
  public PosBackupTseTarTask createBackupTseTarTask(String localTseTarPath) {
    PosBackupTseTarTask task = new PosBackupTseTarTask(getProperty("tse-backup-dir"), localTseTarPath);
    task.setNotificationTask(createPosNotificationTask());
    return task;
  }

  public ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w,
      String fileName) {
    return new PosImmediateBackupByXMLStructureTask(w, fileName);
  }

  public BackupByDerbyFreezeTask createBackupByDerbyFreezeTask() {
    return new PosBackupByDerbyFreezeTask();
  }

  /**
   * The user agent is matched against a fixed password and gets user id 0 without a database
   * lookup; any other name must match login_nm and password in the users table and gets id 1 with
   * the stored login name. No match returns null, SQL and naming errors are wrapped in
   * TransactException, and a null userName throws before any check.
   */
  protected LoginInfo authenticate(Integer userType, String userName, String password, String computerName)
      throws TransactException {
    if (userName.equals("agent")) {
      if (password.equals("AGENT_PASSWORD_PLACEHOLDER")) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserId(new Integer(0));
        loginInfo.setUserNm("agent");
        return loginInfo;
      }
      else {
        return null;
      }
    }
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select login_nm from users where login_nm=? and password=?");
      ps.setString(1, userName);
      ps.setString(2, password);
      r = ps.executeQuery();
      if (r.next()) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserId(new Integer(1));
        loginInfo.setUserNm(r.getString(1));
        return loginInfo;
      }
      else {
        return null;
      }
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      close(r);
      close(ps);
      this.closeConnection(c);
    }
  }

  /**
   * Returns a fixed DEV login with id 1 for any arguments, without a lookup.
   */
  protected LoginInfo Xauthenticate(Integer userType, String userName, String password, String computerName)
      throws TransactException {
    LoginInfo loginInfo = new LoginInfo();
    loginInfo.setUserId(new Integer(1));
    loginInfo.setUserNm("DEV");
    return loginInfo;
  }

  /**
   * Runs one statement and closes it even when execute throws.
   */
  protected void execSQL(Connection c, String sql) throws SQLException {
    Statement s = null;
    try {
      s = c.createStatement();
      s.execute(sql);
    }
    finally {
      close(s);
    }
  }

  @Override
  protected void processXMLRequest(HttpServletRequest request, XMLData xmlData, HttpServletResponse response)
      throws IOException {
  }

  /**
   * Lock that serializes online backups requested through reset=backup, so two such requests on
   * this servlet run one after the other.
   */
  private Object backupRestoreSemaphore = new Object();

  /**
   * Dispatch order: reset parameters first, then the updateStatus and checkSecurityDevice
   * commands, then serviceXMLRequest; only requests none of these claim reach super.service. A
   * reset value other than backup or restore falls through to the command checks.
   */
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException {

    String cmd = request.getParameter("cmd");

    String reset = request.getParameter("reset");
    if (reset != null) {
      if (reset.equals("backup")) {
        String fn = request.getParameter("name");
        // Without a name, reset=backup returns an empty response and no backup is made.
        if (fn != null) {
          synchronized (this.backupRestoreSemaphore) {
            backupDatabase(response.getWriter(), fn);
          }
        }

        return;
      }
      if (reset.equals("restore")) {
        PrintWriter w = response.getWriter();
        w.println("Online restore not possible anymore. Please use db-tool without active Tomcat Server.");
        w.flush();
        return;
      }
    }

    // Proxies the launcher's update check on the local machine and copies its JSON to the
    // response, decoded as ISO-8859-1; a non-200 status or a missing entity becomes a 500.
    if (cmd != null && cmd.equals("updateStatus")) {

      HttpClientBuilder builder = HttpClientBuilder.create();
      HttpGet method = new HttpGet("http://localhost:9980/launcher-service/rest/mibetix/update/pos/check");
      method.addHeader("Connection", "close");
      method.addHeader("Cache-Control", "no-cache");
      method.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
      CloseableHttpClient client = null;
      CloseableHttpResponse httpResponse = null;
      try {
        client = builder.build();
        httpResponse = client.execute(method);
        if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
          HttpEntity entity = httpResponse.getEntity();
          if (entity != null) {
            String json = EntityUtils.toString(entity, StandardCharsets.ISO_8859_1);
            EntityUtils.consumeQuietly(entity);
            PrintWriter w = response.getWriter();
            w.println(json);
            w.flush();
          }
          else {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          }
        }
        else {
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
      finally {
        try {
          if (httpResponse != null) {
            httpResponse.close();
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        try {
          if (client != null) {
            client.close();
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      return;
    }

    // Starts from isValid true, so a station with neither tse-url nor trust-url configured reports
    // valid. The TSE status sets the flag either way, while the trust check can only turn it
    // false, so with both configured a failing trust device overrides a connected TSE. Any
    // exception, such as a timeout or a reply without connected, reports false.
    if (cmd != null && cmd.equals("checkSecurityDevice")) {

      JsonObject result = new JsonObject();
      result.addProperty("isValid", true);
      try {
        String tseurl = this.getProperty("tse-url");
        if (tseurl != null && !tseurl.trim().isEmpty()) {
          boolean isValid = checkTrustDeviceGER(tseurl);
          if (!isValid) {
            System.err.println("checkSecurityDevice: false ");
          }
          result.addProperty("isValid", isValid);
        }
        String trusturl = this.getProperty("trust-url");
        if (trusturl != null && !trusturl.trim().isEmpty()) {
          String resultString = checkTrustDevice(trusturl);
          if (resultString == null || resultString.equals("-")) {
            System.err.println("checkSecurityDevice: false ");
            result.addProperty("isValid", false);
          }
        }       
      }
      catch (Exception e) {
        System.err.println("checkSecurityDevice EX: false ");
        result.addProperty("isValid", false);
      }
      PrintWriter w = response.getWriter();
      w.println(result);
      w.flush();
      return;
    }

    if (this.serviceXMLRequest(request, response)) {
      return;
    }

    super.service(request, response);

  }

  /**
   * Uses a 5000 ms socket timeout and 1000 ms connection and pool timeouts with retries off, so an
   * unreachable device fails quickly. A non-200 or empty reply returns false; otherwise the
   * connected field decides, and a missing field or a non-object body throws.
   */
  private boolean checkTrustDeviceGER(String tseurl) throws IOException {

    HttpClient client = new HttpClient();
    client.getParams().setParameter("http.socket.timeout", new Integer(5000));
    client.getParams().setParameter("http.connection.timeout", new Integer(1000));
    client.getParams().setParameter("http.connection-manager.timeout", new Long(1000));
    GetMethod method = new GetMethod(tseurl + "/tse/status");
    // no automatic retries
    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
    int statusCode = client.executeMethod(method);
    if (statusCode != HttpStatus.SC_OK) {
      return false;
    }
    String s = method.getResponseBodyAsString();
    if (s == null) {
      return false;
    }
    s = s.trim();
    JsonObject jsonObject = new JsonParser().parse(s).getAsJsonObject();
    return jsonObject.get("connected").getAsBoolean();

  }

  @SuppressWarnings("unused")
  private boolean checkTrustDeviceGEROld(String tseurl) throws IOException {
    URL certUrl = new URL(tseurl + "/tse/status");
    HttpURLConnection urlConnection = (HttpURLConnection) certUrl.openConnection();
    urlConnection.setRequestMethod("GET");
    if (urlConnection.getResponseCode() != HttpServletResponse.SC_OK) {
      return false;
    }
    String lineRead;
    String sJson = "";
    BufferedReader httpResponseReader = null;
    httpResponseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
    while ((lineRead = httpResponseReader.readLine()) != null) {
      if (!lineRead.trim().isEmpty()) {
        sJson += lineRead;
      }
    }
    System.err.println(sJson);
    JsonObject jsonObject = new JsonParser().parse(sJson).getAsJsonObject();
    return jsonObject.get("connected").getAsBoolean();

  }

  /**
   * Same timeouts as checkTrustDeviceGER, sent to trust-url with cmd=cert. A non-200 or missing
   * body returns a single dash, which service treats as an invalid device; otherwise the trimmed
   * body is returned.
   */
  private String checkTrustDevice(String trustUrl) throws ClientProtocolException, IOException {
    HttpClient client = new HttpClient();
    client.getParams().setParameter("http.socket.timeout", new Integer(5000));
    client.getParams().setParameter("http.connection.timeout", new Integer(1000));
    client.getParams().setParameter("http.connection-manager.timeout", new Long(1000));
    GetMethod method = new GetMethod(trustUrl + "?cmd=cert");
    // no automatic retries
    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
    int statusCode = client.executeMethod(method);
    if (statusCode != HttpStatus.SC_OK) {
      System.err.println("checkTrustDevice: statusCode != 200 ");
      return "-";
    }
    String s = method.getResponseBodyAsString();
    if (s == null) {
      System.err.println("checkTrustDevice: response is null ");
      return "-";
    }
    return s.trim();

  }

  /**
   * Concatenates the non-blank lines of the reply; a line that is exactly a dash is returned at
   * once, and a non-200 status returns null.
   */
  private String checkTrustDeviceOld(String trustUrl) throws ClientProtocolException, IOException {
    String cert = "";
    URL certUrl = new URL(trustUrl + "?cmd=cert");
    HttpURLConnection urlConnection = (HttpURLConnection) certUrl.openConnection();
    urlConnection.setRequestMethod("GET");
    if (urlConnection.getResponseCode() != HttpServletResponse.SC_OK) {
      return null;
    }
    String lineRead;
    BufferedReader httpResponseReader = null;
    httpResponseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

    while ((lineRead = httpResponseReader.readLine()) != null) {
      if (!lineRead.trim().isEmpty()) {
        if (lineRead.equals("-")) {
          return lineRead;
        }
        cert += lineRead;
      }
    }
    return cert;
  }

  /**
   * Registers this station's tenant, pos code, company, department and business unit as
   * replacements for the matching key columns of the restore; each defaults to 1, unlike the 0
   * defaults used elsewhere in this class.
   */
  private void addRestoreKeys(RestoreByXMLStructure restoreByXMLStructure) {
    restoreByXMLStructure.addKeyReplacement("tenant_no", new Integer(this.getIntProperty("tenant-no", 1)));
    restoreByXMLStructure.addKeyReplacement("pos_cd", this.getProperty("pos-cd", "1"));
    restoreByXMLStructure.addKeyReplacement("company_no", new Integer(this.getIntProperty("company-no", 1)));
    restoreByXMLStructure.addKeyReplacement("department_no", new Integer(this.getIntProperty("department-no", 1)));
    restoreByXMLStructure.addKeyReplacement("businessunit_no",
        new Integer(this.getIntProperty("businessunit-no", 1)));
  }

  /**
   * Start-up task that writes this station's esafe owner, site and station codes into the PosEsafe
   * row for tenant-no (default 1) and pos-cd, inserting when no row is found and updating
   * otherwise.
   */
  private class StoreEsafeConfigToDB extends AbstractTask {

    public StoreEsafeConfigToDB(String taskNm) {
      super(taskNm);
    }

    protected Connection getConnection() throws Exception {
      return Servlet.this.getConnection(Servlet.this.getProperty("datasource-name"));
    }

    protected Integer getTenantNo() {
      return Servlet.this.getIntProperty("tenant-no", 1);
    }

    protected String getPosCd() {
      return Servlet.this.getProperty("pos-cd");
    }

    protected PosEsafe getPosEsafeEntry() {
      StationPath sp = Servlet.this.getStationPath();
      PosEsafe pe = null;
      if (sp != null) {
        pe = new PosEsafe();
        pe.setTenantNo(this.getTenantNo());
        pe.setPosCd(this.getPosCd());
        pe.setEsafeOwnerCd(sp.getOwnerCd());
        pe.setEsafeSiteCd(sp.getSiteCd());
        pe.setEsafeStationCd(sp.getStationCd());
      }
      return pe;
    }

    protected void closeConnection(Connection c) {
      Servlet.this.closeConnection(c);
    }

    protected Cache getCache() throws Exception {
      return Servlet.this.getCache();
    }

    private void storeToDB() {
      Connection c = null;
      try {
        c = this.getConnection();
        PosEsafe pe = getPosEsafeEntry();
        PosEsafe oldPosEsafe = null;
        Cache cache = this.getCache();
        if (pe != null) {
          try {
            // A failed read is treated like a missing row, so any read error leads to an insert
            // attempt; errors from insert or update are printed and the connection is still
            // closed.
            oldPosEsafe = (PosEsafe) cache.getCacheTable(PosEsafe.class.getName()).read(c, pe, new PosEsafe());
          }
          catch (Exception ex) {
          }
          if (oldPosEsafe == null) {
            cache.getCacheTable(PosEsafe.class.getName()).insert(c, pe, false);
          }
          else {
            cache.getCacheTable(PosEsafe.class.getName()).update(c, pe, oldPosEsafe);
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        this.closeConnection(c);
      }
    }

    @Override
    public int getKind() {
      return 121;
    }

    public void execute() throws Exception {
      storeToDB();
    }

    @Override
    public String getTaskIdentifier() {
      return "StoreEsafeConfigToDB";
    }

    @Override
    public void setNotificationTask(INotificationTask notificationTask) {
    }

    @Override
    public void setStop(boolean b) {
    }

    @Override
    public boolean isStop() {
      return false;
    }
  }

  /**
   * Stops the scheduler and rating engine, unregisters the WebSocket manager before shutting it
   * down so no further transaction is handed to it, then stops the pay thread and releases the
   * receipt lock before the superclass cleans up. Each field is set to null, so the WebSocket
   * callbacks and sendWSMessage see no manager afterwards.
   */
  public void destroy() {
    if (this.posTaskScheduler != null) {
      this.posTaskScheduler.shutDown();
      this.posTaskScheduler = null;
    }
    if (this.ratingEngine != null) {
      this.ratingEngine.shutDown();
      this.ratingEngine = null;
    }
    if (this.wsManager != null) {
      this.removeTransactionListener(this.wsManager);
      this.wsManager.shutdown();
      this.wsManager = null;
    }
    if (this.payThread != null) {
      this.payThread.shutdown();
      this.payThread = null;
    }
    if (this.bonLock != null) {
      this.bonLock.cleanup();
      this.bonLock = null;
    }
    super.destroy();
  }

  public void init() throws ServletException {
    super.init();
  }

  /**
   * Each request gets a new responder, and every call it delegates reaches the single shared state
   * held by this servlet.
   */
  @Override
  public HttpJsonObjCacheServlet.AbstractHttpObjJsonServletResponder getServletResponder(HttpServletResponse response) {
    return new HttpObjJsonServletResponder(response);
  }

  /**
   * Exposes the servlet's cache, rating engine, tasks, backups, esafe and TSE downloads, CRS
   * session and receipt lock to the JSON request layer by delegating to the enclosing servlet.
   */
  protected class HttpObjJsonServletResponder extends AbstractHttpObjJsonServletResponder implements
      IRatingEngineProvider, ICheckRights, ITaskProvider, IBackupScheduler, ICRSSessionProvider, ISalesInvLockProvider {

    public HttpObjJsonServletResponder(HttpServletResponse response) {
      super(Servlet.this, response);
    }

    public Cache getCache() {
      return Servlet.this.getCache();
    }

    public PosRatingEngine getRatingEngine() {
      return Servlet.this.getRatingEngine();
    }

    /**
     * The permission check runs as an agent transaction with tenant and company defaulting to 0
     * plus pos-cd, and the transaction's result is the adjusted PageConfig.
     */
    public PageConfig checkRights(String pageName, PageConfig pageConfig, net.rl.obj.json.transaction.Session jsSession)
        throws TransactException {
      TCheckPermissions tCheckPermissions = new TCheckPermissions();
      tCheckPermissions.setJsSession(jsSession);
      tCheckPermissions.setPageConfig(pageConfig);
      tCheckPermissions.setPageName(pageName);
      tCheckPermissions.setTenantNo(getIntProperty("tenant-no", 0));
      tCheckPermissions.setCompanyNo(getIntProperty("company-no", 0));
      tCheckPermissions.setPosCd(getProperty("pos-cd"));
      return (PageConfig) executeAgent(tCheckPermissions);
    }

    public void addTask(ITask task) throws Exception {
      Servlet.this.addTask(task);
    }

    public Vector<TaskInfo> getTaskStatusList() throws Exception {
      return Servlet.this.getTaskStatusList();
    }

    public void scheduleXMLBackup() throws Exception {
      this.addTask(Servlet.this.createBackupByXMLStructureTask());
    }

    /**
     * Passes this responder so CRS configuration and login errors are answered on it.
     */
    public String getCRSSession() {
      return Servlet.this.getCRSSessionString(this);
    }

    public EsafeBackupList loadBackupList(Date date) throws Exception {
      return Servlet.this.loadEsafeData(date);
    }

    public void loadBackupFile(IResponder response, String fileId) throws Exception {
      Servlet.this.downloadEsafeBackupFile(response, fileId);
    }

    public EsafeBackupList loadEsafeTseTarList(Date date) throws Exception {
      return Servlet.this.loadEsafeTseTarData(date);
    }

    public void loadEsafeTseTarFile(IResponder response, String fileId) throws Exception {
      Servlet.this.downloadEsafeTseTarFile(response, fileId);
    }

    public void loadTseTarFile() throws Exception {
      Servlet.this.downloadTseTarFile();
    }

    public void loadLocalTseTarFile(IResponder response, String filename, String pathPart) throws Exception {
      Servlet.this.downloadLocalTseTarFile(response, filename, pathPart);
    }

    public EsafeBackupList loadLocalTseTarList(Date date) throws Exception {
      return Servlet.this.loadLocalTseTarData(date);
    }

    public void scheduleTseTarBackup(String localTseTarPath) throws Exception {
      Servlet.this.addTask(createBackupTseTarTask(localTseTarPath));
    }

    /**
     * Returns null once destroy has released the lock.
     */
    @Override
    public ISalesInvLockHandler getSalesInvLockHandler() {
      return Servlet.this.bonLock;
    }

  }

  /**
   * A null message and a missing WebSocket manager both raise TransactException 20, which callers
   * such as PosNotificationTask only print.
   */
  public void sendWSMessage(String message) throws Exception {
    if (message == null) {
      throw new TransactException(20, "message is null");
    }
    if (this.wsManager != null) {
      this.wsManager.send(message);
    }
    else {
      throw new TransactException(20, "no WebsocketManager");
    }
  }

  /**
   * Checks login_nm and password in the users table and builds a session with id 1, the login name
   * in both name slots and the stored password; webSocketUri defaults to empty.
   */
  protected net.rl.obj.json.transaction.Session authenticate(String userName, String password) throws Exception {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select login_nm, password from users where login_nm=? and password=?");
      ps.setString(1, userName);
      ps.setString(2, password);
      r = ps.executeQuery();
      if (r.next()) {
        net.rl.obj.json.transaction.Session session = new net.rl.obj.json.transaction.Session(new Integer(1),
            r.getString(1), r.getString(1), r.getString(2));
        session.setPlanetWsUri(this.getProperty("webSocketUri", ""));
        return session;
      }
      else {
        return null;
      }
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      close(r);
      close(ps);
      this.closeConnection(c);
    }

  }

  /**
   * Holds either a session id or an error message; requestCRSLogin sets errMsg only when the login
   * call throws, so a reply without a session id leaves both null.
   */
  private class CrsLoginResult {

    String crsSessionId;

    ErrorMessage errMsg;

  }

  /**
   * The first call logs in; later calls check the cached id with xmlPosCheckLogin and log in again
   * when the answer is not ok. Configuration and login errors are answered on the responder and
   * return null. XMLOnlineException and IOException are only printed, and the current cached
   * value, which may be stale or null, is returned.
   */
  public synchronized String getCRSSessionString(IResponder response) {
    CRSSettings crsSettings = new CRSSettings();
    try {
      try {
        crsSettings.getSettings(response);
      }
      catch (TransactException e) {
        e.printStackTrace();
        ErrorMessage errMsg = new ErrorMessage();
        errMsg.setMessage("Falsche CRS Konfiguration");
        response.respond(errMsg);
        return null;
      }
      if (crsSessionId == null) {
        CrsLoginResult crsResult = requestCRSLogin(crsSettings);
        if (crsResult.errMsg != null) {
          crsSessionId = null;
          response.respond(crsResult.errMsg);
          return null;
        }
        crsSessionId = crsResult.crsSessionId;
      }
      else {
        LinkedHashMap<String, Object> answer = XMLOnlineClient.xmlPosCheckLogin(crsSettings.getURL(), crsSessionId);
        if (answer.get("pos_check_login") == null || !answer.get("pos_check_login").equals("ok")) {
          crsSessionId = null;
          CrsLoginResult crsResult = requestCRSLogin(crsSettings);
          if (crsResult.errMsg != null) {
            crsSessionId = null;
            response.respond(crsResult.errMsg);
            return null;
          }
          crsSessionId = crsResult.crsSessionId;
        }
      }
    }
    catch (XMLOnlineException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return crsSessionId;
  }
  
  /**
   * Variant for callers without a responder: settings come from the arguments, a null or 0 client
   * id clears the cached session and returns null, and login failures are logged instead of
   * answered.
   */
  public synchronized String getCRSSessionString(Integer clientId,Integer saloonNo,String url) {
    CRSSettings crsSettings = new CRSSettings();
    crsSettings = crsSettings.getSettings(clientId, saloonNo, url);
    if (crsSettings.getClientId() == null || crsSettings.getClientId() == 0 ) {
      crsSessionId = null;
      return crsSessionId;
    }
    try {
      if (crsSessionId == null) {
        CrsLoginResult crsResult = requestCRSLogin(crsSettings);
        if (crsResult.errMsg == null) {
          crsSessionId = crsResult.crsSessionId;
        }
        else {
          crsSessionId = null;
          System.err.println("getCRSSessionString: " + crsResult.errMsg.getMessage());
        }      
      }
      else {
        LinkedHashMap<String, Object> answer = XMLOnlineClient.xmlPosCheckLogin(crsSettings.getURL(), crsSessionId);
        if (answer.get("pos_check_login") == null || !answer.get("pos_check_login").equals("ok")) {
          CrsLoginResult crsResult = requestCRSLogin(crsSettings);
          if (crsResult.errMsg == null) {
            crsSessionId = crsResult.crsSessionId;
          }
          else {
            crsSessionId = null;
            System.err.println("getCRSSessionString: " + crsResult.errMsg.getMessage());
          }         
        }
      }
    }
    catch (XMLOnlineException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return crsSessionId;
  }
  

  /**
   * Sends the saloon number as text, user id, password and a constant last argument to xmlLoginPos
   * and reads the id from the session.session_id key; any exception becomes the CRS login error
   * message instead of propagating.
   */
  private CrsLoginResult requestCRSLogin(CRSSettings crsSettings) throws IOException {
    CrsLoginResult crsLoginResult = new CrsLoginResult();
    try {
      LinkedHashMap<String, Object> answer = XMLOnlineClient.xmlLoginPos(crsSettings.getURL(), crsSettings.getSaloonNo() + "",
          crsSettings.getUser_id(), crsSettings.getPassword(), "1.2.3.4");
      crsLoginResult.crsSessionId = (String) answer.get("session.session_id");
      return crsLoginResult;
    }
    catch (Exception e) {
      e.printStackTrace();
      ErrorMessage errMsg = new ErrorMessage();
      errMsg.setMessage("CRS Login nicht möglich");
      crsLoginResult.errMsg = errMsg;
      return crsLoginResult;
    }
  }

  public PosRatingEngine getRatingEngine() {
    return this.ratingEngine;
  }

  /**
   * Same lookup as the two-argument form, also recording terminal code and drawer number on the
   * session.
   */
  protected net.rl.obj.json.transaction.Session authenticate(String userName, String password, String terminalCd,
      Integer drawerNo) throws Exception {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select login_nm, password from users where login_nm=? and password=?");
      ps.setString(1, userName);
      ps.setString(2, password);
      r = ps.executeQuery();
      if (r.next()) {
        net.rl.obj.json.transaction.Session session = new net.rl.obj.json.transaction.Session(new Integer(1),
            r.getString(1), r.getString(1), r.getString(2));
        session.setTerminalCd(terminalCd);
        session.setDrawerNo(drawerNo);
        session.setPlanetWsUri(this.getProperty("webSocketUri", ""));
        return session;
      }
      else {
        return null;
      }
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      close(r);
      close(ps);
      this.closeConnection(c);
    }

  }

  /**
   * The lookup ignores userName and password: the employee is found by employee_no and pincode,
   * and the session carries the given names plus employee number, pin and company number. The
   * nickname is used when non-blank, otherwise the full name; a null id throws before the query.
   */
  protected net.rl.obj.json.transaction.Session authenticate(String userName, String password, Integer id, String pin,
      String terminalCd, Integer drawerNo) throws Exception {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement(
          "select employee_no, pincode, company_no, employee_nm ,employee_nick_nm from employees where employee_no=? and pincode=? ");
      ps.setInt(1, id.intValue());
      ps.setString(2, pin);
      r = ps.executeQuery();
      if (r.next()) {
        net.rl.obj.json.transaction.Session session = new net.rl.obj.json.transaction.Session(new Integer(1),
            userName, userName, password, new Integer(r.getInt(1)), r.getString(2));
        String name = r.getString(5);
        if (name == null || name.trim().isEmpty()) {
          name = r.getString(4);
        }
        session.setCompanyNo(new Integer(r.getInt(3)));
        session.setEmployeeNm(name);
        session.setTerminalCd(terminalCd);
        session.setDrawerNo(drawerNo);
        session.setPlanetWsUri(this.getProperty("webSocketUri", ""));
        return session;
      }
      else {
        return null;
      }
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      close(r);
      close(ps);
      this.closeConnection(c);
    }
  }

  public String getAesKey() {
    return this.getProperty("aes-key");
  }

  /**
   * Sends the data URL-encoded as UTF-8 to trust-url with cmd=sign and retries off; a non-200
   * status returns null, otherwise the trimmed body is the signature.
   */
  public String getTrustSignature(String data) throws HttpException, IOException {
    HttpClient client = new HttpClient();
    GetMethod method = new GetMethod(this.getProperty("trust-url") + "?cmd=sign&value="
        + URLEncoder.encode(data, "UTF-8"));
    // no automatic retries
    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
    int statusCode = client.executeMethod(method);
    if (statusCode != HttpStatus.SC_OK) {
      return null;
    }
    String s = method.getResponseBodyAsString();
    if (s != null) {
      s = s.trim();
    }
    return s;
  }

  /**
   * Logs the request path, then Base64-decodes the trimmed reply and returns it as UTF-8 text; a
   * non-200 status returns cert-serial, default 00000000, instead. A reply that is not valid
   * Base64 throws IllegalArgumentException, which getCertSerialHex does not catch.
   */
  public String getTrustCertSerialHex() throws HttpException, IOException {
    HttpClient client = new HttpClient();
    GetMethod method = new GetMethod(this.getProperty("trust-url") + "?cmd=serial");
    log(method.getPath());
    // no automatic retries
    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
    int statusCode = client.executeMethod(method);
    if (statusCode != HttpStatus.SC_OK) {
      return this.getProperty("cert-serial", "00000000");
    }
    String s = method.getResponseBodyAsString();
    log("SERIAL " + s);
    byte[] b = Base64.getDecoder().decode(s.trim());
    return new String(b, "UTF-8");

  }

  /**
   * Falls back to cert-serial when the trust service call throws an HTTP or I/O exception.
   */
  public String getCertSerialHex() {
    try {
      return this.getTrustCertSerialHex();
    }
    catch (HttpException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return this.getProperty("cert-serial", "00000000");
  }

  /**
   * Returns null when the trust service call throws an HTTP or I/O exception.
   */
  public String getJWSSignature(String machineCode) {
    try {
      return this.getTrustSignature(machineCode);
    }
    catch (HttpException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Synchronous counterpart of PosCreateTseTarTask.downloadTseTarFile without notifications: same
   * tse-url or trust-url choice and /tse/backup form, returning the trimmed reply, or null on a
   * non-200 status, an empty body or an I/O error.
   */
  public String tseTarBackup(String tseClientId, String directory) {
    try {
      String url = this.getProperty("tse-url");
      if (url != null && url.trim().isEmpty()) {
        url = null;
      }
      if (url == null) {
        url = this.getProperty("trust-url");
      }
      HttpClient client = new HttpClient();
      PostMethod method = new PostMethod(url + "/tse/backup");
      method.setRequestBody(new NameValuePair[] { new NameValuePair("clientId", tseClientId),
          new NameValuePair("directory", directory) });
      // no automatic retries
      method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
      int statusCode = client.executeMethod(method);
      if (statusCode != HttpStatus.SC_OK) {
        return null;
      }
      String s = method.getResponseBodyAsString();
      if (s == null) {
        return null;
      }
      s = s.trim();
      return s;
    }
    catch (HttpException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Posts clientId, type and data to /tse/transact on tse-url, or on trust-url when tse-url is
   * blank or unset, and parses the reply into TseResponse with the UTC date adapter. A non-200
   * status, an empty body or an I/O error return null; a JSON syntax error is not caught here.
   */
  public TseResponse tseTransact(String tseClientId, String data, String type) {
    try {
      String url = this.getProperty("tse-url");
      if (url != null && url.trim().isEmpty()) {
        url = null;
      }
      System.err.println("TSE LOG TRANS 4.1 " + tseClientId + " " + url);
      if (url == null) {
        url = this.getProperty("trust-url");
      }
      System.err.println("TSE LOG TRANS 4.2 " + tseClientId + " " + url);
      // The true flag makes this connection manager close each connection after use instead of
      // keeping it open.
      HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
      PostMethod method = new PostMethod(url + "/tse/transact");
      NameValuePair[] parametersBody = new NameValuePair[] { new NameValuePair("clientId", tseClientId),
          new NameValuePair("type", type), new NameValuePair("data", data) };
      method.setRequestBody(parametersBody);
      System.err.println("TSE LOG TRANS 4.3 " + tseClientId + " " + parametersBody);
      // no automatic retries
      method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
      int statusCode = client.executeMethod(method);
      if (statusCode != HttpStatus.SC_OK) {
        System.err.println("TSE LOG TRANS 4.3 " + tseClientId + " " + statusCode);
        method.releaseConnection();
        return null;
      }
      String s = method.getResponseBodyAsString();
      if (s != null) {
        s = s.trim();
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
        System.err.println("TSE LOG TRANS 4.4 " + tseClientId + " " + s);
        return gson.fromJson(s, TseResponse.class);
      }
    }
    catch (HttpException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    System.err.println("TSE LOG TRANS 4.5 " + tseClientId + " " + "NULL");
    return null;
  }

  /**
   * Uses the JsonDate adapter that is also registered when parsing pay-service replies.
   */
  public String objectToJson(Object o, Type type) {
    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();
    return gson.toJson(o, type);
  }

  /**
   * An unset or empty at-pos-cd yields null, so callers never receive an empty string.
   */
  public String getPosNm() {
    String s = this.getProperty("at-pos-cd", null);
    if (s != null && !s.isEmpty()) {
      return s;
    }
    return null;
  }

  /**
   * Same rule as getPosNm, for at-alg-sig.
   */
  public String getAlgSig() {
    String s = this.getProperty("at-alg-sig", null);
    if (s != null && !s.isEmpty()) {
      return s;
    }
    return null;
  }

}
