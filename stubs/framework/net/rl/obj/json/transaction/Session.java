// Stand-in for the maker's JSON protocol: the logged-in POS session.
package net.rl.obj.json.transaction;

import java.io.Serializable;

public class Session implements Serializable {

  private static final long serialVersionUID = 1L;

  private Integer userId;

  private String loginNm;

  private String userNm;

  private String password;

  private Integer employeeNo;

  private String pin;

  private Integer companyNo;

  private String employeeNm;

  private String terminalCd;

  private Integer drawerNo;

  private String planetWsUri;

  public Session(Integer userId, String loginNm, String userNm, String password) {
    this.userId = userId;
    this.loginNm = loginNm;
    this.userNm = userNm;
    this.password = password;
  }

  public Session(Integer userId, String loginNm, String userNm, String password, Integer employeeNo, String pin) {
    this(userId, loginNm, userNm, password);
    this.employeeNo = employeeNo;
    this.pin = pin;
  }

  public Integer getEmployeeNo() {
    return this.employeeNo;
  }

  public void setCompanyNo(Integer companyNo) {
    this.companyNo = companyNo;
  }

  public void setEmployeeNm(String employeeNm) {
    this.employeeNm = employeeNm;
  }

  public void setTerminalCd(String terminalCd) {
    this.terminalCd = terminalCd;
  }

  public void setDrawerNo(Integer drawerNo) {
    this.drawerNo = drawerNo;
  }

  public void setPlanetWsUri(String planetWsUri) {
    this.planetWsUri = planetWsUri;
  }

}
