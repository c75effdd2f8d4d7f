// Stand-in for the maker's JSON beans: one backup or TSE tar file, kept locally or in the esafe cloud.
package net.rl.obj.json.beans;

import java.io.Serializable;
import java.util.Date;

public class EsafeEntry implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;

  private String name;

  private Date date;

  private Long fileTs;

  private String localPathPart;

  public String getId() {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Date getDate() {
    return this.date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Long getFileTs() {
    return this.fileTs;
  }

  public void setFileTs(Long fileTs) {
    this.fileTs = fileTs;
  }

  public String getLocalPathPart() {
    return this.localPathPart;
  }

  public void setLocalPathPart(String localPathPart) {
    this.localPathPart = localPathPart;
  }

}
