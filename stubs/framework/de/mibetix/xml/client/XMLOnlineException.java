// Stand-in for the maker's XML online client: an error answer of the XML server.
package de.mibetix.xml.client;

public class XMLOnlineException extends Exception {

  private static final long serialVersionUID = 1L;

  public XMLOnlineException(String message) {
    super(message);
  }

}
