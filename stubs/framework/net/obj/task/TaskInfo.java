// Stand-in for the maker's task framework: the status of one scheduled task.
package net.obj.task;

import java.io.Serializable;

public class TaskInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private String taskIdentifier;

  private String taskNm;

  private boolean active;

  private boolean feBlocking;

  public TaskInfo(String taskIdentifier, String taskNm) {
    this.taskIdentifier = taskIdentifier;
    this.taskNm = taskNm;
  }

  public String getTaskNm() {
    return this.taskNm;
  }

  public boolean isActive() {
    return this.active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isFeBlocking() {
    return this.feBlocking;
  }

  public void setFeBlocking(boolean feBlocking) {
    this.feBlocking = feBlocking;
  }

}
