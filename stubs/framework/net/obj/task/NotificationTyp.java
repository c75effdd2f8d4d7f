// Stand-in for the maker's task framework: the kind of a task notification.
package net.obj.task;

public enum NotificationTyp {

  ERROR("error");

  private String lable;

  NotificationTyp(String lable) {
    this.lable = lable;
  }

  public String getLable() {
    return this.lable;
  }

}
