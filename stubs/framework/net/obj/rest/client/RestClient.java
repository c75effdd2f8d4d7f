// Stand-in for the maker's REST client: JSON POST with basic auth, answering {status: body}.
package net.obj.rest.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;

import com.google.gson.GsonBuilder;

public class RestClient {

  private String protocol;

  private String host;

  private int port;

  private String user;

  private String password;

  public RestClient(String protocol, String host, int port, String user, String password) {
    this.protocol = protocol;
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
  }

  /**
   * Sends the object as JSON to the path and answers {HTTP status: response body}.
   */
  public LinkedHashMap<Integer, String> post(String path, Object o) throws IOException {
    String json = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create().toJson(o);
    HttpURLConnection connection = (HttpURLConnection) new URL(this.protocol, this.host, this.port, path)
        .openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
        .encodeToString((this.user + ":" + this.password).getBytes(StandardCharsets.UTF_8)));
    OutputStream out = connection.getOutputStream();
    try {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    finally {
      out.close();
    }
    int status = connection.getResponseCode();
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    String body = "";
    if (in != null) {
      try {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      finally {
        in.close();
      }
    }
    LinkedHashMap<Integer, String> response = new LinkedHashMap<Integer, String>();
    response.put(Integer.valueOf(status), body);
    return response;
  }

}
