// Stand-in for the maker's XML online client: XML over HTTP POST, the answer flattened into dotted keys.
package de.mibetix.xml.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLOnlineClient {

  public static LinkedHashMap<String, Object> xmlLoginPos(String url, String saloonNo, String user, String password,
      String ip) throws XMLOnlineException, IOException {
    return post(url, "<pos_login>" + element("saloon_no", saloonNo) + element("user", user)
        + element("password", password) + element("ip", ip) + "</pos_login>");
  }

  public static LinkedHashMap<String, Object> xmlPosCheckLogin(String url, String sessionId)
      throws XMLOnlineException, IOException {
    return post(url, "<pos_check_login>" + element("session_id", sessionId) + "</pos_check_login>");
  }

  private static String element(String name, String value) {
    String text = value == null ? ""
        : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    return "<" + name + ">" + text + "</" + name + ">";
  }

  /**
   * Posts the request and flattens the answer below its root element; an error answer throws.
   */
  private static LinkedHashMap<String, Object> post(String url, String body) throws XMLOnlineException, IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setConnectTimeout(3000);
      c.setReadTimeout(5000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
      OutputStream out = c.getOutputStream();
      try {
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>" + body + "</request>")
            .getBytes(StandardCharsets.UTF_8));
      }
      finally {
        out.close();
      }
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
      }
      LinkedHashMap<String, Object> result = new LinkedHashMap<>();
      InputStream in = c.getInputStream();
      try {
        flatten(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), "", result);
      }
      catch (ParserConfigurationException | SAXException e) {
        throw new IOException(e);
      }
      finally {
        in.close();
      }
      if (result.get("error") != null) {
        throw new XMLOnlineException((String) result.get("error"));
      }
      return result;
    }
    finally {
      c.disconnect();
    }
  }

  private static void flatten(Element parent, String path, LinkedHashMap<String, Object> result) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element child = (Element) n;
        String key = path + child.getNodeName();
        if (child.getElementsByTagName("*").getLength() == 0) {
          result.put(key, child.getTextContent().trim());
        }
        else {
          flatten(child, key + ".", result);
        }
      }
    }
  }

}
