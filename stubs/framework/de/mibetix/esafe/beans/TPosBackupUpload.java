// Stand-in for the esafe module's beans: the obj-protocol upload of a POS backup file; the esafe server stores it.
package de.mibetix.esafe.beans;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;

import net.obj.transaction.Cache;
import net.obj.transaction.Transaction;

public class TPosBackupUpload extends Transaction {

  private static final long serialVersionUID = 1L;

  public static class EsafeStation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer tenantNo;

    private String ownerCd;

    private String siteCd;

    private String stationCd;

    public void setTenantNo(Integer tenantNo) {
      this.tenantNo = tenantNo;
    }

    public String getOwnerCd() {
      return this.ownerCd;
    }

    public void setOwnerCd(String ownerCd) {
      this.ownerCd = ownerCd;
    }

    public String getSiteCd() {
      return this.siteCd;
    }

    public void setSiteCd(String siteCd) {
      this.siteCd = siteCd;
    }

    public String getStationCd() {
      return this.stationCd;
    }

    public void setStationCd(String stationCd) {
      this.stationCd = stationCd;
    }

  }

  private EsafeStation esafeStation = new EsafeStation();

  private String esafeContextCd;

  private String esafeContextNm;

  private String fileCd;

  private String fileName;

  private Date fileTs;

  public EsafeStation getEsafeStation() {
    return this.esafeStation;
  }

  public void setEsafeContextCd(String esafeContextCd) {
    this.esafeContextCd = esafeContextCd;
  }

  public void setEsafeContextNm(String esafeContextNm) {
    this.esafeContextNm = esafeContextNm;
  }

  public void setFileCd(String fileCd) {
    this.fileCd = fileCd;
  }

  public String getFileName() {
    return this.fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public Date getFileTs() {
    return this.fileTs;
  }

  public void setFileTs(Date fileTs) {
    this.fileTs = fileTs;
  }

  public Object execute(Connection c, Cache cache) {
    return null;
  }

}
