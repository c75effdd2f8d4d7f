// Stand-in for the pay module's beans: a payment of a pay terminal (table pay_transaction).
package de.mibetix.pay.beans;

import java.io.Serializable;
import java.util.Date;

public class PayTransaction implements Serializable {

  private static final long serialVersionUID = 1L;

  private Integer tenantNo;

  private String posCd;

  private String transactionId;

  private String terminalCd;

  private Integer transactionType;

  private String transactionState;

  private Integer cardType;

  private Integer transactionTimeout;

  private Date transactionTs;

  private Integer salesInvId;

  private Integer dSalesInvId;

  public Integer getTenantNo() {
    return this.tenantNo;
  }

  public void setTenantNo(Integer tenantNo) {
    this.tenantNo = tenantNo;
  }

  public String getPosCd() {
    return this.posCd;
  }

  public void setPosCd(String posCd) {
    this.posCd = posCd;
  }

  public String getTransactionId() {
    return this.transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getTerminalCd() {
    return this.terminalCd;
  }

  public Integer getTransactionType() {
    return this.transactionType;
  }

  public String getTransactionState() {
    return this.transactionState;
  }

  public Integer getCardType() {
    return this.cardType;
  }

  public Integer getTransactionTimeout() {
    return this.transactionTimeout;
  }

  public Integer getSalesInvId() {
    return this.salesInvId;
  }

  public void setSalesInvId(Integer salesInvId) {
    this.salesInvId = salesInvId;
  }

  public Integer getDSalesInvId() {
    return this.dSalesInvId;
  }

  public void setDSalesInvId(Integer dSalesInvId) {
    this.dSalesInvId = dSalesInvId;
  }

}
