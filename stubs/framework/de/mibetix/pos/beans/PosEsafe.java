// Stand-in for the POS module's beans: the esafe station of a POS (table pos_esafe).
package de.mibetix.pos.beans;

import java.io.Serializable;

public class PosEsafe implements Serializable {

  private static final long serialVersionUID = 1L;

  private Integer tenantNo;

  private String posCd;

  private String esafeOwnerCd;

  private String esafeSiteCd;

  private String esafeStationCd;

  public void setTenantNo(Integer tenantNo) {
    this.tenantNo = tenantNo;
  }

  public void setPosCd(String posCd) {
    this.posCd = posCd;
  }

  public void setEsafeOwnerCd(String esafeOwnerCd) {
    this.esafeOwnerCd = esafeOwnerCd;
  }

  public void setEsafeSiteCd(String esafeSiteCd) {
    this.esafeSiteCd = esafeSiteCd;
  }

  public void setEsafeStationCd(String esafeStationCd) {
    this.esafeStationCd = esafeStationCd;
  }

}
