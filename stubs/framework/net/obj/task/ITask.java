// Stand-in for the maker's task framework: a unit of work that a task scheduler runs.
package net.obj.task;

public interface ITask {

  int getKind();

  void execute() throws Exception;

  String getTaskIdentifier();

  void setNotificationTask(INotificationTask notificationTask);

  void setStop(boolean stop);

  boolean isStop();

  TaskInfo getTaskInfo();

}
