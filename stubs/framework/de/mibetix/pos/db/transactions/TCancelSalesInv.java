// Stand-in for the POS module's transactions: cancels a sales invoice; the POS tables are not rebuilt, so it changes no row.
package de.mibetix.pos.db.transactions;

import java.sql.Connection;

import net.obj.transaction.Cache;
import net.obj.transaction.Transaction;

public class TCancelSalesInv extends Transaction {

  private static final long serialVersionUID = 1L;

  public Object execute(Connection c, Cache cache) {
    return null;
  }

}
