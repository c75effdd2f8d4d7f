// Stand-in for the maker's transaction framework: the XML text of an XML request.
package net.obj.transaction;

public class XMLData {

  private String xml;

  public XMLData(String xml) {
    this.xml = xml;
  }

  public String getXml() {
    return this.xml;
  }

}
