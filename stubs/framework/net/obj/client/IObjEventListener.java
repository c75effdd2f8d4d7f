// Stand-in for the maker's obj-protocol client: receives the client's events.
package net.obj.client;

public interface IObjEventListener {

  boolean hasInterestIn(ObjEvent e);

  void processObjEvent(ObjEvent e);

}
