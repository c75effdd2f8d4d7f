// Stand-in for the maker's common beans: the configuration of one front-end page.
package net.spa.common.beans;

import java.io.Serializable;

public class PageConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  private String pageNm;

  public PageConfig(String pageNm) {
    this.pageNm = pageNm;
  }

  public String getPageNm() {
    return this.pageNm;
  }

}
