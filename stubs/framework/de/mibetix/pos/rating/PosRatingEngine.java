// Stand-in for the POS rating engine, which is not rebuilt: a thread that idles until shutDown.
package de.mibetix.pos.rating;

public class PosRatingEngine extends Thread {

  private boolean stop;

  public PosRatingEngine(IServletProvider servletProvider, Integer tenantNo, String posCd, Integer companyNo,
      Integer departmentNo, Integer businessunitNo) {
  }

  public void run() {
    synchronized (this) {
      while (!this.stop) {
        try {
          this.wait();
        }
        catch (InterruptedException e) {
        }
      }
    }
  }

  public void shutDown() {
    synchronized (this) {
      this.stop = true;
      this.notifyAll();
    }
  }

}
