// Stand-in for the POS module's transactions: stores the result of a pay terminal in table pay_transaction.
package de.mibetix.pos.db.transactions;

import java.sql.Connection;

import de.mibetix.pay.beans.PayTransaction;
import net.obj.transaction.Cache;
import net.obj.transaction.Transaction;
import net.obj.util.Utils;

public class TUpdateEcashTransaction extends Transaction {

  private static final long serialVersionUID = 1L;

  private PayTransaction payTransaction;

  private Integer salesInvId;

  private Integer dSalesInvId;

  public PayTransaction getPayTransaction() {
    return this.payTransaction;
  }

  public void setPayTransaction(PayTransaction payTransaction) {
    this.payTransaction = payTransaction;
  }

  public Integer getSalesInvId() {
    return this.salesInvId;
  }

  public Integer getDSalesInvId() {
    return this.dSalesInvId;
  }

  /**
   * The POS may have stored the payment with its bon before the terminal answered: the bon ids of that
   * row are kept when the pay result has none.
   */
  public Object execute(Connection c, Cache cache) throws Exception {
    Cache.CacheTable table = cache.getCacheTable(PayTransaction.class.getName());
    PayTransaction old = (PayTransaction) table.read(c, this.payTransaction, new PayTransaction());
    if (old == null) {
      table.insert(c, this.payTransaction, false);
    }
    else {
      this.payTransaction.setSalesInvId(Utils.coalesce(this.payTransaction.getSalesInvId(), old.getSalesInvId()));
      this.payTransaction.setDSalesInvId(Utils.coalesce(this.payTransaction.getDSalesInvId(), old.getDSalesInvId()));
      table.update(c, this.payTransaction, old);
    }
    this.salesInvId = this.payTransaction.getSalesInvId();
    this.dSalesInvId = this.payTransaction.getDSalesInvId();
    return this.payTransaction;
  }

}
