// Stand-in for the maker's database library: restore of an XML backup, with key values to replace.
package de.mibetix.db;

import java.util.HashMap;

public class RestoreByXMLStructure {

  private HashMap<String, Object> keyReplacements = new HashMap<String, Object>();

  public void addKeyReplacement(String column, Object value) {
    this.keyReplacements.put(column, value);
  }

}
