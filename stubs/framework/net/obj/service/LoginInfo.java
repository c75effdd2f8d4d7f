// Stand-in for the maker's service framework: who logged in over the obj protocol.
package net.obj.service;

import java.io.Serializable;

public class LoginInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private Integer userId;

  private String userNm;

  public Integer getUserId() {
    return this.userId;
  }

  public void setUserId(Integer userId) {
    this.userId = userId;
  }

  public String getUserNm() {
    return this.userNm;
  }

  public void setUserNm(String userNm) {
    this.userNm = userNm;
  }

}
