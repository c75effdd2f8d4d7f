// Stand-in for the maker's obj-protocol client: login, upload and logout over HTTP, Java-serialized answers.
package net.obj.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

import net.obj.transaction.TransactException;
import net.obj.transaction.Transaction;

public class HttpObjClient {

  private HttpClient client;

  public HttpObjClient() {
    this.client = new HttpClient();
    this.client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
    this.client.getHttpConnectionManager().getParams().setSoTimeout(60000);
    this.client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
  }

  public void login(IObjEventListener listener, String url, Integer userType, String user, String password,
      String computer) throws TransactException {
    PostMethod m = new PostMethod(url);
    m.addParameter("obj", "login");
    m.addParameter("userType", String.valueOf(userType));
    m.addParameter("user", user);
    m.addParameter("password", password);
    m.addParameter("computer", computer);
    this.execute(m);
    ObjEvent e = new ObjEvent(1);
    if (listener.hasInterestIn(e)) {
      listener.processObjEvent(e);
    }
  }

  /**
   * Sends the transaction and then the file's bytes, both Java-serialized; answers the executed transaction.
   */
  public void executeUpload(String url, Transaction t, File file) throws TransactException {
    PostMethod m = new PostMethod(url);
    m.setQueryString(new NameValuePair[] { new NameValuePair("obj", "upload") });
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(t);
      out.writeObject(Files.readAllBytes(file.toPath()));
      out.close();
      m.setRequestEntity(new ByteArrayRequestEntity(bytes.toByteArray(), "application/x-java-serialized-object"));
    }
    catch (IOException e) {
      throw new TransactException(e);
    }
    this.execute(m);
  }

  public void logout(String url) {
    PostMethod m = new PostMethod(url);
    m.addParameter("obj", "logout");
    try {
      this.client.executeMethod(m);
    }
    catch (IOException e) {
    }
    finally {
      m.releaseConnection();
    }
  }

  /**
   * Posts m and reads the serialized answer (a LoginInfo or the transaction); a refusal, a failure or an answered
   * TransactException is thrown.
   */
  private void execute(PostMethod m) throws TransactException {
    try {
      int status = this.client.executeMethod(m);
      if (status != 200) {
        throw new TransactException(status, "HTTP " + status);
      }
      Object result = new ObjectInputStream(m.getResponseBodyAsStream()).readObject();
      if (result instanceof TransactException) {
        throw (TransactException) result;
      }
    }
    catch (IOException | ClassNotFoundException e) {
      throw new TransactException(e);
    }
    finally {
      m.releaseConnection();
    }
  }

}
