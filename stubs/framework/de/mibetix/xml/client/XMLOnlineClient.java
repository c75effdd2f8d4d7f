// Stand-in for the maker's XML online client: XML over HTTP POST, the answer flattened into dotted keys.
package de.mibetix.xml.client;

import java.io.IOException;
import java.util.LinkedHashMap;

public class XMLOnlineClient {

  public static LinkedHashMap<String, Object> xmlLoginPos(String url, String saloonNo, String user, String password,
      String ip) throws XMLOnlineException, IOException {
    throw new UnsupportedOperationException("TODO");
  }

  public static LinkedHashMap<String, Object> xmlPosCheckLogin(String url, String sessionId)
      throws XMLOnlineException, IOException {
    throw new UnsupportedOperationException("TODO");
  }

}
