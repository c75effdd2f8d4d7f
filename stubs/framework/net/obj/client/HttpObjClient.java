// Stand-in for the maker's obj-protocol client: login, upload and logout over HTTP.
package net.obj.client;

import java.io.File;

import net.obj.transaction.TransactException;
import net.obj.transaction.Transaction;

public class HttpObjClient {

  public void login(IObjEventListener listener, String url, Integer userType, String user, String password,
      String computer) throws TransactException {
    throw new UnsupportedOperationException("TODO");
  }

  public void executeUpload(String url, Transaction t, File file) throws TransactException {
    throw new UnsupportedOperationException("TODO");
  }

  public void logout(String url) {
  }

}
