// Stand-in for the maker's common beans: checks the page rights of a session.
package net.spa.common.beans;

import net.obj.transaction.TransactException;
import net.rl.obj.json.transaction.Session;

public interface ICheckRights {

  PageConfig checkRights(String pageName, PageConfig pageConfig, Session jsSession) throws TransactException;

}
