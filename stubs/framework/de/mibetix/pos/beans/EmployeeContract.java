// Stand-in for the POS module's beans: the contract of an employee (table employee_contract).
package de.mibetix.pos.beans;

import java.io.Serializable;

public class EmployeeContract implements Serializable {

  private static final long serialVersionUID = 1L;

  private Integer employeeNo;

  private Integer contractNo;

  private Integer weeklyHours;

  public EmployeeContract(Integer employeeNo, Integer contractNo, Integer weeklyHours) {
    this.employeeNo = employeeNo;
    this.contractNo = contractNo;
    this.weeklyHours = weeklyHours;
  }

}
