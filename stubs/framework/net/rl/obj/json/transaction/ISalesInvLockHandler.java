// Stand-in for the maker's JSON protocol: locks of sales invoices (bons) by session.
package net.rl.obj.json.transaction;

import java.util.Date;

public interface ISalesInvLockHandler {

  boolean setLock(String sessionId, Integer salesInvId);

  void switchLock(String newSessionId, Integer salesInvId);

  void removeLock(String sessionId, Integer salesInvId);

  void removeLocks(Date ts);

}
