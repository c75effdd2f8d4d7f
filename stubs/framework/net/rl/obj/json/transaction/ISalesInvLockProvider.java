// Stand-in for the maker's JSON protocol: gives the lock handler of the lock commands.
package net.rl.obj.json.transaction;

public interface ISalesInvLockProvider {

  ISalesInvLockHandler getSalesInvLockHandler();

}
