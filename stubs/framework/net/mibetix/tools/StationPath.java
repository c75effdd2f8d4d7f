// Stand-in for the maker's tools: the owner, site and station of an esafe station.
package net.mibetix.tools;

public class StationPath {

  private String ownerCd;

  private String siteCd;

  private String stationCd;

  public StationPath(String ownerCd, String siteCd, String stationCd) {
    this.ownerCd = ownerCd;
    this.siteCd = siteCd;
    this.stationCd = stationCd;
  }

  public String getOwnerCd() {
    return this.ownerCd;
  }

  public String getSiteCd() {
    return this.siteCd;
  }

  public String getStationCd() {
    return this.stationCd;
  }

  public String toStationPath() {
    return this.ownerCd + "/" + this.siteCd + "/" + this.stationCd;
  }

}
