// Stand-in for the POS module's transactions: the connection settings of the CRS booking server.
package de.mibetix.pos.db.transactions;

import java.net.MalformedURLException;
import java.net.URL;

import net.obj.transaction.TransactException;
import net.rl.obj.json.transaction.IResponder;

public class CRSSettings {

  private Integer clientId;

  private Integer saloonNo;

  private String url;

  private String user_id;

  private String password;

  /**
   * Reads the crs-* settings; a missing or malformed one throws.
   */
  public void getSettings(IResponder response) throws TransactException {
    this.url = response.getProperty("crs-url");
    this.user_id = response.getProperty("crs-user");
    this.password = response.getProperty("crs-password");
    String saloon = response.getProperty("crs-saloon-no");
    if (this.url == null || this.user_id == null || this.password == null || saloon == null) {
      throw new TransactException(20, "crsSettingsMissing");
    }
    try {
      new URL(this.url);
      this.saloonNo = Integer.valueOf(saloon.trim());
    }
    catch (MalformedURLException | NumberFormatException e) {
      throw new TransactException(20, "crsSettingsWrong");
    }
  }

  public CRSSettings getSettings(Integer clientId, Integer saloonNo, String url) {
    this.clientId = clientId;
    this.saloonNo = saloonNo;
    this.url = url;
    return this;
  }

  public Integer getClientId() {
    return this.clientId;
  }

  public Integer getSaloonNo() {
    return this.saloonNo;
  }

  public String getURL() {
    return this.url;
  }

  public String getUser_id() {
    return this.user_id;
  }

  public String getPassword() {
    return this.password;
  }

}
