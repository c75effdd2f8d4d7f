// Stand-in for the POS module's interfaces: gives the CRS session of the command getCRSSession.
package de.mibetix.pos.interfaces;

public interface ICRSSessionProvider {

  String getCRSSession();

}
