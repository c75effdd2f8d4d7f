// Stand-in for the Tomcat host of the POS satellite and for its db-tool: embedded Tomcat 9 with the webapp and the outside servers' stand-ins.
package standin;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host {

  public static final int PORT = 9980;

  /**
   * Starts the host in the folder of the system property host.base (default target/host); each SQL file is run on
   * the database before Tomcat starts.
   */
  public static Tomcat start(String... sqlFiles) throws Exception {
    File base = new File(System.getProperty("host.base", "target/host")).getAbsoluteFile();
    base.mkdirs();
    System.setProperty("catalina.base", base.getPath());
    System.setProperty("derby.stream.error.file", new File(base, "derby.log").getPath());
    File webapp = new File("src/main/webapp").getAbsoluteFile();
    File contextXml = new File(webapp, "META-INF/context.xml");
    Properties settings = settings(contextXml, base);
    runSql(base, sqlFiles);

    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(base.getPath());
    tomcat.setPort(PORT);
    tomcat.getConnector();
    tomcat.enableNaming();
    tomcat.getServer().setParentClassLoader(Host.class.getClassLoader());
    // Unlike a Tomcat installation, no conf/web.xml defaults are applied: no JSP servlet, MIME
    // mappings or welcome files. Only the default servlet is added below.
    tomcat.setAddDefaultWebXmlToWebapp(false);
    Context ctx = tomcat.addWebapp("/possat", webapp.getPath());
    ctx.setConfigFile(contextXml.toURI().toURL());
    WebappLoader loader = new WebappLoader();
    // This loads parent-first, unlike a Tomcat webapp's child-first default, so a class on the
    // host's class path is taken ahead of the webapp's own copy.
    loader.setDelegate(true);
    ctx.setLoader(loader);
    WebResourceRoot resources = new StandardRoot(ctx);
    resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
        new File("target/classes").getAbsolutePath(), "/"));
    ctx.setResources(resources);
    ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
    // what a Tomcat installation's conf/web.xml gives every webapp at every start; the WebSocket path needs it
    ctx.addLifecycleListener(new LifecycleListener() {

      public void lifecycleEvent(LifecycleEvent event) {
        if (event.getType().equals(Lifecycle.CONFIGURE_START_EVENT)) {
          Tomcat.addServlet(ctx, "default", new DefaultServlet());
          ctx.addServletMappingDecoded("/", "default");
        }
      }

    });

    LauncherStandIn.addTo(tomcat, settings);
    TseStandIn.addTo(tomcat, settings);
    TrustStandIn.addTo(tomcat, settings);
    EsafeStandIn.addTo(tomcat, settings);
    PayStandIn.addTo(tomcat, settings);
    CrsStandIn.addTo(tomcat, settings);
    tomcat.start();
    return tomcat;
  }

  public static void main(String[] args) throws Exception {
    start(args).getServer().await();
  }

  /**
   * The Parameter elements of the webapp's context.xml, so that the stand-ins check what the servlet sends.
   */
  private static Properties settings(File contextXml, File base) throws Exception {
    Properties settings = new Properties();
    NodeList parameters = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(contextXml)
        .getElementsByTagName("Parameter");
    for (int i = 0; i < parameters.getLength(); i++) {
      Element parameter = (Element) parameters.item(i);
      settings.setProperty(parameter.getAttribute("name"),
          parameter.getAttribute("value").replace("${catalina.base}", base.getPath()));
    }
    return settings;
  }

  /**
   * What the db-tool does: the schema on a new database, then each SQL file given.
   */
  private static void runSql(File base, String... sqlFiles) throws Exception {
    File db = new File(base, "pos_db");
    boolean created = !db.exists();
    Connection c = DriverManager.getConnection("jdbc:derby:" + db.getPath() + ";create=true", "pos_db", "");
    try {
      if (created) {
        InputStream in = Host.class.getResourceAsStream("/pos_db.sql");
        execute(c, new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      for (String sqlFile : sqlFiles) {
        execute(c, Files.readString(new File(sqlFile).toPath()));
      }
    }
    finally {
      c.close();
    }
  }

  private static void execute(Connection c, String sql) throws Exception {
    Statement s = c.createStatement();
    try {
      for (String statement : sql.split(";\\s*(\\r?\\n|$)")) {
        if (!statement.replaceAll("--.*", "").trim().isEmpty()) {
          s.execute(statement);
        }
      }
    }
    finally {
      s.close();
    }
  }

}
