// Stand-in for the maker's transaction framework: what a TSE signing device answers for one transaction.
package net.obj.transaction;

import java.io.Serializable;
import java.util.Date;

public class TseResponse implements Serializable {

  private static final long serialVersionUID = 1L;

  private String clientId;

  private String processType;

  private Long transactionNumber;

  private Long signatureCounter;

  private Date startTime;

  private Date finishTime;

  private String signature;

  private String serialNumber;

  public String getClientId() {
    return this.clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getProcessType() {
    return this.processType;
  }

  public void setProcessType(String processType) {
    this.processType = processType;
  }

  public Long getTransactionNumber() {
    return this.transactionNumber;
  }

  public void setTransactionNumber(Long transactionNumber) {
    this.transactionNumber = transactionNumber;
  }

  public Long getSignatureCounter() {
    return this.signatureCounter;
  }

  public void setSignatureCounter(Long signatureCounter) {
    this.signatureCounter = signatureCounter;
  }

  public Date getStartTime() {
    return this.startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getFinishTime() {
    return this.finishTime;
  }

  public void setFinishTime(Date finishTime) {
    this.finishTime = finishTime;
  }

  public String getSignature() {
    return this.signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getSerialNumber() {
    return this.serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

}
