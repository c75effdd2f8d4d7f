// Stand-in for the POS module's cache: the cache tables of schema pos_db.
package de.mibetix.pos.cache;

import de.mibetix.catalog.Catalog;
import net.obj.transaction.Cache;

public class PosCache extends Cache {

  public PosCache() {
    super("pos_db");
  }

  public Catalog getCatalog() {
    return this.catalog;
  }

}
