// Stand-in for the maker's obj-protocol client: an event of the client; type 1 is a successful login.
package net.obj.client;

public class ObjEvent {

  private int type;

  public ObjEvent(int type) {
    this.type = type;
  }

  public int getType() {
    return this.type;
  }

}
