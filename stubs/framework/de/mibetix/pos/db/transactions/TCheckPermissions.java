// Stand-in for the POS module's transactions: the page rights of the session's employee (table employee_page_rights).
package de.mibetix.pos.db.transactions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.obj.transaction.Cache;
import net.obj.transaction.TransactException;
import net.obj.transaction.Transaction;
import net.rl.obj.json.transaction.Session;
import net.spa.common.beans.PageConfig;

public class TCheckPermissions extends Transaction {

  private static final long serialVersionUID = 1L;

  private Session jsSession;

  private PageConfig pageConfig;

  private String pageName;

  private Integer tenantNo;

  private Integer companyNo;

  private String posCd;

  public void setJsSession(Session jsSession) {
    this.jsSession = jsSession;
  }

  public void setPageConfig(PageConfig pageConfig) {
    this.pageConfig = pageConfig;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }

  public void setTenantNo(Integer tenantNo) {
    this.tenantNo = tenantNo;
  }

  public void setCompanyNo(Integer companyNo) {
    this.companyNo = companyNo;
  }

  public void setPosCd(String posCd) {
    this.posCd = posCd;
  }

  /**
   * A session without an employee (user login) holds every page.
   */
  public Object execute(Connection c, Cache cache) throws Exception {
    if (this.jsSession.getEmployeeNo() == null) {
      return this.pageConfig;
    }
    PreparedStatement ps = c.prepareStatement("select page_nm from employee_page_rights where employee_no=? and page_nm=?");
    try {
      ps.setInt(1, this.jsSession.getEmployeeNo().intValue());
      ps.setString(2, this.pageName);
      ResultSet r = ps.executeQuery();
      if (r.next()) {
        return this.pageConfig;
      }
    }
    finally {
      ps.close();
    }
    throw new TransactException(403, "Keine Berechtigung für " + this.pageName);
  }

}
