// Stand-in for the maker's REST client: JSON POST with basic auth, answering {status: body}.
package net.obj.rest.client;

import java.io.IOException;
import java.util.LinkedHashMap;

public class RestClient {

  public RestClient(String protocol, String host, int port, String user, String password) {
  }

  public LinkedHashMap<Integer, String> post(String path, Object o) throws IOException {
    throw new UnsupportedOperationException("TODO");
  }

}
