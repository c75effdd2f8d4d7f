// Stand-in for the POS module's transactions: one level of a payment process; the POS tables are not rebuilt, so it changes no row.
package de.mibetix.pos.db.transactions;

import java.sql.Connection;

import net.obj.transaction.Cache;
import net.obj.transaction.Transaction;

public class TSalesPaymentProcess extends Transaction {

  private static final long serialVersionUID = 1L;

  private Integer level;

  public TSalesPaymentProcess(Integer level) {
    this.level = level;
  }

  public Integer getLevel() {
    return this.level;
  }

  public Object execute(Connection c, Cache cache) {
    return null;
  }

}
