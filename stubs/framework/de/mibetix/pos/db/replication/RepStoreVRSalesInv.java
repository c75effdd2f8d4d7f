// Stand-in for the POS module's replication: stores a replicated sales invoice; the POS tables are not rebuilt, so it changes no row.
package de.mibetix.pos.db.replication;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Date;

import net.obj.transaction.Cache;
import net.obj.transaction.Transaction;

public class RepStoreVRSalesInv extends Transaction {

  private static final long serialVersionUID = 1L;

  public static class SalesInv implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date salesInvTs;

    public Date getSalesInvTs() {
      return this.salesInvTs;
    }

  }

  public static class VrSalesInv implements Serializable {

    private static final long serialVersionUID = 1L;

    private SalesInv salesInv = new SalesInv();

    public SalesInv getSalesInv() {
      return this.salesInv;
    }

  }

  private VrSalesInv vrSalesInv = new VrSalesInv();

  public RepStoreVRSalesInv(Date salesInvTs) {
    this.vrSalesInv.salesInv.salesInvTs = salesInvTs;
  }

  public VrSalesInv getVrSalesInv() {
    return this.vrSalesInv;
  }

  public Object execute(Connection c, Cache cache) {
    return null;
  }

}
