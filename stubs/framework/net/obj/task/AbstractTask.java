// Stand-in for the maker's task framework: a named task that reports through its notification task.
package net.obj.task;

public abstract class AbstractTask implements ITask {

  private String taskNm;

  private INotificationTask notificationTask;

  private boolean stop;

  public AbstractTask(String taskNm) {
    this.taskNm = taskNm;
  }

  public String getTaskNm() {
    return this.taskNm;
  }

  public String getTaskIdentifier() {
    return this.taskNm;
  }

  public void setNotificationTask(INotificationTask notificationTask) {
    this.notificationTask = notificationTask;
  }

  protected void sendUpdate(NotificationTyp notificationType, String notification) {
    if (this.notificationTask != null) {
      this.notificationTask.sendUpdate(notificationType, notification, this.getTaskInfo());
    }
  }

  public TaskInfo getTaskInfo() {
    return new TaskInfo(this.getTaskIdentifier(), this.getTaskNm());
  }

  public void setStop(boolean stop) {
    this.stop = stop;
  }

  public boolean isStop() {
    return this.stop;
  }

}
