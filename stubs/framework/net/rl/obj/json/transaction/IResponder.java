// Stand-in for the maker's JSON protocol: the answer channel of one command.
package net.rl.obj.json.transaction;

import java.io.IOException;
import java.io.OutputStream;

public interface IResponder {

  void respond(Object o) throws IOException;

  OutputStream getResponseStream(String contentType) throws IOException;

  String getProperty(String name);

}
